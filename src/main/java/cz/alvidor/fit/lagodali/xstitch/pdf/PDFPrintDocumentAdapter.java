package cz.alvidor.fit.lagodali.xstitch.pdf;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;

import cz.alvidor.fit.lagodali.xstitch.model.EmPattern;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Generates a PDF file with blueprints of the embroidery that was created by user.
 * It is being used by default system's printing manager.
 */

@TargetApi(Build.VERSION_CODES.KITKAT)
public class PDFPrintDocumentAdapter extends PrintDocumentAdapter {

    public PdfDocument pdfDocument;
    private PrintAttributes printAttributes;
    public int totalPages;
    private int pageHeight;
    private int pageWidth;
    private EmPattern pattern;
    private Context context;

    private PatternCanvasDrawer patternCanvasDrawer;

    public PDFPrintDocumentAdapter(Context context, EmPattern pattern) {
        this.context = context;
        this.pattern = pattern;
    }


    /**
     * Called again whenever print settings change. Each call closes the previous document, starts
     * a fresh one and recomputes page size and count from the new media size, with the same inch
     * truncation as PDFGenerator. For A4 that gives 576 by 792 points.
     */
    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback layoutResultCallback, Bundle bundle) {

        if (pdfDocument != null) {
            pdfDocument.close();
        }
        printAttributes = newAttributes;
        pdfDocument = new PrintedPdfDocument(context, newAttributes);

        pageHeight =
                newAttributes.getMediaSize().getHeightMils() / 1000 * 72;
        pageWidth =
                newAttributes.getMediaSize().getWidthMils() / 1000 * 72;

        Log.i("PDF", "height " + pageHeight);
        Log.i("PDF", "width " + pageWidth);

        if (cancellationSignal.isCanceled()) {
            layoutResultCallback.onLayoutCancelled();
            return;
        }

        // Always uses the first preset, 50 by 70 squares.
        patternCanvasDrawer = new PatternCanvasDrawer(context, pattern, pageWidth, pageHeight, PatternCanvasConfiguration.configurations.get(0));

        totalPages = patternCanvasDrawer.calculateTotalPages();

        if (totalPages > 0) {
            PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder(patternCanvasDrawer.getPattern().getName() + ".pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(totalPages);

            PrintDocumentInfo info = builder.build();
            // Content is always reported as changed, so the framework asks for a new write after
            // every layout.
            layoutResultCallback.onLayoutFinished(info, true);
        } else {
            // A document with zero pages cannot be printed, so layout fails instead.
            layoutResultCallback.onLayoutFailed("Page count is zero.");
        }
    }

    /**
     * Draws only the requested pages, but each page keeps its full-document index so drawPage
     * picks the right section. After any write or cancel the document is null, so a later write
     * starts a new one with the last layout's attributes.
     */
    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor parcelFileDescriptor, CancellationSignal cancellationSignal, WriteResultCallback writeResultCallback) {
        if (pdfDocument == null) {
            pdfDocument = new PrintedPdfDocument(context, printAttributes);
        }
        for (int i = 0; i < totalPages; i++) {
            if (pageInRange(pageRanges, i)) {
                PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.Builder(pageWidth,
                        pageHeight, i).create();

                PdfDocument.Page page =
                        pdfDocument.startPage(newPage);

                // check for cancellation
                if (cancellationSignal.isCanceled()) {
                    // Cancelling drops the whole document, including the page just started.
                    writeResultCallback.onWriteCancelled();
                    pdfDocument.close();
                    pdfDocument = null;
                    return;
                }

                // draw page
                drawPage(page, i);
                // Rendering is complete, so page can be finalized.
                pdfDocument.finishPage(page);
            }
        }

        // Write PDF document to file
        try {
            pdfDocument.writeTo(new FileOutputStream(
                    parcelFileDescriptor.getFileDescriptor()));
        } catch (IOException e) {
            writeResultCallback.onWriteFailed(e.toString());
            return;
        } finally {
            pdfDocument.close();
            pdfDocument = null;
        }
        writeResultCallback.onWriteFinished(pageRanges);
    }

    /**
     * Range ends are inclusive. PageRange.ALL_PAGES spans 0 to Integer.MAX_VALUE, so it matches
     * every page.
     */
    private boolean pageInRange(PageRange[] pageRanges, int page) {
        for (int i = 0; i < pageRanges.length; i++) {
            if ((page >= pageRanges[i].getStart()) &&
                    (page <= pageRanges[i].getEnd()))
                return true;
        }
        return false;
    }

    /**
     * Uses the same section order as PDFGenerator. Index 0 is the title page, then color lists,
     * map and pattern pages, with color list and pattern pages numbered from 1.
     */
    private void drawPage(PdfDocument.Page page, int pageNumber) {
        Canvas canvas = page.getCanvas();
        if (pageNumber == 0) {
            patternCanvasDrawer.drawTitlePage(canvas);
        } else if (pageNumber < patternCanvasDrawer.calculateTitlePages() + patternCanvasDrawer.calculateColorListPages()) {
            patternCanvasDrawer.drawColorListPage(canvas, pageNumber - patternCanvasDrawer.calculateTitlePages() + 1);
        } else if (pageNumber < patternCanvasDrawer.calculateTitlePages() + patternCanvasDrawer.calculateColorListPages() + patternCanvasDrawer.calculateMapPages()) {
            patternCanvasDrawer.drawMapPage(canvas);
        } else {
            patternCanvasDrawer.drawPatternPage(canvas, pageNumber - patternCanvasDrawer.calculateColorListPages() - patternCanvasDrawer.calculateTitlePages() - patternCanvasDrawer.calculateMapPages() + 1);
        }
    }
}
