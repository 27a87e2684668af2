/*
 * Recolors one cross of the pattern's bitmap and keeps the thread list's stitch counts in step
 * with it. Redo moves one stitch from the from thread to the to thread, and undo moves it back.
 * Each call swaps adjusted clones of both threads into the list, re-sorts the list by count and
 * refreshes the thumbnail. Calls must alternate, because each one looks up the instances the
 * previous call put in the list.
 */
package cz.alvidor.fit.lagodali.xstitch.undoredo;

import android.graphics.Bitmap;

import cz.alvidor.fit.lagodali.xstitch.model.EmPattern;
import cz.alvidor.fit.lagodali.xstitch.model.EmThread;
import cz.alvidor.fit.lagodali.xstitch.utils.EmThreadComparator;

import java.util.Collections;

public class ChangeCrossAction extends Action {

    private int row;
    private int column;
    /**
     * Both threads are replaced by fresh clones on every call, so after each call they are the
     * objects just placed in the list.
     */
    private EmThread from;
    private EmThread to;

    public ChangeCrossAction(int column, int row, EmThread from, EmThread to) {
        this.column = column;
        this.row = row;
        this.from = from;
        this.to = to;
    }

    @Override
    public EmPattern undo(EmPattern pattern) {
        // change back to previous color
        Bitmap image = pattern.getImage();
        EmThread newFrom = from.clone();
        newFrom.setNumOfStitchesInPattern(newFrom.getNumOfStitchesInPattern() + 1);
        int indexFrom = pattern.getThreads().indexOf(from);
        if (indexFrom != -1) {
            pattern.getThreads().set(indexFrom, newFrom);
        }
        EmThread newTo = to.clone();
        newTo.setNumOfStitchesInPattern(newTo.getNumOfStitchesInPattern() - 1);
        int indexTo = pattern.getThreads().indexOf(to);
        if (indexTo != -1) {
            pattern.getThreads().set(indexTo, newTo);
        }
        Collections.sort(pattern.getThreads(), new EmThreadComparator());
        // The clones now stand in the list, so the next redo looks them up.
        from = newFrom;
        to = newTo;
        image.setPixel(column, row, from.getColor());
        pattern.updateThumbnail();
        return pattern;
    }

    @Override
    public EmPattern redo(EmPattern pattern) {
        Bitmap image = pattern.getImage();
        // Example: from has 5 stitches and to has 3, so redo leaves 4 and 4, and the next undo
        // restores 5 and 3. A thread missing from the list is skipped there, but its field still
        // moves to the clone.
        EmThread newTo = to.clone();
        newTo.setNumOfStitchesInPattern(newTo.getNumOfStitchesInPattern() + 1);
        int indexTo = pattern.getThreads().indexOf(to);
        if (indexTo != -1) {
            pattern.getThreads().set(indexTo, newTo);
        }
        EmThread newFrom = from.clone();
        newFrom.setNumOfStitchesInPattern(newFrom.getNumOfStitchesInPattern() - 1);
        int indexFrom = pattern.getThreads().indexOf(from);
        if (indexFrom != -1) {
            pattern.getThreads().set(indexFrom, newFrom);
        }
        Collections.sort(pattern.getThreads(), new EmThreadComparator());
        from = newFrom;
        to = newTo;
        image.setPixel(column, row, to.getColor());
        pattern.updateThumbnail();
        return pattern;
    }
}
