package cz.alvidor.fit.lagodali.xstitch.interfaces;

import cz.alvidor.fit.lagodali.xstitch.model.EmThread;

/**
 * Listener for choosing a thread.
 */
public interface OnChooseListener {
    /**
     * Called when a thread has been chosen.
     */
    void choose(EmThread thread);
}
