/*
 * Declares the patterns_main table, which holds each pattern's size, stitch and thread counts,
 * yarn and thumbnail, keyed by the pattern's name in the _id column.
 */
package cz.alvidor.fit.lagodali.xstitch.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class PatternsMainTable {

    public static final String TABLE_NAME = "patterns_main";

    public static final String COLUMN_NAME = "_id";
    public static final String COLUMN_WIDTH = "width";
    public static final String COLUMN_HEIGHT = "height";
    public static final String COLUMN_NUMBER_OF_COMPLETE_STITCHES = "number_of_complete_stitches";
    public static final String COLUMN_NUMBER_OF_PATTERN_THREADS = "number_of_pattern_threads";
    public static final String COLUMN_YARN = "yarn";
    public static final String COLUMN_THUMBNAIL = "thumbnail";

    /**
     * Each pattern refers to a yarns row by name. With the cascading actions, deleting or renaming
     * a yarn deletes or renames its patterns, and those deletions then cascade on to
     * patterns_detail and threads_in_patterns. The "if not exists" clause turns a repeated
     * onCreate call into a no-op.
     */
    private static final String TABLE_CREATE =
            "create table if not exists "
                    + TABLE_NAME + "("
                    + COLUMN_NAME + " TEXT PRIMARY KEY NOT NULL,"
                    + COLUMN_WIDTH + " INTEGER NOT NULL,"
                    + COLUMN_HEIGHT + " INTEGER NOT NULL,"
                    + COLUMN_NUMBER_OF_COMPLETE_STITCHES + " INTEGER NOT NULL,"
                    + COLUMN_NUMBER_OF_PATTERN_THREADS + " INTEGER NOT NULL,"
                    + COLUMN_YARN + " TEXT NOT NULL,"
                    + COLUMN_THUMBNAIL + " BLOB NOT NULL,"
                    + "FOREIGN KEY (" + COLUMN_YARN + ") REFERENCES "
                    + YarnsTable.TABLE_NAME + " (" + YarnsTable.COLUMN_NAME + ")"
                    + " ON DELETE CASCADE ON UPDATE CASCADE);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }
}
