package cz.alvidor.fit.lagodali.xstitch.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.database.tables.PatternsDetailTable;
import cz.alvidor.fit.lagodali.xstitch.database.tables.PatternsMainTable;
import cz.alvidor.fit.lagodali.xstitch.database.tables.ThreadsInPatternsTable;
import cz.alvidor.fit.lagodali.xstitch.database.tables.ThreadsTable;
import cz.alvidor.fit.lagodali.xstitch.database.tables.YarnsTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Opens embroidery.db. On first construction it copies a prebuilt database from assets to the
 * path that SQLiteOpenHelper opens, context.getDatabasePath(DATABASE_NAME).
 */
public class DBOpenHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "embroidery.db";

    private static final String INIT_DATABASE_NAME = "embroidery_v1.db";
    private static final int DATABASE_VERSION = 1;
    private Context context;

    public DBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;

        Log.i("DBOpenHelper", "");

        // The copy runs in the constructor, before any open, so SQLiteOpenHelper finds an existing
        // file rather than creating an empty one.
        if(!isDatabaseExists()) {
            createDatabase();
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // SQLite enforces foreign keys per connection and leaves them off by default, so they are
        // switched on at every open.
        db.execSQL("PRAGMA foreign_keys = ON;");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.getVersion();

        PatternsMainTable.onCreate(db);
        PatternsDetailTable.onCreate(db);
        ThreadsInPatternsTable.onCreate(db);
        YarnsTable.onCreate(db);
        ThreadsTable.onCreate(db);
        // A newly created database also runs the same script that onUpgrade applies from version 1
        // to 2.
        execFile(db, R.raw.db_upgrade_1_2);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        PatternsMainTable.onUpgrade(db, oldVersion, newVersion);
        PatternsDetailTable.onUpgrade(db, oldVersion, newVersion);
        ThreadsInPatternsTable.onUpgrade(db, oldVersion, newVersion);
        YarnsTable.onUpgrade(db, oldVersion, newVersion);
        ThreadsTable.onUpgrade(db, oldVersion, newVersion);

        // Only the step from 1 to 2 has a script. Other version pairs run just the per-table
        // upgrades.
        if(oldVersion == 1 && newVersion == 2){
            execFile(db, R.raw.db_upgrade_1_2);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("onDowngrade", "");
    }


    public void createDatabase(){
        try {
            copyDataBase();
        } catch (IOException e) {
            // A part copy is removed, so the next start copies again, and the failure is not
            // taken for a working database.
            context.getDatabasePath(DATABASE_NAME).delete();
            throw new IllegalStateException("Copying the bundled database failed", e);
        }
    }

    /**
     * True only if the file at the helper's database path opens read-only.
     */
    private boolean isDatabaseExists(){
        SQLiteDatabase checkerDB = null;

        try{
            String myPath = context.getDatabasePath(DATABASE_NAME).getPath();
            checkerDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
        }catch(SQLiteException e){
            //db does not exists
        }

        if(checkerDB != null){
            checkerDB.close();
        }

        return checkerDB != null ? true : false;
    }

    /**
     * Copies the asset in 1024-byte chunks and overwrites any file already at that path.
     */
    private void copyDataBase() throws IOException{

        File file = context.getDatabasePath(DATABASE_NAME);
        file.getParentFile().mkdirs();
        file.createNewFile();

        //Open the bundled db in assets as the input stream
        InputStream ios = context.getAssets().open(INIT_DATABASE_NAME);

        //Open the empty db as the output stream
        OutputStream os = new FileOutputStream(file);

        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        while ((length = ios.read(buffer))>0){
            os.write(buffer, 0, length);
        }

        //Close the streams
        os.flush();
        os.close();
        ios.close();
    }

    /**
     * Executes one line at a time, so every SQL statement must fit on a single line. Lines that
     * fail are skipped silently, and reading stops at the end of the file.
     */
    public void execFile(SQLiteDatabase db, int idRawFile){
        try
        {
            InputStream tableStream = context.getResources().openRawResource(idRawFile);

            BufferedReader breader = new BufferedReader(new InputStreamReader(tableStream));
            for (;;)
            {
                String strline;

                strline = breader.readLine();
                if(strline == null)
                    break;

                try
                {
                    db.execSQL(strline);
                }
                catch (SQLiteException e) {

                }
            }

            breader.close();
        }
        catch (IOException e) {
        }
    }
}
