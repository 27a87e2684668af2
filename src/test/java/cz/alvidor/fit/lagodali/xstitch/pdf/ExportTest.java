/*
 * Robolectric tests that drive MainActivity's PDF and PNG export menu items end to end, and check
 * page counting directly. Each end-to-end test opens a stored pattern through openPattern and
 * clicks a menu item. It works through the dialogs, idling the main looper so posted work runs,
 * and then waits with Fixtures.waitFor for the export to finish. It then checks what was written:
 * the PDF page count read back with PDFBox, the PNG files and their pixels, the share intent and
 * the analytics events. The last test builds patterns in memory with pattern() and counts pages
 * through PatternCanvasDrawer and PDFGenerator without any activity.
 */
package cz.alvidor.fit.lagodali.xstitch.pdf;

import android.content.Intent;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import cz.alvidor.fit.lagodali.xstitch.Fixtures;
import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.activities.MainActivity;
import cz.alvidor.fit.lagodali.xstitch.model.EmPattern;
import cz.alvidor.fit.lagodali.xstitch.model.EmThread;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExportTest
{
    /**
     * A stored 60 x 70 pattern opened in embroidery mode, once its view is built.
     */
    private static MainActivity openPattern(String name) throws Exception
    {
        // Every test that uses this helper gets the same 60 x 70 size, which the page counts
        // asserted below rely on.
        Fixtures.savePattern(name, 60, 70);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.startEmbroidery(name);
        // Polls until rootCanvasLayout exists and has at least one child, so the returned activity
        // already shows the pattern.
        Fixtures.waitFor(() ->
        {
            ViewGroup canvas = activity.findViewById(R.id.rootCanvasLayout);
            return canvas != null && canvas.getChildCount() > 0;
        });
        return activity;
    }

    private static int pdfPages(File file) throws Exception
    {
        // A file that is not a readable PDF makes loadPDF throw and fails the test;
        // try-with-resources closes the document once its pages are counted.
        try (PDDocument document = Loader.loadPDF(file))
        {
            return document.getNumberOfPages();
        }
    }

    /** No storage permission is granted: the PDF goes to the app's own folder. */
    @Test
    public void exportToPdfWritesAllPagesAndSharesThroughFileProvider() throws Exception
    {
        MainActivity activity = openPattern("Rose");
        FirebaseAnalytics analytics = Fixtures.mockAnalytics();

        // Idling the looper after the click runs the posted work, so the settings dialog is the
        // latest dialog when it is fetched.
        shadowOf(activity).clickMenuItem(R.id.action_export_to_pdf);
        ShadowLooper.idleMainLooper();
        MaterialDialog settings = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((AppCompatSpinner) settings.getCustomView().findViewById(R.id.size_spinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        ((SwitchCompat) settings.getCustomView().findViewById(R.id.color_switch)).performClick();
        // The positive button starts generating the PDF; the share dialog appears only after the
        // file is written.
        settings.getActionButton(DialogAction.POSITIVE).performClick();

        String shareTitle = activity.getString(R.string.shareDialog_title);
        // The share dialog is recognised by its title, since other dialogs such as progress may be
        // the latest one while the export runs.
        Fixtures.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && shareTitle.equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()));
        // Without the storage permission the PDF goes to pdf/<name>.pdf under the app's external
        // files folder; 60 x 70 stitches on 40 x 50 pages need 2 columns by 2 rows of pages, 3 + 4
        // = 7.
        File pdf = new File(activity.getExternalFilesDir(null), "pdf/Rose.pdf");
        // title, colour list, map and 2 x 2 pattern pages of 40 x 50
        assertEquals(7, pdfPages(pdf));

        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The share dialog's positive button starts a chooser, and the actual ACTION_SEND intent
        // is carried inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is offered as a content URI under the provider authority, with the pdf folder
        // as its path.
        assertEquals("content://cz.alvidor.fit.lagodali.xstitch.provider/pdf/Rose.pdf", uri.toString());
        // verify defaults to exactly one call, so each of the four steps must be logged once under
        // the "PDF" event with a matching "action" extra.
        for (String step : new String[]{"Generate start", "Ready", "Save start", "Share"})
        {
            verify(analytics).logEvent(eq("PDF"), argThat(bundle -> step.equals(bundle.getString("action"))));
        }
    }

    @Test
    public void exportToPngWritesTheCountedPagesIntoTheFolder() throws Exception
    {
        MainActivity activity = openPattern("Tulip");

        shadowOf(activity).clickMenuItem(R.id.action_export_to_png);
        ShadowLooper.idleMainLooper();
        AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
        String folder = ((TextView) confirmation.findViewById(R.id.folder)).getText().toString();
        // The confirmation dialog shows the folder and the page count before anything is written;
        // 60 x 70 on 50 x 70 pages gives 2 x 1 pattern pages, 3 + 2 = 5.
        int pages = Integer.parseInt(((TextView) confirmation.findViewById(R.id.pagesCount)).getText().toString());
        // PNG pages go to xStitching/<pattern name> in external storage, not to the app's own
        // folder.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "xStitching/Tulip").getAbsolutePath(), folder);
        // title, colour list, map and 2 x 1 pattern pages of 50 x 70
        assertEquals(5, pages);

        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pages are named with a two-digit number starting at 01, one file per counted page.
        String[] expected = {"01.png", "02.png", "03.png", "04.png", "05.png"};
        // The export is done when the latest dialog, the progress dialog, is no longer showing.
        Fixtures.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        String[] written = new File(folder).list();
        // File.list gives no order, so the names are sorted before they are compared.
        Arrays.sort(written);
        assertArrayEquals(expected, written);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding at 1/8 of the width and height keeps memory low; the check only needs some
        // pixel that is not pure white.
        options.inSampleSize = 8;
        for (String name : written)
        {
            Bitmap page;
            try (FileInputStream in = new FileInputStream(new File(folder, name)))
            {
                page = BitmapFactory.decodeStream(in, null, options);
            }
            int[] pixels = new int[page.getWidth() * page.getHeight()];
            page.getPixels(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
            // Passing the file name as the message names the blank page if the check fails.
            assertTrue(name, Arrays.stream(pixels).anyMatch(p -> p != Color.WHITE));
        }
    }

    @Test
    public void failedWritesAreNotReportedAsExported() throws Exception
    {
        // Exports run at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With AsyncTasks run inline, the export work happens during the click itself rather than
        // on a background thread.
        MainActivity activity = openPattern("Iris");

        // A folder stands where the PDF file is to be written: no share dialog, no dialog left open
        assertTrue(new File(activity.getExternalFilesDir(null), "pdf/Iris.pdf").mkdirs());
        shadowOf(activity).clickMenuItem(R.id.action_export_to_pdf);
        ShadowLooper.idleMainLooper();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Success would leave the share dialog open, so waiting for no dialog to be showing
        // confirms that none was opened.
        Fixtures.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        // The latest dialog is still the "saving" one, so no share dialog was created after the
        // failed write.
        assertEquals(activity.getString(R.string.saving), ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());

        // A file stands where the PNG folder is to be made: the folder is named, but no page counts
        File blocked = new File(Environment.getExternalStorageDirectory(), "xStitching");
        // A plain file named xStitching makes it impossible to create the pattern folder inside
        // it.
        assertTrue(blocked.createNewFile());
        // Ends a search for a free folder name that would otherwise never end.
        new Timer(true).schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // The timer is a daemon, so it cannot keep the JVM alive, and after 10 000 ms it
                // deletes the blocking file.
                blocked.delete();
            }
        }, 10000);
        shadowOf(activity).clickMenuItem(R.id.action_export_to_png);
        ShadowLooper.idleMainLooper();
        AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation still names the intended folder under the blocking file, even though
        // that folder cannot be created.
        assertEquals(new File(blocked, "Iris").getAbsolutePath(), ((TextView) confirmation.findViewById(R.id.folder)).getText().toString());
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After the failed folder creation the progress stays at 0 and no toast has been shown, so
        // nothing is reported as exported.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(0, progress.getProgress());
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * An in-memory pattern of the given size with the given number of threads, each of its own
     * colour; column x is stitched in thread x modulo the thread count.
     */
    private static EmPattern pattern(int width, int height, int threadCount)
    {
        EmPattern pattern = new EmPattern(width, height);
        pattern.setName("Many");
        List<EmThread> threads = new ArrayList<>();
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < threadCount; i++)
        {
            // The colour is opaque black plus i * 0x030201; for i = 70 that is 0xFFD28C46. Each
            // channel stays below 256 up to i = 85, so those threads get distinct colours.
            threads.add(new EmThread("DMC", String.valueOf(i), "Thread " + i, 0xFF000000 | (i * 0x030201)));
        }
        for (int x = 0; x < width; x++)
        {
            for (int y = 0; y < height; y++)
            {
                // Each column has a single thread, so every thread is used once the width is at
                // least the thread count.
                image.setPixel(x, y, threads.get(x % threadCount).getColor());
            }
        }
        pattern.setThreads(threads);
        pattern.setImage(image);
        return pattern;
    }

    private static int totalPages(int width, int height, int configuration, int threadCount)
    {
        // Every count uses a 576 x 792 page, and the configuration argument is an index into
        // PatternCanvasConfiguration.configurations.
        return new PatternCanvasDrawer(RuntimeEnvironment.getApplication(), pattern(width, height, threadCount),
                576, 792, PatternCanvasConfiguration.configurations.get(configuration)).calculateTotalPages();
    }

    @Test
    public void pageCountsGrowByPatternPagesAndColourListsOfSeventy() throws Exception
    {
        // 3 fixed pages plus the pattern pages: an exact fit takes one, one more stitch a new one
        assertEquals(4, totalPages(50, 70, 0, 4));
        // One stitch past 50 x 70 in each direction takes 2 x 2 pattern pages instead of 1: 3 + 4
        // = 7.
        assertEquals(7, totalPages(51, 71, 0, 4));
        assertEquals(7, totalPages(60, 70, 2, 70));
        // The 71st thread adds a second colour list page, raising 7 to 8.
        assertEquals(8, totalPages(60, 70, 2, 71));

        // 71 threads: title, 2 colour list pages, map and 3 pattern pages of 30 columns
        PDFGenerator generator = new PDFGenerator(RuntimeEnvironment.getApplication(), pattern(71, 1, 71));
        generator.setConfiguration(PatternCanvasConfiguration.configurations.get(2));
        // doInBackground is called directly on the test thread instead of through execute, and the
        // File it returns is the written PDF.
        File pdf = generator.doInBackground();
        assertNotNull(pdf);
        assertEquals(7, pdfPages(pdf));
    }
}
