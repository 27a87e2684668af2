/*
 * Moves patterns and threads between model objects and the app's content provider through a
 * ContentResolver supplied once by init(). A pattern is stored in three places: a main row with
 * size, counts, yarn and thumbnail, a detail row with the full image and completed-stitch data,
 * and one threads-in-patterns row per thread. The pattern name serves as the key in all three. The
 * read methods turn cursors back into EmPattern and EmThread objects, looking up each stored
 * thread again in the thread catalogue. The two update methods run their writes on AsyncTask
 * background threads and return before those writes finish.
 */
package cz.alvidor.fit.lagodali.xstitch.database;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.RemoteException;

import cz.alvidor.fit.lagodali.xstitch.controllers.BitmapController;
import cz.alvidor.fit.lagodali.xstitch.model.EmPattern;
import cz.alvidor.fit.lagodali.xstitch.model.EmThread;

import java.util.ArrayList;
import java.util.List;

public class ContentWrapper {

    /**
     * Created eagerly with the class; init() must run before any method that uses contentResolver.
     */
    private static final ContentWrapper instance = new ContentWrapper();

    private ContentResolver contentResolver;

    private ContentWrapper() {
    }

    public static ContentWrapper getInstance() {
        return instance;
    }

    public void init(ContentResolver contentResolver){
        this.contentResolver= contentResolver;
    }

    /**
     * Three separate inserts, main row, then detail row, then thread rows, all keyed by the
     * pattern name; no batch or transaction ties them together.
     */
    public void addPattern(EmPattern pattern){
        ContentValues mainValues = new ContentValues();
        mainValues.put("_id", pattern.getName());
        mainValues.put("width", pattern.getWidth());
        mainValues.put("height", pattern.getHeight());
        mainValues.put("number_of_complete_stitches", pattern.getNumberOfCompleteStitches());
        mainValues.put("number_of_pattern_threads", pattern.getThreads().size());
        mainValues.put("yarn", pattern.getYarn());
        mainValues.put("thumbnail", BitmapController.getBytes(pattern.getThumbnail()));

        contentResolver.insert(XStitchContentProvider.PATTERNS_MAIN_URI, mainValues);

        ContentValues detailValues = new ContentValues();
        detailValues.put("_id", pattern.getName());
        detailValues.put("image", BitmapController.getBytes(pattern.getImage()));
        detailValues.put("complete_stitches", pattern.getCompleteStitches());

        contentResolver.insert(XStitchContentProvider.PATTERNS_DETAIL_URI, detailValues);

        addPatternThreads(pattern);
    }

