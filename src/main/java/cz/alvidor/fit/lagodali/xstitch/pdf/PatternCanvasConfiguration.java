/*
 * Grid presets for printed pattern pages: how many cells fit on a page, the cell size in points,
 * symbol text placement and whether the grid is coloured. In all three presets the text size is
 * 0.7 and the offset 0.15 of SQUARE_SIZE. For example, a square of 10 gives 7 and 1.5, and a
 * square of 12.5 gives 8.75 and 1.875. Columns times square size stay at about 500 points, inside
 * a 576-point page width.
 */
package cz.alvidor.fit.lagodali.xstitch.pdf;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PatternCanvasConfiguration {
    public int MAX_COLUMNS;
    public int MAX_ROWS;
    public float SQUARE_SIZE;
    public Pair<Float, Float> SYMBOL_TEXT_X_MULTIPLIER;
    public Pair<Float, Float> SYMBOL_TEXT_Y_MULTIPLIER;
    public float SYMBOL_TEXT_OFFSET;
    public float SYMBOL_TEXT_SIZE;
    public boolean COLOR_PATTERN;
    /**
     * List order gives the indexes callers use; get(0) is the 50 by 70 preset.
     */
    public static List<PatternCanvasConfiguration> configurations = new ArrayList<>();

    static {
        PatternCanvasConfiguration configuration1 = new PatternCanvasConfiguration();
        configuration1.MAX_COLUMNS = 50;
        configuration1.MAX_ROWS = 70;
        // 10 * 50 = 500 by 10 * 70 = 700 points of grid.
        configuration1.SQUARE_SIZE = 10f;
        configuration1.SYMBOL_TEXT_SIZE = 7f;
        configuration1.SYMBOL_TEXT_OFFSET = 1.5f;
        configuration1.SYMBOL_TEXT_X_MULTIPLIER = Pair.create(0f, 0.25f);
        configuration1.SYMBOL_TEXT_Y_MULTIPLIER = Pair.create(0f, -1.1f);
        configuration1.COLOR_PATTERN = false;

        PatternCanvasConfiguration configuration2 = new PatternCanvasConfiguration();
        configuration2.MAX_COLUMNS = 40;
        configuration2.MAX_ROWS = 50;
        // 12.5 * 40 = 500 by 12.5 * 50 = 625 points of grid.
        configuration2.SQUARE_SIZE = 12.5f;
        configuration2.SYMBOL_TEXT_SIZE = 8.75f;
        configuration2.SYMBOL_TEXT_OFFSET = 1.875f;
        configuration2.SYMBOL_TEXT_X_MULTIPLIER = Pair.create(-0.4f, 0.25f);
        configuration2.SYMBOL_TEXT_Y_MULTIPLIER = Pair.create(0f, -1.1f);
        configuration2.COLOR_PATTERN = false;

        PatternCanvasConfiguration configuration3 = new PatternCanvasConfiguration();
        configuration3.MAX_COLUMNS = 30;
        configuration3.MAX_ROWS = 40;
        // 16.66 * 30 = 499.8 by 16.66 * 40 = 666.4 points, both within 576 by 792.
        configuration3.SQUARE_SIZE = 16.66f;
        configuration3.SYMBOL_TEXT_SIZE = 11.66f;
        configuration3.SYMBOL_TEXT_OFFSET = 2.5f;
        configuration3.SYMBOL_TEXT_X_MULTIPLIER = Pair.create(-0.3f, 0.25f);
        configuration3.SYMBOL_TEXT_Y_MULTIPLIER = Pair.create(-0.3f, -1.1f);
        configuration3.COLOR_PATTERN = false;

        configurations.add(configuration1);
        configurations.add(configuration2);
        configurations.add(configuration3);
    }

    public String getName() {
        // Labels a preset by its grid, such as "50 x 70"; the digits follow the default locale.
        return String.format(Locale.getDefault(), "%d x %d", MAX_COLUMNS, MAX_ROWS);
    }
}
