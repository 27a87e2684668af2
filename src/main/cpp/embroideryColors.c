/*
 * Native color reduction for utils/EmbroideryColors.java: k-means and median cut over the RGB
 * colors of a picture. Both take the picture's pixels as ARGB ints (alpha is ignored) and return
 * exactly k rows of {r, g, b}.
 */

#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <float.h>

/* Caps the k-means iterations of one run, so a run ends even if the centroids keep moving. */
#define KMEANS_MAX_ITERATIONS 100
/* Deterministic seed of the k-means initialisations. */
#define KMEANS_SEED 0x2545F491u

/**
 * The distinct colors of a picture, each with the number of pixels that have it. Working on
 * distinct colors gives the same centroids as working on every pixel, with less work.
 */
typedef struct
{
    int count;
    int *r;
    int *g;
    int *b;
    int *weight;
} ColorHistogram;

static int compare_ints(const void *a, const void *b)
{
    int x = *(const int *) a;
    int y = *(const int *) b;
    return (x > y) - (x < y);
}

static void free_histogram(ColorHistogram *hist)
{
    free(hist->r);
    free(hist->g);
    free(hist->b);
    free(hist->weight);
    memset(hist, 0, sizeof(*hist));
}

/**
 * Fills hist with the distinct RGB colors of the count ARGB pixels. Returns 0 when memory runs
 * out.
 */
static int build_histogram(const int *pixels, int count, ColorHistogram *hist)
{
    int i;
    int n = 0;
    int *sorted;

    memset(hist, 0, sizeof(*hist));
    if (count <= 0)
    {
        return 1;
    }

    sorted = malloc((size_t) count * sizeof(int));
    hist->r = malloc((size_t) count * sizeof(int));
    hist->g = malloc((size_t) count * sizeof(int));
    hist->b = malloc((size_t) count * sizeof(int));
    hist->weight = malloc((size_t) count * sizeof(int));
    if (sorted == NULL || hist->r == NULL || hist->g == NULL || hist->b == NULL || hist->weight == NULL)
    {
        free(sorted);
        free_histogram(hist);
        return 0;
    }

    for (i = 0; i < count; i++)
    {
        sorted[i] = pixels[i] & 0xFFFFFF;
    }
    qsort(sorted, (size_t) count, sizeof(int), compare_ints);

    for (i = 0; i < count; i++)
    {
        if (n > 0 && sorted[i] == sorted[i - 1])
        {
            hist->weight[n - 1]++;
            continue;
        }
        hist->r[n] = (sorted[i] >> 16) & 0xFF;
        hist->g[n] = (sorted[i] >> 8) & 0xFF;
        hist->b[n] = sorted[i] & 0xFF;
        hist->weight[n] = 1;
        n++;
    }
    hist->count = n;
    free(sorted);
    return 1;
}

/**
 * Copies the distinct colors into out (k rows of r, g, b), repeating them when there are fewer
 * than k. Used when a picture has no more distinct colors than asked for.
 */
static void copy_distinct_colors(const ColorHistogram *hist, int k, int *out)
{
    int i;
    for (i = 0; i < k; i++)
    {
        if (hist->count == 0)
        {
            out[i * 3] = out[i * 3 + 1] = out[i * 3 + 2] = 0;
        }
        else
        {
            int c = i % hist->count;
            out[i * 3] = hist->r[c];
            out[i * 3 + 1] = hist->g[c];
            out[i * 3 + 2] = hist->b[c];
        }
    }
}

/* ---------------------------------------------------------------------------------------------
 * k-means
 * ------------------------------------------------------------------------------------------- */

/** xorshift32; state must not be 0. */
static uint32_t next_random(uint32_t *state)
{
    uint32_t x = *state;
    x ^= x << 13;
    x ^= x >> 17;
    x ^= x << 5;
    *state = x;
    return x;
}

/** A random double in [0, 1). */
static double random_unit(uint32_t *state)
{
    return (next_random(state) >> 8) * (1.0 / 16777216.0);
}

static double squared_distance(double r1, double g1, double b1, double r2, double g2, double b2)
{
    double dr = r1 - r2;
    double dg = g1 - g2;
    double db = b1 - b2;
    return dr * dr + dg * dg + db * db;
}

