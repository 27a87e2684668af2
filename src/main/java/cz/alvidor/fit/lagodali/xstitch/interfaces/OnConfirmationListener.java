package cz.alvidor.fit.lagodali.xstitch.interfaces;

/**
 * Listener for a confirmation that the user either accepts or cancels.
 */
public interface OnConfirmationListener {
    /**
     * Called when the confirmation has been cancelled.
     */
    void cancel();

    /**
     * Called when the confirmation has been accepted.
     */
    void ok();
}
