/*
 * Swaps every pixel of one thread color for another across the whole bitmap, applying or reversing
 * a pattern-wide color replacement. Redo turns from-colored pixels into the to color, and undo
 * does the reverse. Both then put the other stored thread object into the list at the same index
 * and re-sort the list by stitch count. Stitch counts are not adjusted here.
 */
package cz.alvidor.fit.lagodali.xstitch.undoredo;

import android.graphics.Bitmap;

import cz.alvidor.fit.lagodali.xstitch.model.EmPattern;
import cz.alvidor.fit.lagodali.xstitch.model.EmThread;
import cz.alvidor.fit.lagodali.xstitch.utils.EmThreadComparator;

import java.util.Collections;

public class ChangeCrossesAction extends Action {

    private EmThread from;
    private EmThread to;

    public ChangeCrossesAction(EmThread from, EmThread to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public EmPattern undo(EmPattern pattern) {
        Bitmap bitmap = pattern.getImage();
        // Pixels are read row by row with a stride of the bitmap width, so row i, column j sits at
        // index i * width + j; in a 3-wide bitmap, row 1, column 2 is at 5. Matches compare the
        // full ARGB int.
        int[] array = new int[bitmap.getHeight() * bitmap.getWidth()];
        bitmap.getPixels(array, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i = 0; i < bitmap.getHeight(); i++) {
            for (int j = 0; j < bitmap.getWidth(); j++) {
                if (array[i * bitmap.getWidth() + j] == to.getColor()) {
                    array[i * bitmap.getWidth() + j] = from.getColor();
                }
            }
        }
        // Writing back needs a mutable bitmap, because Bitmap.setPixels throws on an immutable
        // one.
        bitmap.setPixels(array, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        pattern.updateThumbnail();
        int index = pattern.getThreads().indexOf(to);
        // If the to thread is not in the list, only the pixels change and the list is neither
        // changed nor re-sorted.
        if (index != -1) {
            pattern.getThreads().set(index, from);
            Collections.sort(pattern.getThreads(), new EmThreadComparator());
        }
        return pattern;
    }

    @Override
    public EmPattern redo(EmPattern pattern) {
        Bitmap bitmap = pattern.getImage();
        int[] array = new int[bitmap.getHeight() * bitmap.getWidth()];
        bitmap.getPixels(array, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i = 0; i < bitmap.getHeight(); i++) {
            for (int j = 0; j < bitmap.getWidth(); j++) {
                if (array[i * bitmap.getWidth() + j] == from.getColor()) {
                    array[i * bitmap.getWidth() + j] = to.getColor();
                }
            }
        }
        bitmap.setPixels(array, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        pattern.updateThumbnail();
        int index = pattern.getThreads().indexOf(from);
        if (index != -1) {
            pattern.getThreads().set(index, to);
            Collections.sort(pattern.getThreads(), new EmThreadComparator());
        }
        return pattern;
    }
}