/**
 * Picks k distinct colors of hist as starting centroids (k-means++: the first by pixel count, each
 * next one with a chance proportional to its pixels times its squared distance to the nearest
 * centroid chosen). hist must hold at least k distinct colors. minDist is scratch of hist->count.
 */
static void kmeans_init(const ColorHistogram *hist, int k, uint32_t *random, double *centroids, double *minDist)
{
    int i, c;
    long total = 0;
    int first = 0;
    double target;

    for (i = 0; i < hist->count; i++)
    {
        total += hist->weight[i];
    }
    target = random_unit(random) * (double) total;
    for (i = 0; i < hist->count; i++)
    {
        target -= hist->weight[i];
        if (target < 0)
        {
            first = i;
            break;
        }
    }
    centroids[0] = hist->r[first];
    centroids[1] = hist->g[first];
    centroids[2] = hist->b[first];
    for (i = 0; i < hist->count; i++)
    {
        minDist[i] = squared_distance(hist->r[i], hist->g[i], hist->b[i],
                                      centroids[0], centroids[1], centroids[2]);
    }

    for (c = 1; c < k; c++)
    {
        double sum = 0;
        int chosen = -1;
        for (i = 0; i < hist->count; i++)
        {
            sum += minDist[i] * hist->weight[i];
        }
        target = random_unit(random) * sum;
        for (i = 0; i < hist->count; i++)
        {
            if (minDist[i] <= 0)
            {
                continue;
            }
            chosen = i;
            target -= minDist[i] * hist->weight[i];
            if (target < 0)
            {
                break;
            }
        }
        /* chosen is the last color not yet a centroid when rounding ran past the end. */
        centroids[c * 3] = hist->r[chosen];
        centroids[c * 3 + 1] = hist->g[chosen];
        centroids[c * 3 + 2] = hist->b[chosen];
        for (i = 0; i < hist->count; i++)
        {
            double d = squared_distance(hist->r[i], hist->g[i], hist->b[i],
                                        centroids[c * 3], centroids[c * 3 + 1], centroids[c * 3 + 2]);
            if (d < minDist[i])
            {
                minDist[i] = d;
            }
        }
    }
}

/**
 * Assigns every color to its nearest centroid and returns the total squared error over all
 * pixels.
 */
static double kmeans_assign(const ColorHistogram *hist, int k, const double *centroids, int *assignment,
                            double *distance)
{
    int i, c;
    double error = 0;
    for (i = 0; i < hist->count; i++)
    {
        double best = DBL_MAX;
        int bestIndex = 0;
        for (c = 0; c < k; c++)
        {
            double d = squared_distance(hist->r[i], hist->g[i], hist->b[i],
                                        centroids[c * 3], centroids[c * 3 + 1], centroids[c * 3 + 2]);
            if (d < best)
            {
                best = d;
                bestIndex = c;
            }
        }
        assignment[i] = bestIndex;
        distance[i] = best;
        error += best * hist->weight[i];
    }
    return error;
}

/**
 * One k-means run from the given starting centroids: assigns the colors and moves each centroid to
 * the mean of its colors until no centroid moves by min_stop_range or more. A centroid left
 * without colors takes the color farthest from its own centroid. Returns the total squared error of
 * the final centroids.
 */