    /**
     * Replaces a pattern's thread rows and refreshes its image and thumbnail. The delete and the
     * new inserts run directly, while only the two image updates go through the batch.
     */
    private class UpdatePatternThreadsTask extends AsyncTask<EmPattern, Void, Void> {
        @Override
        protected Void doInBackground(EmPattern... patterns) {
            EmPattern pattern = patterns[0];

            ArrayList<ContentProviderOperation> batchOperations = new ArrayList<>();

            contentResolver.delete(XStitchContentProvider.THREADS_IN_PATTERNS_URI,
                    "pattern_name=?",
                    new String[]{String.valueOf(pattern.getName())});
            // Re-inserts the current thread list with its stitch counts after the old rows are
            // deleted, so the stored threads match the pattern exactly.
            addPatternThreads(pattern);

            ContentValues detailValues = new ContentValues();
            detailValues.put("image", BitmapController.getBytes(pattern.getImage()));
            // withYieldAllowed lets the provider yield its transaction between the batched
            // operations.
            batchOperations.add(ContentProviderOperation.newUpdate(XStitchContentProvider.PATTERNS_DETAIL_URI)
                    .withSelection("_id=?", new String[]{String.valueOf(pattern.getName())})
                    .withValues(detailValues).withYieldAllowed(true).build());

            ContentValues mainValues = new ContentValues();
            mainValues.put("thumbnail", BitmapController.getBytes(pattern.getThumbnail()));
            batchOperations.add(ContentProviderOperation.newUpdate(XStitchContentProvider.PATTERNS_MAIN_URI)
                    .withSelection("_id=?", new String[]{String.valueOf(pattern.getName())})
                    .withValues(mainValues).withYieldAllowed(true).build());

            try{
                contentResolver.applyBatch(XStitchContentProvider.AUTHORITY, batchOperations);
            }
            catch (RemoteException | OperationApplicationException e){
                //Failure
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Writes the completed-stitch total to the main row and the completed-stitch data to the
     * detail row, as one batch off the calling thread.
     */
    private class UpdatePatternCompleteStitchesTask extends AsyncTask<EmPattern, Void, Void>{
        @Override
        protected Void doInBackground(EmPattern... patterns) {
            EmPattern pattern = patterns[0];
            ArrayList<ContentProviderOperation> batchOperations = new ArrayList<>();

            ContentValues mainValues = new ContentValues();
            mainValues.put("number_of_complete_stitches", pattern.getNumberOfCompleteStitches());
            batchOperations.add(ContentProviderOperation.newUpdate(XStitchContentProvider.PATTERNS_MAIN_URI)
                    .withSelection("_id=?", new String[]{String.valueOf(pattern.getName())})
                    .withValues(mainValues).withYieldAllowed(true).build());

            ContentValues detailValues = new ContentValues();
            detailValues.put("complete_stitches", pattern.getCompleteStitches());
            batchOperations.add(ContentProviderOperation.newUpdate(XStitchContentProvider.PATTERNS_DETAIL_URI)
                    .withSelection("_id=?", new String[]{String.valueOf(pattern.getName())})
                    .withValues(detailValues).withYieldAllowed(true).build());

            try{
                contentResolver.applyBatch(XStitchContentProvider.AUTHORITY, batchOperations);
            }
            catch (RemoteException | OperationApplicationException e){
                //Failure
                e.printStackTrace();
            }
            return null;
        }
    }



    /**
     * One insert per thread in list order. Names are stored in lowercase because
     * getPatternThreadsFromCursor looks threads up by lowercased name.
     */
    private void addPatternThreads(EmPattern pattern){
        for(EmThread et : pattern.getThreads()){
            ContentValues threadValues = new ContentValues();
            threadValues.put("pattern_name", pattern.getName());
            threadValues.put("thread_yarn", et.getYarn());
            threadValues.put("tread_id", et.getId());
            threadValues.put("thread_name", et.getName().toLowerCase());
            threadValues.put("number_of_stitches", et.getNumOfStitchesInPattern());

            contentResolver.insert(XStitchContentProvider.THREADS_IN_PATTERNS_URI, threadValues);
        }
    }

    /**
     * Deletes only the main row by pattern name.
     */
    public void deletePattern(EmPattern pattern){
        contentResolver.delete(XStitchContentProvider.PATTERNS_MAIN_URI,
                "_id=?",
                new String[]{pattern.getName()});
    }

    /**
     * Reads the main row at the cursor's current position and doesn't move the cursor; the image
     * and completed-stitch data are left unset.
     */
    public EmPattern getPatternMainFromCursor(Cursor cursor){
        int width = cursor.getInt(cursor.getColumnIndex("width"));
        int height = cursor.getInt(cursor.getColumnIndex("height"));

        EmPattern pattern = new EmPattern(width, height);
        pattern.setName(cursor.getString(cursor.getColumnIndex("_id")));
        pattern.setNumberOfCompleteStitches(cursor.getInt(cursor.getColumnIndex("number_of_complete_stitches")));
        pattern.setYarn(cursor.getString(cursor.getColumnIndex("yarn")));
        pattern.setThumbnail(BitmapController.getImage(cursor.getBlob(cursor.getColumnIndex("thumbnail"))));

        // Placeholder entries so the list size reflects the stored thread count
        int numOfThreads = cursor.getInt(cursor.getColumnIndex("number_of_pattern_threads"));
        ArrayList<EmThread> list = new ArrayList<>();
        list.ensureCapacity(numOfThreads);
        while(list.size() < numOfThreads)
            list.add(null);
        pattern.setThreads(list);

        return pattern;
    }

    /**
     * The cursor must carry both the main and the detail columns, because the main fields are read
     * first through getPatternMainFromCursor.
     */
    public EmPattern getPatternFullFromCursor(Cursor cursor){
        EmPattern pattern = getPatternMainFromCursor(cursor);

        pattern.setImage(BitmapController.getImage(cursor.getBlob(cursor.getColumnIndex("image"))));
        pattern.setCompleteStitches(cursor.getBlob(cursor.getColumnIndex("complete_stitches")));

        return pattern;
    }

    /**
     * Walks every row from the first; an empty cursor gives an empty list. Each row runs its own
     * getThread query, so every stored thread is expected to exist in the thread catalogue, with
     * its stitch count taken from this cursor.
     */
    public List<EmThread> getPatternThreadsFromCursor(Cursor cursor){
        List<EmThread> threads = new ArrayList<>();

        if(cursor.moveToFirst()){
            do{
                EmThread thread = getThread(cursor.getString(cursor.getColumnIndex("thread_yarn")),
                        cursor.getString(cursor.getColumnIndex("tread_id")),
                        cursor.getString(cursor.getColumnIndex("thread_name")).toLowerCase());

                thread.setNumOfStitchesInPattern(cursor.getInt(cursor.getColumnIndex("number_of_stitches")));
                threads.add(thread);
            }while (cursor.moveToNext());
        }


        return threads;
    }



    /**
     * Returns true when a main row with that name exists; a null cursor counts as not found.
     */
    public boolean checkIfExists(String patternName){
        boolean wasFound = false;

        Cursor cursor = contentResolver.query(XStitchContentProvider.PATTERNS_MAIN_URI,
                null,
                "_id=?",
                new String[]{patternName},
                null);

        if(cursor != null) {
            wasFound = cursor.moveToFirst();
            cursor.close();
        }

        return wasFound;
    }

    /**
     * Returns the first catalogue thread that matches yarn, id and name, or null when none does.
     */
    public EmThread getThread(String yarn, String id, String name){
        EmThread emThread = null;

        Cursor cursor = contentResolver.query(
                XStitchContentProvider.THREADS_URI,
                null,
                "yarn=? AND id=? AND name=?",
                new String[]{yarn, id, name},
                null);

        if(cursor != null) {
            if (cursor.moveToFirst())
                emThread = getThreadFromCursor(cursor);
            cursor.close();
        }

        return emThread;
    }

    /**
     * Returns an empty list when the query gives no cursor or no rows.
     */
    public List<EmThread> getAllThreads(String yarn){
        List<EmThread> emThreads = new ArrayList<>();

        Cursor cursor = contentResolver.query(
                XStitchContentProvider.THREADS_URI,
                null,
                "yarn=?",
                new String[]{yarn},
                null);

        if(cursor != null) {
            if (cursor.moveToFirst())
                emThreads = getAllThreadsFromCursor(cursor);
            cursor.close();
        }

        return emThreads;
    }

    /**
     * Expects the cursor to already sit on a row, since the do-while reads before it moves;
     * getAllThreads calls moveToFirst for this.
     */
    public List<EmThread> getAllThreadsFromCursor(Cursor cursor){
        List<EmThread> emThreads = new ArrayList<>();

        do {
            emThreads.add(getThreadFromCursor(cursor));
        } while(cursor.moveToNext());

        return emThreads;
    }

    public EmThread getThreadFromCursor(Cursor cursor){
        EmThread emThread = new EmThread();

        emThread.setYarn(cursor.getString(cursor.getColumnIndex("yarn")));
        emThread.setId(cursor.getString(cursor.getColumnIndex("id")));

        String name = cursor.getString(cursor.getColumnIndex("name"));

        // Only the first letter is capitalized, for example "blue" becomes "Blue"; the empty check
        // keeps substring in range.
        if (!name.isEmpty())
            name = name.substring(0, 1).toUpperCase() + name.substring(1);

        emThread.setName(name);
        emThread.setColor(cursor.getInt(cursor.getColumnIndex("color")) - 16777216);

        return emThread;
    }

    /**
     * Gives only main-row data; each pattern's thread list holds null placeholders.
     */
    public List<EmPattern> getAllPatternsMainFromCursor(Cursor cursor){
        List<EmPattern> patterns = new ArrayList<>();

        if (cursor.moveToFirst()){
            do{
                patterns.add(getPatternMainFromCursor(cursor));
            }while (cursor.moveToNext());
        }

        return patterns;
    }


    /**
     * Fire-and-forget: the write happens on a background thread, and failures are only printed
     * there.
     */
    public void updatePatternCompleteStitches(EmPattern pattern){
        UpdatePatternCompleteStitchesTask ucst = new UpdatePatternCompleteStitchesTask();
        ucst.execute(pattern);
    }

    /**
     * Runs UpdatePatternThreadsTask in the background, so a read made right after this call may
     * still see the old threads.
     */
    public void updatePatternThreads(EmPattern pattern){
        UpdatePatternThreadsTask utt = new UpdatePatternThreadsTask();
        utt.execute(pattern);
    }

}
