/*
 * Remembers the last opened pattern's name under its own key in the same XSTITCH preference file
 * the grid settings use. It works through one lazily created instance that needs init before use.
 */
package cz.alvidor.fit.lagodali.xstitch.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class LastOpenedPatternPreferences {

    private static final String TAG = "XSTITCH";
    private static final String KEY_LAST_OPENED_PATTERN_NAME = "LAST_OPENED_PATTERN_NAME";

    private static LastOpenedPatternPreferences instance;

    private SharedPreferences sharedPreferences;

    public void init(Context context) {
        this.sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    public static LastOpenedPatternPreferences getInstance() {
        if (instance == null) {
            instance = new LastOpenedPatternPreferences();
        }
        return instance;
    }

    public String getLastOpenedPatternName() {
        // Returns null when no name has been saved; passing null to the setter removes the key,
        // which restores that state.
        return sharedPreferences.getString(KEY_LAST_OPENED_PATTERN_NAME, null);
    }

    public void setLastOpenedPatternName(String name) {
        sharedPreferences.edit().putString(KEY_LAST_OPENED_PATTERN_NAME, name).apply();
    }
}
