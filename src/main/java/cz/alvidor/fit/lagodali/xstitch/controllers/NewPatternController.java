/*
 * Turns a chosen image into a cross-stitch pattern in two steps, using one shared instance so that
 * every caller sees the same settings and results. quantization() loads the image at the pattern
 * size, reduces it to a palette and matches each palette colour to the nearest thread of the
 * chosen yarn. assignment() then repaints a copy of that image with those threads and counts the
 * stitches each thread gets. confirmQuantization() and isQuantizationEnable() track whether the
 * settings changed since the last confirmed run, and getPattern() packages the current state.
 * init(context) and setSelectedImage() must be called before quantization(), and quantization()
 * must run before assignment().
 */
package cz.alvidor.fit.lagodali.xstitch.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import cz.alvidor.fit.lagodali.xstitch.database.ContentWrapper;
import cz.alvidor.fit.lagodali.xstitch.model.EmPattern;
import cz.alvidor.fit.lagodali.xstitch.model.EmThread;
import cz.alvidor.fit.lagodali.xstitch.utils.EmThreadComparator;
import cz.alvidor.fit.lagodali.xstitch.utils.EmbroideryColors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NewPatternController {

    /**
     * Yarn names, passed as-is to ContentWrapper.getAllThreads as the yarn filter when threads are
     * matched.
     */
    public static final String DMC = "DMC";
    public static final String ANCHOR = "Anchor";
    public static final String JPCOATS = "J&P Coats";
    public static final String GAMMA = "Gamma";
    public static final String SULLIVANS = "Sullivans";

    public static final String DEFAULT_YARN = DMC;
    public static final int MIN_PATTERN_SIZE = 10;
    public static final int MAX_PATTERN_SIZE = 400;

    public static final int MAX_NUMBER_OF_COLORS = 130;
    public static final int MIN_NUMBER_OF_COLORS = 1;
    public static final int DEFAULT_NUMBER_OF_COLORS = 20;

    /**
     * Codes chosen by the switch in quantization(); any other value falls back to the octree
     * method.
     */
    public static final int KMEANS = 0;
    public static final int MEDIANCUT = 1;
    public static final int OCTREE = 2;
    public static final int DEFAULT_ALGORITHM = KMEANS;

    public static final int DEFAULT_PATTERN_WIDTH = 100;
    public static final int DEFAULT_PATTERN_HEIGHT = 100;

    /**
     * Created on the first getInstance() call and kept afterwards, so the settings below outlive
     * any single caller until reset().
     */
    private static NewPatternController instance = null;

    private Context context;

    /**
     * Settings recorded by the last confirmQuantization(); -1 and "" mean nothing has been
     * confirmed yet, and they differ from every default.
     */
    private int oldPatternWidth = -1;
    private int oldPatternHeight = -1;
    private int oldPatternNumberOfColors = -1;
    private int oldAlgorithm = -1;
    private String oldYarn = "";

    private String patternName = "";
    private int patternWidth = DEFAULT_PATTERN_WIDTH;
    private int patternHeight = DEFAULT_PATTERN_HEIGHT;
    private int patternNumberOfColors = DEFAULT_NUMBER_OF_COLORS;
    private int algorithm = DEFAULT_ALGORITHM;
    private String yarn = DEFAULT_YARN;
    /**
     * Threads of the current pattern; quantization() replaces the list, and assignment() fills
     * each thread's stitch count.
     */
    private List<EmThread> patternThreads = new ArrayList<>();

    /**
     * Image scaled to exactly patternWidth by patternHeight by quantization(); assignment() only
     * reads it through a copy.
     */
    private Bitmap sourceImage = null;
    /**
     * Output of assignment(): sourceImage with every pixel replaced by its nearest thread colour.
     */
    private Bitmap image = null;

    private Uri selectedImage;
    private String absoluteImagePath;
    private int imageWidth;
    private int imageHeight;
    private float aspectRatio;

    public void init(Context context){
        this.context = context;
    }

    public static NewPatternController getInstance() {
        if(instance == null) {
            instance = new NewPatternController();
        }
        return instance;
    }



    /**
     * Needs sourceImage from quantization() and at least one thread, because each pixel must find
     * a bestMatch. Afterwards the stitch counts add up to patternWidth * patternHeight, for
     * example 10000 for the default 100 by 100.
     */
    public void assignment(){
        Log.i("patternThreads", patternThreads.size()+"");
        // Counts are cleared first so that calling this again after the threads change doesn't add
        // to the old totals.
        for(EmThread et : patternThreads){
            et.setNumOfStitchesInPattern(0);
        }

        // The previous result is recycled before it is replaced, which frees its pixel memory.
        if (image != null)
            image.recycle();
        // A mutable copy is needed because setPixels below writes into it, while sourceImage stays
        // unchanged for later runs.
        image = sourceImage.copy(sourceImage.getConfig(), true);

        int[] pixels = new int[image.getHeight()*image.getWidth()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());



        // The loop runs over the pattern size rather than the bitmap size; both match because
        // quantization() resized the image to patternWidth by patternHeight.
        for(int j = 0; j < patternHeight; j++){
            for(int i=0; i<patternWidth; i++){

                double smallestDis = Double.MAX_VALUE;
                EmThread bestMatch = null;

                for(EmThread et : patternThreads){
                    double distance = EmbroideryColors.getDistance(image.getPixel(i, j), et.getColor());

                    if(distance < smallestDis){
                        smallestDis = distance;
                        bestMatch = et;
                    }
                }
                // Row-major index, so pixel (i, j) sits at j * width + i in the array read by
                // getPixels.
                pixels[j * patternWidth + i] = bestMatch.getColor();
                bestMatch.setNumOfStitchesInPattern(bestMatch.getNumOfStitchesInPattern() + 1);
            }
            Log.i("PAINTING", j+" / "+image.getHeight());
        }

        image.setPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

        // Sorted after counting, so the order follows EmThreadComparator over the new counts.
        Collections.sort(patternThreads, new EmThreadComparator());
    }

    public void quantization(){
        // The image is decoded already sampled down towards the pattern size, then resized to
        // exactly patternWidth by patternHeight.
        Bitmap originalImage = BitmapController.decodeSampledBitmapFromUri(context, selectedImage, patternWidth, patternHeight);
        originalImage = BitmapController.getResizedBitmap(originalImage, patternWidth, patternHeight);

        List<Integer> quantizedColors;
        switch (algorithm){
            case KMEANS:
                quantizedColors = EmbroideryColors.getColors(originalImage, patternNumberOfColors);
                break;
            case MEDIANCUT:
                quantizedColors = EmbroideryColors.getColorsByMedianCut(originalImage, patternNumberOfColors);
                break;
            case OCTREE:
                quantizedColors = EmbroideryColors.getColorsByOctree(originalImage, patternNumberOfColors);
                break;
            // Any unknown algorithm code falls back to the octree method.
            default:
                quantizedColors = EmbroideryColors.getColorsByOctree(originalImage, patternNumberOfColors);
                break;
        }

        // Each palette colour is matched against every thread of the selected yarn by
        // EmbroideryColors.getDistance, keeping the thread with the smallest distance.
        List<EmThread> allYarnThreads = ContentWrapper.getInstance().getAllThreads(yarn);
        // A set, because several palette colours can pick the same thread: for example, 20 colours
        // may map to only 17 distinct threads, so the pattern can have fewer threads than
        // patternNumberOfColors.
        Set<EmThread> newPatternThreads = new HashSet<>();
        for (Integer color : quantizedColors){
            double smallestDis = Double.MAX_VALUE;
            EmThread bestMatch = null;

            for(EmThread et : allYarnThreads){
                double distance = EmbroideryColors.getDistance(color, et.getColor());
                if(distance < smallestDis){
                    smallestDis = distance;
                    bestMatch = et;
                }
            }
            newPatternThreads.add(bestMatch);
        }

        // Results are stored only after matching finishes; the set's order is arbitrary until
        // assignment() sorts the list.
        this.sourceImage = originalImage;
        this.patternThreads = new ArrayList<>(newPatternThreads);

    }

    /**
     * Records the settings used for the current palette, so isQuantizationEnable() returns false
     * until one of them changes.
     */
    public void confirmQuantization(){
        oldPatternNumberOfColors = patternNumberOfColors;
        oldYarn = yarn;
        oldAlgorithm = algorithm;
        oldPatternWidth = patternWidth;
        oldPatternHeight = patternHeight;
    }

    /**
     * True when any of the five settings differs from the last confirmed value; after reset() the
     * sentinels make it true.
     */
    public boolean isQuantizationEnable(){
        return (oldPatternNumberOfColors != patternNumberOfColors
                || oldYarn != yarn
                || oldAlgorithm != algorithm
                || oldPatternWidth != patternWidth
                || oldPatternHeight != patternHeight);
    }

    /**
     * Stitch progress starts at 0, and the pattern gets the current image and thread list objects.
     */
    public EmPattern getPattern(){
        EmPattern pattern = new EmPattern(patternWidth, patternHeight);
        pattern.setName(patternName);
        pattern.setNumberOfCompleteStitches(0);
        pattern.setYarn(yarn);
        pattern.setImage(image);
        pattern.setThreads(patternThreads);

        return pattern;
    }

    /**
     * Returns every setting to its default and clears both images and the thread list, without
     * recycling the images.
     */
    public void reset(){
        oldPatternWidth = -1;
        oldPatternHeight = -1;
        oldPatternNumberOfColors = -1;
        oldAlgorithm = -1;
        oldYarn = "";

        patternName = "";
        patternWidth = DEFAULT_PATTERN_WIDTH;
        patternHeight = DEFAULT_PATTERN_HEIGHT;
        patternNumberOfColors = DEFAULT_NUMBER_OF_COLORS;
        algorithm = DEFAULT_ALGORITHM;
        yarn = DEFAULT_YARN;
        patternThreads = new ArrayList<>();

        sourceImage = null;
        image = null;
    }




    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public String getAbsoluteImagePath() {
        return absoluteImagePath;
    }

    public void setAbsoluteImagePath(String absoluteImagePath) {
        this.absoluteImagePath = absoluteImagePath;
    }

    public int getPatternHeight() {
        return patternHeight;
    }

    public void setPatternHeight(int patternHeight) {
        this.patternHeight = patternHeight;
    }

    public int getPatternWidth() {
        return patternWidth;
    }

    public void setPatternWidth(int patternWidth) {
        this.patternWidth = patternWidth;
    }

    /**
     * Takes an int index, so List.remove(int) removes by position rather than by value.
     */
    public void removeFromPatternThreads(int position){
        patternThreads.remove(position);
    }

    public String getPatternName() {
        return patternName;
    }

    public void setPatternName(String patternName) {
        this.patternName = patternName;
    }

    public String getYarn() {
        return yarn;
    }

    public void setYarn(String yarn) {
        this.yarn = yarn;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    public int getPatternNumberOfColors() {
        return patternNumberOfColors;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setPatternNumberOfColors(int patternNumberOfColors) {
        this.patternNumberOfColors = patternNumberOfColors;
    }

    public List<EmThread> getPatternThreads() {
        return patternThreads;
    }

    public void setPatternThreads(List<EmThread> patternThreads) {
        this.patternThreads = patternThreads;
    }

    public void addToPatternThreads(EmThread emThread){
        patternThreads.add(emThread);
    }

    /**
     * The thread is found with indexOf, which uses EmThread.equals; if oldThread is absent,
     * nothing changes.
     */
    public void replaceThreadInPatternThreads(EmThread oldThread, EmThread newThread) {
        int threadIdx = patternThreads.indexOf(oldThread);

        if (threadIdx != -1) {
            patternThreads.set(threadIdx, newThread);
            // The list is sorted again because the new thread may belong in a different place
            // under EmThreadComparator.
            Collections.sort(patternThreads, new EmThreadComparator());
        }
    }

    public Uri getSelectedImage() {
        return selectedImage;
    }

    public void setSelectedImage(Uri selectedImage) {
        this.selectedImage = selectedImage;
    }
}
