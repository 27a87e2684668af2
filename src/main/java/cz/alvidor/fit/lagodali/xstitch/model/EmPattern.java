/*
 * Holds one pattern's grid size, image, thread list and per-cell completion state, plus a
 * thumbnail derived from the image. Only toggleCompleteStitch keeps the completion array and its
 * counter in step. The setters store what they are given and recompute neither.
 */
package cz.alvidor.fit.lagodali.xstitch.model;

import android.graphics.Bitmap;

import cz.alvidor.fit.lagodali.xstitch.controllers.BitmapController;

import java.util.List;

/**
 * Stores data that are needed for the pattern.
 */
public class EmPattern {
    private String name;
    private final int width;
    private final int height;
    private Bitmap image;
    private int numberOfCompleteStitches;
    private Bitmap thumbnail;
    private String yarn;
    private List<EmThread> threads;
    private byte[] completeStitches;

    public EmPattern(int width, int height) {
        this.width = width;
        this.height = height;
        // One byte per cell in row-major order, all zero at first, so a new pattern starts with no
        // completed stitches.
        completeStitches = new byte[this.height * this.width];
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getNumberOfCompleteStitches() {
        return numberOfCompleteStitches;
    }

    public void setNumberOfCompleteStitches(int numberOfCompleteStitches) {
        this.numberOfCompleteStitches = numberOfCompleteStitches;
    }

    public String getYarn() {
        return yarn;
    }

    public void setYarn(String yarn) {
        this.yarn = yarn;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
        // The image must be non-null here, because the thumbnail is rebuilt from it on every set.
        updateThumbnail();
    }

    /**
     * A replacement array should hold width * height entries, because toggleCompleteStitch indexes
     * it with the constructor's width.
     */
    public void setCompleteStitches(byte[] completeStitches) {
        this.completeStitches = completeStitches;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public List<EmThread> getThreads() {
        return threads;
    }

    public void setThreads(List<EmThread> threads) {
        this.threads = threads;
    }

    public byte[] getCompleteStitches() {
        return completeStitches;
    }

    public void toggleCompleteStitch(int x, int y) {
        // Row-major index: on a 10-wide pattern, cell (3, 2) maps to 2 * 10 + 3 = 23.
        int position = (y * width) + x;

        // Any nonzero byte counts as done and is reset to 0, so each toggle moves the counter by
        // exactly one.
        if (completeStitches[position] == (byte) 0) {
            completeStitches[position] = (byte) 1;
            numberOfCompleteStitches++;
        } else {
            completeStitches[position] = (byte) 0;
            numberOfCompleteStitches--;
        }
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void updateThumbnail() {
        // The copy is immutable (false), so the resize works on a snapshot of the stored image.
        Bitmap pattern = image.copy(image.getConfig(), false);
        setThumbnail(BitmapController.getResizedWithAspectRatioBitmap(pattern, 100, 100));
    }

}