static double kmeans_run(const ColorHistogram *hist, int k, int min_stop_range, double *centroids,
                         int *assignment, double *distance, double *sums, long *weights)
{
    int iteration, i, c;
    double stop = (double) min_stop_range * (double) min_stop_range;
    double error = kmeans_assign(hist, k, centroids, assignment, distance);

    for (iteration = 0; iteration < KMEANS_MAX_ITERATIONS; iteration++)
    {
        double maxMove = 0;

        memset(sums, 0, (size_t) k * 3 * sizeof(double));
        memset(weights, 0, (size_t) k * sizeof(long));
        for (i = 0; i < hist->count; i++)
        {
            c = assignment[i];
            sums[c * 3] += (double) hist->r[i] * hist->weight[i];
            sums[c * 3 + 1] += (double) hist->g[i] * hist->weight[i];
            sums[c * 3 + 2] += (double) hist->b[i] * hist->weight[i];
            weights[c] += hist->weight[i];
        }

        for (c = 0; c < k; c++)
        {
            double r, g, b, move;
            if (weights[c] > 0)
            {
                r = sums[c * 3] / weights[c];
                g = sums[c * 3 + 1] / weights[c];
                b = sums[c * 3 + 2] / weights[c];
            }
            else
            {
                /* The color worst served by its centroid starts a new cluster. */
                int farthest = 0;
                for (i = 1; i < hist->count; i++)
                {
                    if (distance[i] > distance[farthest])
                    {
                        farthest = i;
                    }
                }
                r = hist->r[farthest];
                g = hist->g[farthest];
                b = hist->b[farthest];
                distance[farthest] = 0;
            }
            move = squared_distance(r, g, b, centroids[c * 3], centroids[c * 3 + 1], centroids[c * 3 + 2]);
            if (move > maxMove)
            {
                maxMove = move;
            }
            centroids[c * 3] = r;
            centroids[c * 3 + 1] = g;
            centroids[c * 3 + 2] = b;
        }

        error = kmeans_assign(hist, k, centroids, assignment, distance);
        if (maxMove < stop)
        {
            break;
        }
    }
    return error;
}

static int clamp_channel(double value)
{
    int v = (int) (value + 0.5);
    if (v < 0)
    {
        return 0;
    }
    if (v > 255)
    {
        return 255;
    }
    return v;
}

/**
 * k-means over the histogram (more than k colors) into k colors, written to out as k rows of
 * r, g, b. It runs nb_inits times from different random starts and keeps the run with the lowest
 * total squared error. Returns 0 when memory runs out.
 */
static int kmeans(const ColorHistogram *hist, int k, int min_stop_range, int nb_inits, int *out)
{
    double *centroids, *best, *distance, *sums;
    int *assignment;
    long *weights;
    double bestError = DBL_MAX;
    uint32_t random = KMEANS_SEED;
    int run, c, ok;

    if (nb_inits < 1)
    {
        nb_inits = 1;
    }

    centroids = malloc((size_t) k * 3 * sizeof(double));
    best = malloc((size_t) k * 3 * sizeof(double));
    sums = malloc((size_t) k * 3 * sizeof(double));
    weights = malloc((size_t) k * sizeof(long));
    distance = malloc((size_t) hist->count * sizeof(double));
    assignment = malloc((size_t) hist->count * sizeof(int));
    ok = centroids != NULL && best != NULL && sums != NULL && weights != NULL
            && distance != NULL && assignment != NULL;

    if (ok)
    {
        for (run = 0; run < nb_inits; run++)
        {
            double error;
            kmeans_init(hist, k, &random, centroids, distance);
            error = kmeans_run(hist, k, min_stop_range, centroids, assignment, distance, sums, weights);
            if (error < bestError)
            {
                bestError = error;
                memcpy(best, centroids, (size_t) k * 3 * sizeof(double));
            }
        }
        for (c = 0; c < k * 3; c++)
        {
            out[c] = clamp_channel(best[c]);
        }
    }

    free(centroids);
    free(best);
    free(sums);
    free(weights);
    free(distance);
    free(assignment);
    return ok;
}

/* ---------------------------------------------------------------------------------------------
 * median cut
 * ------------------------------------------------------------------------------------------- */

/** A box of the median cut: the colors order[start .. end - 1] of the histogram. */
typedef struct
{
    int start;
    int end;
} Box;

static int channel_value(const ColorHistogram *hist, int index, int channel)
{
    return channel == 0 ? hist->r[index] : (channel == 1 ? hist->g[index] : hist->b[index]);
}

static int compare_keys(const void *a, const void *b)
{
    int64_t x = *(const int64_t *) a;
    int64_t y = *(const int64_t *) b;
    return (x > y) - (x < y);
}

/**
 * Sorts order[start .. end - 1] by the given channel (0 red, 1 green, 2 blue), ties by color
 * index. keys is scratch of at least end - start values.
 */
