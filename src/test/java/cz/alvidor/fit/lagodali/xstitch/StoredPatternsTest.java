/*
 * Robolectric tests of the stored thread catalogue and saved patterns. The first test walks the
 * four yarn tabs of the thread gallery and checks their rows. The second saves two patterns with
 * Fixtures, checks the Open pattern list, deletes the first pattern from its row and opens the
 * second. The third stitches one cell and recolours another, waits for the background writes, and
 * reopens the pattern in a new activity with a fresh provider. rows reads the database file
 * directly, and idle advances the main looper by 100 ms.
 */
package cz.alvidor.fit.lagodali.xstitch;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cz.alvidor.fit.lagodali.xstitch.activities.MainActivity;
import cz.alvidor.fit.lagodali.xstitch.adapters.ViewPagerAdapter;
import cz.alvidor.fit.lagodali.xstitch.database.DBOpenHelper;
import cz.alvidor.fit.lagodali.xstitch.database.XStitchContentProvider;
import cz.alvidor.fit.lagodali.xstitch.fragments.dialogs.ChangeCrossDialogFragment;
import cz.alvidor.fit.lagodali.xstitch.fragments.nav_drawer_fragments.EmbroideryPatternFragment;
import cz.alvidor.fit.lagodali.xstitch.fragments.nav_drawer_fragments.OpenPatternFragment;
import cz.alvidor.fit.lagodali.xstitch.fragments.nav_drawer_fragments.ThreadGalleryFragment;
import cz.alvidor.fit.lagodali.xstitch.model.EmPattern;
import cz.alvidor.fit.lagodali.xstitch.model.EmThread;
import cz.alvidor.fit.lagodali.xstitch.views.PatternView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The thread catalogue and the stored patterns: Thread gallery, Open pattern, and embroidery
 * changes kept across a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredPatternsTest
{
    @Test
    public void threadGalleryListsEachYarnsThreads()
    {
        AppCompatActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment gallery = openFromDrawer(activity, R.id.nav_thread_gallery);

        assertTrue(gallery instanceof ThreadGalleryFragment);
        TabLayout tabs = gallery.getView().findViewById(R.id.tabs);
        ViewPager pager = gallery.getView().findViewById(R.id.viewpager);
        // The order and titles the gallery tabs must show.
        String[] yarns = {"DMC", "Anchor", "Sullivans", "J&P Coats"};
        assertEquals(yarns.length, tabs.getTabCount());
        for (int i = 0; i < yarns.length; i++)
        {
            tabs.getTabAt(i).select();
            idle();
            assertEquals(yarns[i], tabs.getTabAt(i).getText().toString());
            // Takes the fragment of the current page from the adapter to reach its list.
            Fragment page = ((ViewPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
            ListView list = page.getView().findViewById(R.id.list);
            // Each yarn must list more than ten threads. The yarn name is the failure message.
            assertTrue(yarns[i], list.getAdapter().getCount() > 10);
            for (int j = 0; j < list.getAdapter().getCount(); j++)
            {
                EmThread thread = (EmThread) list.getAdapter().getItem(j);
                assertEquals(yarns[i], thread.getYarn());
                // Every thread colour must be fully opaque. The thread id is the failure message.
                assertEquals(thread.getId(), 255, Color.alpha(thread.getColor()));
            }
            View row = list.getChildAt(0);
            EmThread first = (EmThread) list.getAdapter().getItem(0);
            assertEquals(first.getColor(), ((ColorDrawable) row.findViewById(R.id.color).getBackground()).getColor());
            // The first row's first line is the yarn and the id joined by one space, and its
            // colour swatch matches the thread colour.
            assertEquals(yarns[i] + " " + first.getId(), ((TextView) row.findViewById(R.id.threadLine1)).getText().toString());
            String name = ((TextView) row.findViewById(R.id.threadLine2)).getText().toString();
            assertTrue(name, Character.isUpperCase(name.charAt(0)));
        }
    }

    @Test
    public void openPatternListsSavedPatternsDeletesAndOpens() throws Exception
    {
        AppCompatActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Saved after the activity starts but before the list opens, so the list must load them.
        EmPattern first = Fixtures.savePattern("First", 20, 14);
        EmPattern second = Fixtures.savePattern("Second", 16, 16);
        Fragment open = openFromDrawer(activity, R.id.nav_open_pattern);
        assertTrue(open instanceof OpenPatternFragment);
        ListView list = open.getView().findViewById(R.id.list);
        // The list is filled by a background load, so the test waits until both rows exist.
        Fixtures.waitFor(() -> list.getChildCount() == 2);

        EmPattern[] saved = {first, second};
        for (int i = 0; i < saved.length; i++)
        {
            View row = list.getChildAt(i);
            // Rows are numbered from 1 in save order, and the second line shows "width x height".
            assertEquals((i + 1) + ". " + saved[i].getName(), text(row, R.id.patternLine1));
            assertEquals(saved[i].getWidth() + " x " + saved[i].getHeight(), text(row, R.id.patternLine2));
            // Both fixture patterns are expected to use DMC, and the third line shows how many
            // threads each has.
            assertEquals("DMC, " + saved[i].getThreads().size() + " threads", text(row, R.id.patternLine3));
            BitmapDrawable thumbnail = (BitmapDrawable) ((ImageView) row.findViewById(R.id.thumbnail)).getDrawable();
            assertEquals(saved[i].getThumbnail().getWidth(), thumbnail.getBitmap().getWidth());
            assertEquals(saved[i].getThumbnail().getHeight(), thumbnail.getBitmap().getHeight());
        }

        View firstRow = list.getChildAt(0);
        ((ViewPager) firstRow.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        firstRow.findViewById(R.id.delete_thread).performClick();
        Fixtures.waitFor(() -> list.getChildCount() == 1);
        assertEquals("1. Second", text(list.getChildAt(0), R.id.patternLine1));
        // Deleting removes the pattern's detail row and all its thread rows from the database,
        // checked through a separate read-only connection.
        assertEquals(0, rows("patterns_detail", "_id=?", "First"));
        assertEquals(0, rows("threads_in_patterns", "pattern_name=?", "First"));
        assertEquals(1, rows("patterns_detail", "_id=?", "Second"));

        ((View) list.getChildAt(0).findViewById(R.id.thumbnail).getParent()).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EmbroideryPatternFragment);
        // The title is set when loading ends, so the test waits for it.
        Fixtures.waitFor(() -> "Second".contentEquals(activity.getTitle()));
    }

    @Test
    public void stitchAndRecolouredCrossSurviveRestart() throws Exception
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        EmPattern saved = Fixtures.savePattern("Stitched", 12, 10);
        controller.get().startEmbroidery(saved.getName());
        EmbroideryPatternFragment fragment = embroidery(controller.get());
        // The corner cell's colour before it is recoloured.
        int oldColor = fragment.getPatternImage().getPixel(0, 0);

        // Marks column 1, row 2 as done. For a pattern 12 wide this is index 2 * 12 + 1 = 25.
        patternView(fragment).applyCross(1, 2);
        fragment.changeCross(0, 0);
        idle();
        ChangeCrossDialogFragment dialog = (ChangeCrossDialogFragment) fragment.getParentFragmentManager()
                .findFragmentByTag("change_cross");
        ListView threads = dialog.getView().findViewById(R.id.add_thread_list);
        // Takes the second offered thread if the first one has the old colour, so the chosen
        // colour always differs.
        int choice = ((EmThread) threads.getAdapter().getItem(0)).getColor() == oldColor ? 1 : 0;
        EmThread newThread = (EmThread) threads.getAdapter().getItem(choice);
        // The count before the change. After the restart it must be one higher, because the
        // recoloured cell moved to this thread.
        int newThreadStitches = newThread.getNumOfStitchesInPattern();
        assertNotEquals(oldColor, newThread.getColor());
        threads.performItemClick(null, choice, choice);
        idle();
        assertEquals(newThread.getColor(), fragment.getPatternImage().getPixel(0, 0));
        // ContentWrapper writes both changes in AsyncTasks on the serial executor; a marker queued
        // behind them runs once they are written.
        CountDownLatch written = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one after another, so the latch counts down only after
        // the earlier writes have run.
        AsyncTask.SERIAL_EXECUTOR.execute(written::countDown);
        assertTrue(written.await(10, TimeUnit.SECONDS));
        // Tears the activity down, so the next one has to load the pattern from storage.
        controller.pause().stop().destroy();

        // A restarted process constructs the provider, and so DBOpenHelper, anew.
        Robolectric.setupContentProvider(XStitchContentProvider.class, XStitchContentProvider.AUTHORITY);
        // The new MainActivity reopens the last pattern in embroidery mode, and embroidery reads
        // its fragment.
        EmbroideryPatternFragment reopened = embroidery(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Row-major index row * width + column for the stitch applied above.
        assertEquals(1, reopened.getCompleteStitches()[2 * 12 + 1]);
        assertEquals(newThread.getColor(), reopened.getPatternImage().getPixel(0, 0));
        assertEquals(newThreadStitches + 1, reopened.getThreadByColor(newThread.getColor()).getNumOfStitchesInPattern());
    }

    /**
     * Chooses a drawer item as a user does: the drawer is open, the item is tapped, the drawer
     * closes (its closing slide completed at once).
     */
    private static Fragment openFromDrawer(AppCompatActivity activity, int itemId)
    {
        Fixtures.chooseFromDrawer(activity, itemId);
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static EmbroideryPatternFragment embroidery(AppCompatActivity activity) throws InterruptedException
    {
        idle();
        EmbroideryPatternFragment fragment = (EmbroideryPatternFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.container);
        // The pattern view is added to the canvas layout once loading ends, so the test waits for
        // a child.
        Fixtures.waitFor(() -> ((ViewGroup) fragment.getView().findViewById(R.id.rootCanvasLayout)).getChildCount() > 0);
        return fragment;
    }

    private static PatternView patternView(Fragment fragment)
    {
        return (PatternView) ((ViewGroup) fragment.getView().findViewById(R.id.rootCanvasLayout)).getChildAt(0);
    }

    private static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Rows of a table in the provider's database file, read through a connection of its own.
     */
    private static long rows(String table, String selection, String arg)
    {
        // Opens the provider's database file by path, read-only, apart from the provider's own
        // helper.
        Context context = RuntimeEnvironment.getApplication();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                context.getDatabasePath(DBOpenHelper.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY))
        {
            // Counts the rows that match the selection, with arg filling its single placeholder.
            return DatabaseUtils.queryNumEntries(db, table, selection, new String[]{arg});
        }
    }

    private static void idle()
    {
        // Runs the main looper tasks that fall due within the next 100 ms of simulated time.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }
}
