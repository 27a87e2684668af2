/*
 * Orders threads by id read as an integer. Ids that fail to parse, null included, count as 0, so
 * abc sorts before 12.
 */
package cz.alvidor.fit.lagodali.xstitch.utils;

import cz.alvidor.fit.lagodali.xstitch.model.EmThread;

import java.util.Comparator;

public class EmThreadByIdComparator implements Comparator<EmThread> {
    @Override
    public int compare(EmThread o1, EmThread o2) {
        int i1 = 0;
        int i2 = 0;
        try {
            i1 = Integer.parseInt(o1.getId());
        } catch (NumberFormatException ignored) {}
        try {
            i2 = Integer.parseInt(o2.getId());
        } catch (NumberFormatException ignored) {}
        return i1 - i2;
    }
}