static void sort_by_channel(const ColorHistogram *hist, int *order, int start, int end, int channel, int64_t *keys)
{
    int i;
    for (i = start; i < end; i++)
    {
        keys[i - start] = ((int64_t) channel_value(hist, order[i], channel) << 32) | (int64_t) order[i];
    }
    qsort(keys, (size_t) (end - start), sizeof(int64_t), compare_keys);
    for (i = start; i < end; i++)
    {
        order[i] = (int) (keys[i - start] & 0xFFFFFFFF);
    }
}

/**
 * Finds the channel with the largest spread of values in the box. Returns that spread and stores
 * the channel in channel.
 */
static int box_longest_side(const ColorHistogram *hist, const int *order, Box box, int *channel)
{
    int min[3] = {255, 255, 255};
    int max[3] = {0, 0, 0};
    int i, ch, longest = 0;

    for (i = box.start; i < box.end; i++)
    {
        for (ch = 0; ch < 3; ch++)
        {
            int v = channel_value(hist, order[i], ch);
            if (v < min[ch])
            {
                min[ch] = v;
            }
            if (v > max[ch])
            {
                max[ch] = v;
            }
        }
    }
    *channel = 0;
    for (ch = 0; ch < 3; ch++)
    {
        if (max[ch] - min[ch] > longest)
        {
            longest = max[ch] - min[ch];
            *channel = ch;
        }
    }
    return longest;
}

/**
 * Median cut over the histogram (more than k colors) into k colors, written to out as k rows of
 * r, g, b. It splits the box with the longest side at the pixel median of that side until there
 * are k boxes; each color is the pixel average of one box. Returns 0 when memory runs out.
 */
static int median_cut(const ColorHistogram *hist, int k, int *out)
{
    Box *boxes;
    int *order;
    int64_t *keys;
    int numBoxes = 1;
    int i, c;

    boxes = malloc((size_t) k * sizeof(Box));
    order = malloc((size_t) hist->count * sizeof(int));
    keys = malloc((size_t) hist->count * sizeof(int64_t));
    if (boxes == NULL || order == NULL || keys == NULL)
    {
        free(boxes);
        free(order);
        free(keys);
        return 0;
    }
    for (i = 0; i < hist->count; i++)
    {
        order[i] = i;
    }
    boxes[0].start = 0;
    boxes[0].end = hist->count;

    while (numBoxes < k)
    {
        int chosen = -1, chosenChannel = 0, longest = 0;
        long total = 0, half = 0;
        int split;

        for (c = 0; c < numBoxes; c++)
        {
            int channel;
            int side;
            if (boxes[c].end - boxes[c].start < 2)
            {
                continue;
            }
            side = box_longest_side(hist, order, boxes[c], &channel);
            if (side > longest)
            {
                longest = side;
                chosen = c;
                chosenChannel = channel;
            }
        }
        if (chosen < 0)
        {
            /* Cannot happen with more distinct colors than k; kept so the loop always ends. */
            break;
        }

        sort_by_channel(hist, order, boxes[chosen].start, boxes[chosen].end, chosenChannel, keys);

        /* The first part takes colors until it holds half of the box's pixels; both parts keep
         * at least one color. */
        for (i = boxes[chosen].start; i < boxes[chosen].end; i++)
        {
            total += hist->weight[order[i]];
        }
        split = boxes[chosen].start;
        while (split < boxes[chosen].end - 1 && half * 2 < total)
        {
            half += hist->weight[order[split]];
            split++;
        }
        if (split == boxes[chosen].start)
        {
            split++;
        }

        boxes[numBoxes].start = split;
        boxes[numBoxes].end = boxes[chosen].end;
        boxes[chosen].end = split;
        numBoxes++;
    }

    for (c = 0; c < k; c++)
    {
        Box box = boxes[c % numBoxes];
        double r = 0, g = 0, b = 0;
        long weight = 0;
        for (i = box.start; i < box.end; i++)
        {
            int index = order[i];
            r += (double) hist->r[index] * hist->weight[index];
            g += (double) hist->g[index] * hist->weight[index];
            b += (double) hist->b[index] * hist->weight[index];
            weight += hist->weight[index];
        }
        out[c * 3] = clamp_channel(r / weight);
        out[c * 3 + 1] = clamp_channel(g / weight);
        out[c * 3 + 2] = clamp_channel(b / weight);
    }

    free(boxes);
    free(order);
    free(keys);
    return 1;
}

