/*
 * Holds the yarns table name and its name column, which patterns_main refers to; onCreate and
 * onUpgrade run no statements.
 */
package cz.alvidor.fit.lagodali.xstitch.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class YarnsTable {

    public static final String TABLE_NAME = "yarns";

    public static final String COLUMN_NAME = "name";

    public static void onCreate(SQLiteDatabase database) {

    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }
}
