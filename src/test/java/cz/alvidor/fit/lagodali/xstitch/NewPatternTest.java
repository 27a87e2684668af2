/*
 * Robolectric tests that drive the new-pattern wizard inside MainActivity. pick feeds a Fixtures
 * quarters image back as the result of the image picker that the app opened, and tab taps wizard
 * tabs with real touch events. The first test follows that image through the size, colour count,
 * algorithm, threads and preview tabs to a saved pattern, and includes thread edits and an
 * activity recreation during creation. The second test checks the size limits for a wide image and
 * a tall one. start must run before pick, and pick before find or tab, because find reads the view
 * of the wizard field.
 */
package cz.alvidor.fit.lagodali.xstitch;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.Set;

import cz.alvidor.fit.lagodali.xstitch.activities.MainActivity;
import cz.alvidor.fit.lagodali.xstitch.controllers.NewPatternController;
import cz.alvidor.fit.lagodali.xstitch.database.ContentWrapper;
import cz.alvidor.fit.lagodali.xstitch.fragments.nav_drawer_fragments.EmbroideryPatternFragment;
import cz.alvidor.fit.lagodali.xstitch.fragments.nav_drawer_fragments.NewPatternFragment;
import cz.alvidor.fit.lagodali.xstitch.model.EmThread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewPatternTest
{
    /**
     * Kept so the test can recreate the activity. After recreation, activity and wizard are
     * replaced by the new instances.
     */
    private ActivityController<MainActivity> main;
    private MainActivity activity;
    private NewPatternFragment wizard;

    @Test
    public void wizardTurnsPickedImageIntoSavedPattern() throws Exception
    {
        // A stored pattern named "taken", so the naming dialog later has an existing name to
        // reject.
        Fixtures.savePattern("taken", 10, 10);
        start();
        Fixtures.chooseFromDrawer(activity, R.id.nav_new_pattern);
        pick(120, 90);

        Bitmap shown = ((BitmapDrawable) ((ImageView) find(R.id.selected_image)).getDrawable()).getBitmap();
        // The preview shows the picked image: its corner pixel has the first quarter's colour.
        assertEquals(Fixtures.QUARTER_COLORS[0], shown.getPixel(0, 0));

        tab(1);
        EditText width = find(R.id.widthEditText);
        width.setText("60");
        // The picked image is 120 x 90, so a width of 60 keeps the ratio with a height of 60 * 90
        // / 120 = 45.
        assertEquals("45", ((EditText) find(R.id.heightEditText)).getText().toString());
        width.setText("5");
        // 5 is below the shorter-side minimum of 10 that the second test checks, so the field gets
        // an error.
        assertNotNull(width.getError());
        tab(2);
        // While the width is invalid, the tap on tab 2 leaves the pager on tab 1. Once the width
        // is valid again, the same tap moves it.
        assertEquals(1, ((ViewPager) find(R.id.viewpager)).getCurrentItem());
        width.setText("60");
        tab(2);
        assertEquals(2, ((ViewPager) find(R.id.viewpager)).getCurrentItem());

        ((EditText) find(R.id.numberOfColorsEditText)).setText("8");
        find(R.id.DMC).performClick();
        // The view that the preview tab draws into. Its pixels are read with colors to see which
        // threads appear.
        View result = ((ViewGroup) find(R.id.rootCanvasLayout)).getChildAt(0);
        ListView list = find(R.id.list);
        // Runs both algorithms the same way: select the algorithm on tab 2, then go to tab 3 and
        // wait until no progress dialog shows.
        for (int algorithm : new int[]{R.id.kmeans, R.id.octree})
        {
            tab(2);
            find(R.id.algorithms).findViewById(algorithm).performClick();
            tab(3);
            Fixtures.waitFor(() -> !busy());
            int count = list.getAdapter().getCount();
            // With 8 colours requested, an algorithm may give fewer threads, but never none and
            // never more than 8.
            assertTrue(count > 0 && count <= 8);
            assertEquals(String.valueOf(count), ((TextView) find(R.id.number_of_threads)).getText().toString());
            int stitches = 0;
            for (int i = 0; i < count; i++)
            {
                EmThread thread = (EmThread) list.getAdapter().getItem(i);
                assertEquals(NewPatternController.DMC, thread.getYarn());
                stitches += thread.getNumOfStitchesInPattern();
            }
            // Every cell of the 60 x 45 pattern counts for exactly one thread, so the counts add
            // up to 2700.
            assertEquals(60 * 45, stitches);
            tab(4);
            int color = ((EmThread) list.getAdapter().getItem(0)).getColor();
            // The preview draws in the background, so the test waits until the first thread's
            // colour shows up in the drawn pixels.
            Fixtures.waitFor(() -> colors(result).contains(color));
        }

        tab(3);
        EmThread deleted = (EmThread) list.getAdapter().getItem(0);
        int kept = ((EmThread) list.getAdapter().getItem(1)).getColor();
        // Each thread row is a ViewPager. Its second page holds the delete button and is reached
        // without animation.
        ViewPager row = (ViewPager) list.getChildAt(0);
        row.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        row.findViewById(R.id.deleteThread).performClick();
        // After the delete, the preview is redrawn without the deleted colour, while the second
        // thread's colour stays.
        Fixtures.waitFor(() -> colors(result).contains(kept) && !colors(result).contains(deleted.getColor()));
        // Taking the deleted thread from the add dialog's catalogue brings its colour back into
        // the preview.
        addOffered(thread -> thread.getId().equals(deleted.getId()));
        Fixtures.waitFor(() -> colors(result).contains(deleted.getColor()));
        // White takes no cross, so it stays with no stitches; the offer leaves it out from then on.
        int threads = list.getAdapter().getCount();
        addOffered(thread -> thread.getColor() == Color.WHITE);
        // The list must grow by exactly one and the progress dialog must be closed before the new
        // row is read.
        Fixtures.waitFor(() -> !busy() && list.getAdapter().getCount() == threads + 1);
        EmThread white = (EmThread) list.getAdapter().getItem(threads);
        assertEquals(Color.WHITE, white.getColor());
        assertEquals(0, white.getNumOfStitchesInPattern());
        ListView catalogue = offered();
        for (int i = 0; i < catalogue.getAdapter().getCount(); i++)
        {
            assertNotEquals(Color.WHITE, ((EmThread) catalogue.getAdapter().getItem(i)).getColor());
        }
        ((DialogFragment) wizard.getChildFragmentManager().findFragmentByTag("add_thread")).dismiss();

        tab(2);
        find(R.id.kmeans).performClick();
        // A rotation while the pattern is made keeps the wizard and leaves no dialog behind.
        List<Runnable> held = new ArrayList<>();
        // Holds background tasks instead of running them, so the creation is still pending when
        // the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        createPattern();
        activity = main.recreate().get();
        // From now on tasks run at once. The held tasks then run, and the looper delivers their
        // results to the new activity.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        held.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        // Recreation put a new fragment instance in the container, so the field is refreshed from
        // it.
        wizard = (NewPatternFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertFalse(busy());
        createPattern();
        // The naming dialog is added only once creation ends, so the test waits for its tag.
        Fixtures.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("add_pattern") != null);
        Dialog naming = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("add_pattern")).getDialog();
        EditText name = naming.findViewById(R.id.pattern_name);
        naming.findViewById(R.id.create_pattern).performClick();
        // Create with an empty name sets an error.
        assertNotNull(name.getError());
        // the taken names arrive through a loader, so the name is typed until they are there
        Fixtures.waitFor(() ->
        {
            name.setText("");
            name.setText("taken");
            return name.getError() != null;
        });
        naming.findViewById(R.id.create_pattern).performClick();
        ShadowLooper.idleMainLooper();
        // A taken name keeps the dialog open instead of saving.
        assertTrue(naming.isShowing());
        name.setText("Quarters");
        naming.findViewById(R.id.create_pattern).performClick();
        ShadowLooper.idleMainLooper();
        // A free name stores the pattern, switches the container to embroidery mode and sets the
        // title to the name.
        assertTrue(ContentWrapper.getInstance().checkIfExists("Quarters"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EmbroideryPatternFragment);
        assertEquals("Quarters", activity.getTitle().toString());
    }

    @Test
    public void sizeFieldsKeepTheLongerSideAtMost400AndTheShorterAtLeast10() throws Exception
    {
        start();
        // First a landscape 200 x 100 image, then a portrait 100 x 200 image. The longer side is
        // the width in the first pass and the height in the second.
        for (boolean wide : new boolean[]{true, false})
        {
            // Opens the wizard again. pick then answers the picker that it starts.
            activity.startNewPattern();
            pick(wide ? 200 : 100, wide ? 100 : 200);
            tab(1);
            EditText longer = find(wide ? R.id.widthEditText : R.id.heightEditText);
            EditText shorter = find(wide ? R.id.heightEditText : R.id.widthEditText);
            longer.setText("400");
            assertNull(longer.getError());
            // 400 on the longer side of a 2:1 image gives 200 on the shorter side.
            assertEquals("200", shorter.getText().toString());
            longer.setText("401");
            assertNotNull(longer.getError());
            NewPatternController controller = NewPatternController.getInstance();
            // The rejected 401 does not reach the controller, which still holds 400.
            assertEquals(400, wide ? controller.getPatternWidth() : controller.getPatternHeight());
            shorter.setText("10");
            assertNull(shorter.getError());
            // The minimum 10 on the shorter side gives 20 on the longer side.
            assertEquals("20", longer.getText().toString());
            shorter.setText("9");
            assertNotNull(shorter.getError());
            // The rejected 9 leaves the controller at 10.
            assertEquals(10, wide ? controller.getPatternHeight() : controller.getPatternWidth());
        }
    }

    /** Starts the app with no storage permission granted, which the picker does not need. */
    private void start()
    {
        // setup runs the activity through create, start and resume.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
    }

    private void createPattern()
    {
        // Calls the options-menu handler with the toolbar's create item, the same path a tap on
        // the item takes.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                shadowOf(activity).getOptionsMenu().findItem(R.id.action_create_pattern));
    }

    /** Taps the first thread that the add button offers and that matches. */
    private void addOffered(Predicate<EmThread> matches)
    {
        // Each call opens the add dialog anew through offered().
        ListView catalogue = offered();
        for (int i = 0; i < catalogue.getAdapter().getCount(); i++)
        {
            if (matches.test((EmThread) catalogue.getAdapter().getItem(i)))
            {
                // Clicks by position and id only, with no row view.
                catalogue.performItemClick(null, i, i);
                return;
            }
        }
    }

    /** The list of threads that the threads tab's add button offers. */
    private ListView offered()
    {
        find(R.id.add_thread).performClick();
        // Idles so the dialog fragment has been added before it is looked up by its tag.
        ShadowLooper.idleMainLooper();
        DialogFragment add = (DialogFragment) wizard.getChildFragmentManager().findFragmentByTag("add_thread");
        return add.getDialog().findViewById(R.id.add_thread_list);
    }

    /** Answers the image picker the app opened with a quarters picture, as the system does. */
    private void pick(int width, int height) throws Exception
    {
        ShadowLooper.idleMainLooper();
        // The last activity started for a result must be the system image picker.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // Answers with RESULT_OK and the URI of a quarters image of the requested size as data.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Fixtures.quartersImage(width, height)));
        ShadowLooper.idleMainLooper();
        // After the result, the container must hold the wizard, which becomes the field every
        // other helper uses.
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof NewPatternFragment);
        wizard = (NewPatternFragment) shown;
    }

    private <T extends View> T find(int id)
    {
        return wizard.getView().findViewById(id);
    }

    /** Taps a tab with a finger, so the wizard's touch guard applies. */
    private void tab(int index)
    {
        // A TabLayout's first child is the strip that holds the tab views in order.
        View tab = ((ViewGroup) ((TabLayout) find(R.id.tabs)).getChildAt(0)).getChildAt(index);
        long time = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms apart at point (5, 5) inside the tab make a tap.
        tab.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
    }

    private static boolean busy()
    {
        // Work counts as running while any shown ProgressDialog is still showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if (dialog instanceof ProgressDialog && dialog.isShowing())
            {
                return true;
            }
        }
        return false;
    }

    /** The colours the view draws. */
    private static Set<Integer> colors(View view)
    {
        // Draws the view into an ARGB bitmap of its own size, so the set holds every colour on
        // screen, grid and background included.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        Set<Integer> colors = new HashSet<>();
        for (int pixel : pixels)
        {
            colors.add(pixel);
        }
        return colors;
    }
}
