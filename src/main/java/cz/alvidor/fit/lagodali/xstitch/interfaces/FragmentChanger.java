package cz.alvidor.fit.lagodali.xstitch.interfaces;

/**
 * The interface for switching between the screens of the application.
 */

public interface FragmentChanger {
    /**
     * Switch to the guide.
     */
    void startGuide();

    /**
     * Switch to the open pattern's screen.
     */
    void startOpenPattern();

    /**
     * Switch to the new pattern's screen.
     */
    void startNewPattern();

    /**
     * Switch to the embroidery's screen.
     */
    void startEmbroidery(String patternName);

    /**
     * Switch to the thread gallery.
     */
    void startThreadGallery();
}
