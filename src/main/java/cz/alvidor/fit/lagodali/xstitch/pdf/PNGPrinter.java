/*
 * Renders every page of a pattern to numbered PNG files in a new folder under external storage. It
 * uses the first preset configuration and a 576 by 792 page, the same size PDFGenerator derives
 * for A4. The constructor fixes the page count and creates the target folder. print starts one
 * background PrintTask, which draws each page onto a large bitmap, saves it and reports the
 * 1-based page number through the Callback. clear deletes the folder when no task has started;
 * otherwise it cancels the task, which then removes the folder itself.
 */
package cz.alvidor.fit.lagodali.xstitch.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;

import cz.alvidor.fit.lagodali.xstitch.model.EmPattern;

import java.io.File;
import java.io.FileOutputStream;

public class PNGPrinter {

    /**
     * Page size in points that the drawer lays out; the canvas scale in PrintTask maps it onto the
     * output pixels.
     */
    private static final int PAGE_WIDTH = 576;
    private static final int PAGE_HEIGHT = 792;

    private static final String BASIC_PATH = "xStitching";

    private File folderPath;

    private Callback callback;
    /**
     * Null until print is called; a second print call while it is set does nothing.
     */
    private PrintTask task;

    private PatternCanvasDrawer patternCanvasDrawer;
    private int totalPages;

    public PNGPrinter(Context context, EmPattern pattern) {
        this.patternCanvasDrawer = new PatternCanvasDrawer(context, pattern, PAGE_WIDTH, PAGE_HEIGHT, PatternCanvasConfiguration.configurations.get(0));
        this.totalPages = patternCanvasDrawer.calculateTotalPages();

        File sdCard = Environment.getExternalStorageDirectory();
        // The base folder is the pattern name directly under "xStitching" at the external storage
        // root.
        this.folderPath = new File(sdCard.getAbsolutePath() + "/" + BASIC_PATH + "/" + pattern.getName());
        // Tries "name", then "name (1)", "name (2)" and so on until one does not exist, and
        // creates that folder. Where storage refuses it, the pages fail to write instead.
        int increment = 1;
        // pick a folder name that does not exist yet
        while (folderPath.exists()) {
            this.folderPath = new File(sdCard.getAbsolutePath() + "/" + BASIC_PATH + "/" + pattern.getName() + " (" + (increment++) + ")");
        }
        folderPath.mkdirs();
    }

    public void print() {
        if (task == null) {
            task = new PrintTask();
            task.execute();
        }
    }

    public int getTotalPages() {
        return totalPages;
    }

    public File getFolderPath() {
        return folderPath;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void clear() {
        if (task == null) {
            deleteRecursively(folderPath);
        } else {
            // cancel(false) does not interrupt the thread: the loop notices isCancelled after the
            // page it is drawing and deletes the folder itself. Clearing the field lets a later
            // print start a new task.
            task.cancel(false);
            task = null;
        }
    }

    private void deleteRecursively(File folder) {
        // Directories are emptied depth-first before their own delete, since File.delete fails on
        // a non-empty directory.
        if (folder.isDirectory()) {
            File[] children = folder.listFiles();
            if (children != null) {
                for (File child : children)
                    deleteRecursively(child);
            }
        }

        folder.delete();
    }

    public interface Callback {
        void updateProgress(int pageNumber);
    }

    class PrintTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            for (int i = 0; i < totalPages; i++) {
                // Each page gets a fresh 2550 by 3300 ARGB_8888 bitmap, 2550 * 3300 * 4 =
                // 33,660,000 bytes.
                Bitmap bitmap = Bitmap.createBitmap(2550, 3300, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // 2550 / 576 = 4.427083333 and 3300 / 792 = 4.166666667, so the 576 by 792 page
                // fills the whole bitmap, stretched slightly more across than down.
                canvas.scale(4.427083333f, 4.166666667f);
                canvas.drawColor(Color.WHITE);

                // Same section order as PDFGenerator: the title at index 0, then colour-list, map
                // and pattern pages.
                if (i == 0) {
                    patternCanvasDrawer.drawTitlePage(canvas);
                } else if (i < patternCanvasDrawer.calculateTitlePages() + patternCanvasDrawer.calculateColorListPages()) {
                    patternCanvasDrawer.drawColorListPage(canvas, i - patternCanvasDrawer.calculateTitlePages() + 1);
                } else if (i < patternCanvasDrawer.calculateTitlePages() + patternCanvasDrawer.calculateColorListPages() + patternCanvasDrawer.calculateMapPages()) {
                    patternCanvasDrawer.drawMapPage(canvas);
                } else {
                    int pageNumber = i - patternCanvasDrawer.calculateColorListPages() - patternCanvasDrawer.calculateTitlePages() - patternCanvasDrawer.calculateMapPages() + 1;
                    patternCanvasDrawer.drawPatternPage(canvas, pageNumber);
                }

                // Checked after drawing, so a cancel takes effect before this page is saved, and
                // pages already saved go with the folder.
                if (isCancelled()) {
                    deleteRecursively(folderPath);
                    break;
                }

                // Zero-padded from 01.png, so names sort in page order up to 99 pages.
                String fileName = String.format("%02d.png", i + 1);
                File imgFile = new File(folderPath, fileName);
                try {
                    imgFile.createNewFile();
                    FileOutputStream fos = new FileOutputStream(imgFile);
                    boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                    // Only a written page counts as progress.
                    if (written) {
                        publishProgress(i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (callback != null) {
                // publishProgress sends the 0-based index; adding one gives the number of the page
                // just written.
                callback.updateProgress(values[0] + 1);
            }
        }
    }
}
