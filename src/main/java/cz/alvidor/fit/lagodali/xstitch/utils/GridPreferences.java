/*
 * Keeps the grid settings, whether the grid is shown and its color code, in the private XSTITCH
 * preference file through one lazily created shared instance. init must run with a Context before
 * any getter or setter, because sharedPreferences stays null until then.
 */
package cz.alvidor.fit.lagodali.xstitch.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class GridPreferences {
    public static final int GRID_COLOR_BLACK = 1;
    public static final int GRID_COLOR_WHITE = 2;

    private static final String TAG = "XSTITCH";
    private static final String KEY_GRID_ENABLED = "GRID_ENABLE";
    private static final String KEY_GRID_COLOR = "GRID_COLOR";

    private static GridPreferences instance;

    private SharedPreferences sharedPreferences;

    public void init(Context context) {
        this.sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    public static GridPreferences getInstance() {
        if (instance == null) {
            instance = new GridPreferences();
        }
        return instance;
    }

    public boolean isShowGrid() {
        // When nothing is stored yet, the grid counts as shown and the color getter returns
        // GRID_COLOR_BLACK.
        return sharedPreferences.getBoolean(KEY_GRID_ENABLED, true);
    }

    public void setShowGrid(boolean value) {
        sharedPreferences.edit().putBoolean(KEY_GRID_ENABLED, value).apply();
    }

    public int getGridColor() {
        return sharedPreferences.getInt(KEY_GRID_COLOR, GRID_COLOR_BLACK);
    }

    /**
     * Stores any int as given. apply writes the value to disk asynchronously.
     */
    public void setGridColor(int value) {
        sharedPreferences.edit().putInt(KEY_GRID_COLOR, value).apply();
    }
}
