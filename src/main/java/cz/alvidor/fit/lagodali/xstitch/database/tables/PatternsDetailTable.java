/*
 * Declares the patterns_detail table, which stores a pattern's image and completed-stitch data as
 * blobs, one row per pattern, keyed by the same text _id as patterns_main.
 */
package cz.alvidor.fit.lagodali.xstitch.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class PatternsDetailTable {

    public static final String TABLE_NAME = "patterns_detail";

    public static final String COLUMN_NAME = "_id";
    public static final String COLUMN_IMAGE = "image";
    public static final String COLUMN_COMPLETE_STITCHES = "complete_stitches";

    /**
     * Through the foreign key on _id, renaming or deleting a patterns_main row renames or deletes
     * its detail row, but only while foreign key enforcement is on for the connection.
     */
    private static final String TABLE_CREATE =
            "create table if not exists "
                    + TABLE_NAME + "("
                    + COLUMN_NAME + " TEXT PRIMARY KEY NOT NULL,"
                    + COLUMN_IMAGE + " BLOB NOT NULL,"
                    + COLUMN_COMPLETE_STITCHES + " BLOB NOT NULL,"
                    + "FOREIGN KEY (" + COLUMN_NAME + ") REFERENCES "
                    + PatternsMainTable.TABLE_NAME + " (" + PatternsMainTable.COLUMN_NAME + ")"
                    + " ON DELETE CASCADE ON UPDATE CASCADE);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }

}
