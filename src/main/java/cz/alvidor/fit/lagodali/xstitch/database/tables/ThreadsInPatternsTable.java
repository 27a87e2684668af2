/*
 * Declares the threads_in_patterns link table, which records how many stitches of each thread a
 * pattern uses, and creates it in onCreate.
 */
package cz.alvidor.fit.lagodali.xstitch.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class ThreadsInPatternsTable {

    public static final String TABLE_NAME = "threads_in_patterns";

    public static final String COLUMN_PATTERN_NAME = "pattern_name";
    public static final String COLUMN_THREAD_YARN = "thread_yarn";
    public static final String COLUMN_THREAD_ID = "tread_id";
    public static final String COLUMN_THREAD_NAME = "thread_name";
    public static final String COLUMN_NUMBER_OF_STITCHES = "number_of_stitches";

    /**
     * The four-column primary key allows each yarn, id and name combination only once per pattern,
     * so a second insert of the same pair breaks the constraint. Deleting or renaming a pattern
     * cascades into this table. The key into threads declares no actions, so SQLite's default
     * applies: when foreign keys are enforced, a thread row that links still refer to cannot be
     * removed.
     */
    private static final String TABLE_CREATE =
            "create table if not exists "
                    + TABLE_NAME + "("
                    + COLUMN_PATTERN_NAME + " TEXT NOT NULL,"
                    + COLUMN_THREAD_YARN + " TEXT NOT NULL,"
                    + COLUMN_THREAD_ID + " TEXT NOT NULL,"
                    + COLUMN_THREAD_NAME + " TEXT NOT NULL,"
                    + COLUMN_NUMBER_OF_STITCHES + " INTEGER NOT NULL,"
                    + "PRIMARY KEY (" + COLUMN_PATTERN_NAME + ", " + COLUMN_THREAD_YARN + ", " + COLUMN_THREAD_ID + ", " + COLUMN_THREAD_NAME + "),"
                    + "FOREIGN KEY (" + COLUMN_PATTERN_NAME + ") REFERENCES "
                    + PatternsMainTable.TABLE_NAME + " (" + PatternsMainTable.COLUMN_NAME + ")"
                    + " ON DELETE CASCADE ON UPDATE CASCADE,"
                    + "FOREIGN KEY (" + COLUMN_THREAD_YARN + ", " + COLUMN_THREAD_ID + ", " + COLUMN_THREAD_NAME + ") REFERENCES "
                    + ThreadsTable.TABLE_NAME + " (" + ThreadsTable.COLUMN_YARN + ", " + ThreadsTable.COLUMN_ID + ", " + ThreadsTable.COLUMN_NAME + "));";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }

}
