/*
 * Holds the table and column names for the threads table, whose yarn, id and name columns are the
 * ones threads_in_patterns refers to; its onCreate and onUpgrade run no statements.
 */
package cz.alvidor.fit.lagodali.xstitch.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class ThreadsTable {

    public static final String TABLE_NAME = "threads";

    public static final String COLUMN_YARN = "yarn";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_COLOR = "color";

    public static void onCreate(SQLiteDatabase database) {

    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }
}
