/*
 * Records one grid cell and flips its complete-stitch state on the pattern. Undo and redo make the
 * same call, relying on a second toggleCompleteStitch on the same cell to reverse the first.
 */
package cz.alvidor.fit.lagodali.xstitch.undoredo;

import cz.alvidor.fit.lagodali.xstitch.model.EmPattern;

public class ToggleCompleteStitchAction extends Action {

    private int row;

    private int column;

    public ToggleCompleteStitchAction(int column, int row) {
        this.column = column;
        this.row = row;
    }

    @Override
    public EmPattern undo(EmPattern pattern) {
        pattern.toggleCompleteStitch(column, row);
        return pattern;
    }

    @Override
    public EmPattern redo(EmPattern pattern) {
        pattern.toggleCompleteStitch(column, row);
        return pattern;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }
}
