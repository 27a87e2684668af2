/*
 * Base for undoable edits: redo and undo each change a pattern and return it.
 */
package cz.alvidor.fit.lagodali.xstitch.undoredo;

import cz.alvidor.fit.lagodali.xstitch.model.EmPattern;

public abstract class Action {

    public abstract EmPattern redo(EmPattern pattern);
    public abstract EmPattern undo(EmPattern pattern);
}
