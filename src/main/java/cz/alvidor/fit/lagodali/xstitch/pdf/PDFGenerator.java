/*
 * Renders a pattern into an A4 PDF on a background thread and saves it in a "pdf" folder under the
 * app's external files directory, named after the pattern. A PatternCanvasDrawer built from the
 * pattern and the configuration does all the drawing. doInBackground asks it for the page count
 * and each page's section, then writes the document. Start, progress and the resulting file go to
 * the optional Callback through the AsyncTask hooks on the main thread. The file is null on
 * cancel, on missing storage or on a write failure. Call setCallback and setConfiguration before
 * execute.
 */
package cz.alvidor.fit.lagodali.xstitch.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;

import androidx.annotation.RequiresApi;

import cz.alvidor.fit.lagodali.xstitch.model.EmPattern;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Generates a PDF file with blueprints of the embroidery that was created by user.
 */

public class PDFGenerator extends AsyncTask<Void, Integer, File> {

    private static final String PDF_FOLDER = "pdf";

    private Context mContext;
    private EmPattern mPattern;
    private Callback mCallback;
    private PatternCanvasConfiguration mConfiguration;

    public PDFGenerator(Context context, EmPattern pattern) {
        // Keeps the application context rather than the caller's own context.
        this.mContext = context.getApplicationContext();
        this.mPattern = pattern;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setConfiguration(PatternCanvasConfiguration configuration) {
        // Passed to the drawer unchanged in doInBackground; it stays null unless set first.
        this.mConfiguration = configuration;
    }

    public PatternCanvasConfiguration getConfiguration() {
        return mConfiguration;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mCallback != null)
            mCallback.onPreExecute();
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        if (mCallback != null)
            mCallback.onPostExecute(result);
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (mCallback != null)
            mCallback.onProgressUpdate(values[0]);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected File doInBackground(Void... voids) {
        PdfDocument document;

        PrintAttributes attributes = new PrintAttributes.Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();

        document = new PrintedPdfDocument(mContext, attributes);
        // Integer division truncates mils to whole inches before scaling to 72 points per inch:
        // A4's 11690 by 8270 mils give 11 * 72 = 792 and 8 * 72 = 576 points.
        int pageHeight = attributes.getMediaSize().getHeightMils() / 1000 * 72;
        int pageWidth = attributes.getMediaSize().getWidthMils() / 1000 * 72;

        // initialize drawer
        PatternCanvasDrawer drawer = new PatternCanvasDrawer(mContext, mPattern, pageWidth, pageHeight, mConfiguration);


        int totalPages = drawer.calculateTotalPages();
        for (int i = 0; i < totalPages; i++) {

            // check if async task has been canceled
            if (isCancelled()) {
                document.close();
                return null;
            }

            PdfDocument.PageInfo pdfPageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, i).create();
            // start a page
            PdfDocument.Page page = document.startPage(pdfPageInfo);
            Canvas canvas = page.getCanvas();

            // Sections follow in fixed order. With 1 title, 2 colour-list and 1 map page, index 0
            // is the title and 1 and 2 are colour-list pages 1 and 2. Index 3 is the map, and
            // index 4 becomes pattern page 4 - 2 - 1 - 1 + 1 = 1.
            if (i == 0) {
                drawer.drawTitlePage(canvas);
            } else if (i < drawer.calculateTitlePages() + drawer.calculateColorListPages()) {
                drawer.drawColorListPage(canvas, i - drawer.calculateTitlePages() + 1);
            } else if (i < drawer.calculateTitlePages() + drawer.calculateColorListPages() + drawer.calculateMapPages()) {

                drawer.drawMapPage(canvas);
            } else {
                int pageNumber = i - drawer.calculateColorListPages() - drawer.calculateTitlePages() - drawer.calculateMapPages() + 1;
                drawer.drawPatternPage(canvas, pageNumber);
            }

            document.finishPage(page);

            // Percentage of pages finished before this one: with 4 pages it reports 0, 25, 50 and
            // 75, and the 100 after the loop marks completion.
            publishProgress((int) Math.ceil(((float) i / (float) totalPages * 100)));

        }
        publishProgress(100);

        File pdfFolder;
        File file;
        // Null when shared storage is unavailable; the document is then closed and no file is
        // produced.
        File path = mContext.getExternalFilesDir(null);
        if (path != null) {
            pdfFolder = new File(path, PDF_FOLDER);
            pdfFolder.mkdirs();
        } else {
            document.close();
            return null;
        }

        // A pattern with the same name overwrites the earlier PDF, since FileOutputStream
        // truncates an existing file.
        file = new File(pdfFolder, mPattern.getName() + ".pdf");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            document.writeTo(fos);
        } catch (IOException e) {
            e.printStackTrace();
            // A file that failed to write is no result.
            file = null;
        }
        document.close();

        // check if async task has been canceled
        if (isCancelled()) {
            return null;
        }

        return file;
    }

    public interface Callback {
        void onPreExecute();

        void onPostExecute(File pdfFile);

        void onProgressUpdate(int progress);
    }

}
