/*
 * Reduces a bitmap's colors to a small palette and offers helpers for working with colors. K-means
 * and median cut run in a native library and return red, green and blue rows that are packed into
 * opaque ARGB ints. The octree route hands a 2D pixel grid to Quantize instead. Other methods
 * judge darkness, lighten a color and measure color distance.
 */
package cz.alvidor.fit.lagodali.xstitch.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EmbroideryColors {

    private static native int[][] runNativeKMeans(int[] pixels, int count, int k, int min_stop_range, int nb_inits);
    private static native int[][] runNativeMedianCut(int[] pixels, int count, int k);

    // load native library
    static {
        System.loadLibrary("embroideryColors");
    }

    public static List<Integer> getColors(Bitmap bitmap, int numColors) {
        int[] pixels = new int[bitmap.getHeight() * bitmap.getWidth()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int[][] result = runNativeKMeans(pixels, pixels.length, numColors, 10, 5);
        List<Integer> colors = new ArrayList<>();
        for (int i = 0; i < numColors; i++) {
            // Starts from alpha 0xff and shifts in red, green and blue one byte each, so a row of
            // 255, 0, 0 yields 0xffff0000. Only the first numColors rows are read.
            colors.add((((((0xff << 8)
                    + result[i][0]) << 8)
                    + result[i][1]) << 8)
                    + result[i][2]);
        }
        return colors;
    }

    public static List<Integer> getColorsByOctree(Bitmap bitmap, int numColors) {
        int[] pixels = new int[bitmap.getHeight() * bitmap.getWidth()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Copies pixels into array[row][column] form; the returned list's length follows
        // Quantize's array, not numColors.
        int[][] array = new int[bitmap.getHeight()][bitmap.getWidth()];
        for (int i = 0; i < bitmap.getHeight(); i++) {
            for (int j = 0; j < bitmap.getWidth(); j++) {
                array[i][j] = pixels[i * bitmap.getWidth() + j];
            }
        }
        int[] result = Quantize.quantizeImage(array, numColors);
        Log.i("LENGTH: ", result.length + "");
        List<Integer> colors = new ArrayList<>();
        for (int i = 0; i < result.length; i++) {
            colors.add(result[i]);
        }
        return colors;
    }

    public static List<Integer> getColorsByMedianCut(Bitmap bitmap, int numColors) {
        int v = numColors;

        // Rounds numColors up to a power of two, then halves it: 10 becomes 9, smears to 15, then
        // 16, then 8. An input of 1 ends at 0 and is clamped to 1 below.
        v--;
        v |= v >> 1;
        v |= v >> 2;
        v |= v >> 4;
        v |= v >> 8;
        v |= v >> 16;
        v = (v + 1) >> 1;

        int numColorsPow2 = v;
        if (numColorsPow2 < 1) {
            numColorsPow2 = 1;
        }

        int[] pixels = new int[bitmap.getHeight() * bitmap.getWidth()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int[][] result = runNativeMedianCut(pixels, pixels.length, numColorsPow2);
        Log.i("COLORS", "result ok");
        List<Integer> colors = new ArrayList<>();
        for (int i = 0; i < numColorsPow2; i++) {
            colors.add((((((0xff << 8)
                    + result[i][0]) << 8)
                    + result[i][1]) << 8)
                    + result[i][2]);
        }
        return colors;
    }

    public static boolean isColorDark(int color) {
        // Darkness is one minus weighted luminance scaled to 0..1. White gives 0 (light) and black
        // gives 1 (dark); mid-gray 128 gives about 0.498, which still counts as light.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        if (darkness < 0.5){
            return false; // It's a light color
        }
        else {
            return true; // It's a dark color
        }
    }

    public static int lighten(int color, double fraction) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = lightenColor(red, fraction);
        green = lightenColor(green, fraction);
        blue = lightenColor(blue, fraction);
        int alpha = Color.alpha(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Scales a channel by 1 + fraction, capped at 255: 100 at 0.5 gives 150, and 200 gives 255. A
     * channel of 0 stays 0, and lighten keeps alpha unchanged.
     */
    private static int lightenColor(int color, double fraction) {
        return (int) Math.min(color + color * fraction, 255);
    }

    /**
     * Alpha bits are masked off. Every overload returns squared RGB distance with no square root,
     * so black to (3, 4, 0) is 25.
     */
    public static double getDistance(int c1, int c2) {
        int r = (c2 >> 16) & 0xFF;
        int g = (c2 >> 8) & 0xFF;
        int b = c2 & 0xFF;
        return getDistance(c1, r, g, b);
    }

    public static double getDistance(int c1, int r2, int g2, int b2) {
        int r = (c1 >> 16) & 0xFF;
        int g = (c1 >> 8) & 0xFF;
        int b = c1 & 0xFF;
        return getDistance(r, g, b, r2, g2, b2);
    }

    public static double getDistance(int r1, int g1, int b1, int r2, int g2, int b2) {
        return Math.pow(r1 - r2, 2) + Math.pow(g1 - g2, 2) + Math.pow(b1 - b2, 2);
    }
}
