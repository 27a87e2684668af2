package cz.alvidor.fit.lagodali.xstitch.interfaces;

import android.graphics.Bitmap;

import cz.alvidor.fit.lagodali.xstitch.model.EmThread;

import java.util.List;

/**
 * The interface for controlling the pattern being embroidered.
 */

public interface PatternController {
    /**
     * Changes the color of all crosses that have the same color as the selected cross.
     */
    void changeCrosses(int color);

    /**
     * Changes the color of ONLY the selected cross.
     */
    void changeCross(int x, int y);

    /**
     * Logs the used tool.
     */
    void logTool(int tool);

    /**
     * Toggles the selected cross between done and not done.
     */
    void toggleCompleteStitch(int x, int y);

    /**
     * Obtains the image of the pattern.
     */
    Bitmap getPatternImage();

    /**
     * Obtains the width of the pattern.
     */
    int getPatternWidth();

    /**
     * Obtains the height of the pattern.
     */
    int getPatternHeight();

    /**
     * Obtains the thread of the given color.
     */
    EmThread getThreadByColor(int color);

    /**
     * Obtains all threads of the pattern.
     */
    List<EmThread> getPatternThreads();

    /**
     * Obtains the complete stitches of the pattern.
     */
    byte[] getCompleteStitches();
}
