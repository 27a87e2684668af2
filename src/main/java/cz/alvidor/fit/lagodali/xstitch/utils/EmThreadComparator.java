/*
 * Orders threads by stitch count, most first: counts 7 and 3 give 3 - 7 = -4, placing 7 ahead.
 */
package cz.alvidor.fit.lagodali.xstitch.utils;

import cz.alvidor.fit.lagodali.xstitch.model.EmThread;

import java.util.Comparator;

public class EmThreadComparator implements Comparator<EmThread> {

    @Override
    public int compare(EmThread empThread, EmThread empThread2) {
        return empThread2.getNumOfStitchesInPattern() - empThread.getNumOfStitchesInPattern();
    }
}