/* ---------------------------------------------------------------------------------------------
 * JNI
 * ------------------------------------------------------------------------------------------- */

/**
 * Turns k rows of r, g, b into a Java int[k][3]. Returns NULL with a pending exception on
 * failure.
 */
static jobjectArray to_java_rows(JNIEnv *env, const int *colors, int k)
{
    int i;
    jclass rowClass = (*env)->FindClass(env, "[I");
    jobjectArray result;

    if (rowClass == NULL)
    {
        return NULL;
    }
    result = (*env)->NewObjectArray(env, k, rowClass, NULL);
    if (result == NULL)
    {
        return NULL;
    }
    for (i = 0; i < k; i++)
    {
        jint rgb[3];
        jintArray row = (*env)->NewIntArray(env, 3);
        if (row == NULL)
        {
            return NULL;
        }
        rgb[0] = colors[i * 3];
        rgb[1] = colors[i * 3 + 1];
        rgb[2] = colors[i * 3 + 2];
        (*env)->SetIntArrayRegion(env, row, 0, 3, rgb);
        (*env)->SetObjectArrayElement(env, result, i, row);
        (*env)->DeleteLocalRef(env, row);
    }
    return result;
}

static void throw_out_of_memory(JNIEnv *env)
{
    jclass errorClass = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
    if (errorClass != NULL)
    {
        (*env)->ThrowNew(env, errorClass, "embroideryColors: out of native memory");
    }
}

/**
 * Runs the reduction named by medianCut on the Java pixels and returns its k rows.
 */
static jobjectArray reduce_colors(JNIEnv *env, jintArray pixels, jint count, jint k, jint min_stop_range,
                                  jint nb_inits, int medianCut)
{
    jint *values;
    int *colors;
    int ok;
    ColorHistogram hist;
    jobjectArray result;

    if (k < 0)
    {
        k = 0;
    }
    if (count > (*env)->GetArrayLength(env, pixels))
    {
        count = (*env)->GetArrayLength(env, pixels);
    }
    colors = malloc((size_t) (k > 0 ? k : 1) * 3 * sizeof(int));
    if (colors == NULL)
    {
        throw_out_of_memory(env);
        return NULL;
    }
    values = (*env)->GetIntArrayElements(env, pixels, NULL);
    if (values == NULL)
    {
        free(colors);
        return NULL;
    }

    ok = k == 0 || build_histogram((const int *) values, count, &hist);
    (*env)->ReleaseIntArrayElements(env, pixels, values, JNI_ABORT);
    if (ok && k > 0)
    {
        if (hist.count <= k)
        {
            copy_distinct_colors(&hist, k, colors);
        }
        else if (medianCut)
        {
            ok = median_cut(&hist, k, colors);
        }
        else
        {
            ok = kmeans(&hist, k, min_stop_range, nb_inits, colors);
        }
        free_histogram(&hist);
    }

    if (!ok)
    {
        free(colors);
        throw_out_of_memory(env);
        return NULL;
    }
    result = to_java_rows(env, colors, k);
    free(colors);
    return result;
}

/*
 * private static native int[][] runNativeKMeans(int[] pixels, int count, int k, int min_stop_range, int nb_inits);
 */
JNIEXPORT jobjectArray JNICALL
Java_cz_alvidor_fit_lagodali_xstitch_utils_EmbroideryColors_runNativeKMeans(JNIEnv *env, jclass clazz,
                                                                            jintArray pixels, jint count, jint k,
                                                                            jint min_stop_range, jint nb_inits)
{
    (void) clazz;
    return reduce_colors(env, pixels, count, k, min_stop_range, nb_inits, 0);
}

/*
 * private static native int[][] runNativeMedianCut(int[] pixels, int count, int k);
 */
JNIEXPORT jobjectArray JNICALL
Java_cz_alvidor_fit_lagodali_xstitch_utils_EmbroideryColors_runNativeMedianCut(JNIEnv *env, jclass clazz,
                                                                               jintArray pixels, jint count, jint k)
{
    (void) clazz;
    return reduce_colors(env, pixels, count, k, 0, 0, 1);
}
