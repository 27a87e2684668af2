package cz.alvidor.fit.lagodali.xstitch.interfaces;

/**
 * The interface for the steps of creating a new pattern.
 */

public interface NewPatternBuilder {
    /**
     * Switch to the color quantization step.
     */
    void colorQuantization();

    /**
     * Switch to the color assignment step.
     */
    void colorAssignment();

    /**
     * Informs that the pattern image has been changed.
     */
    void patternImageChanged();

    /**
     * Informs that the list of threads has been changed.
     */
    void patternThreadsChanged();
}
