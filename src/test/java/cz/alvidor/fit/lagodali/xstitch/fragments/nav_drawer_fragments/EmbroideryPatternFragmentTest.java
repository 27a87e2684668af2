/*
 * Robolectric tests of embroidery mode on a stored 20 x 16 "Rose" pattern. Before each test,
 * background tasks are set to run at once, the pattern is saved and opened, and the view's scale
 * and offsets are read, so x and y can turn a column and row into the screen point at the cell's
 * centre. Taps, long presses and drags are sent as MotionEvents through touch. The tests cover the
 * cross tool, touches before loading, eyedropper and recolour tools, undo and redo with a limit of
 * 100, and the show-pattern, grid-settings and about-pattern screens. openFromMenu pauses the main
 * activity, and backToMain resumes it.
 */
package cz.alvidor.fit.lagodali.xstitch.fragments.nav_drawer_fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import cz.alvidor.fit.lagodali.xstitch.Fixtures;
import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.activities.GridSettingsActivity;
import cz.alvidor.fit.lagodali.xstitch.activities.MainActivity;
import cz.alvidor.fit.lagodali.xstitch.activities.PatternInfoActivity;
import cz.alvidor.fit.lagodali.xstitch.activities.ShowPatternActivity;
import cz.alvidor.fit.lagodali.xstitch.adapters.ViewPagerAdapter;
import cz.alvidor.fit.lagodali.xstitch.controllers.NewPatternController;
import cz.alvidor.fit.lagodali.xstitch.model.EmThread;
import cz.alvidor.fit.lagodali.xstitch.views.PatternView;
import cz.alvidor.fit.lagodali.xstitch.views.PixelatedPatternView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Embroidery mode on a stored 20 x 16 pattern of four colour quarters: the tools, undo and redo,
 * and the screens its menu opens.
 */
@RunWith(RobolectricTestRunner.class)
public class EmbroideryPatternFragmentTest
{
    private ActivityController<MainActivity> main;
    /**
     * Refreshed whenever a test opens the pattern again.
     */
    private EmbroideryPatternFragment fragment;
    private PatternView view;
    /**
     * The toolbar menu, used for undo, redo and the menu items that start other screens.
     */
    private Menu menu;
    /** Screen size of one cell and the view position of the pattern's corner. */
    private float cell;
    private float left;
    private float top;

    @Before
    public void openInEmbroideryMode() throws Exception
    {
        // Saves and drawing tasks run at once, so the stored pattern follows every step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Fixtures.savePattern("Rose", 20, 16);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // open must finish before any touch, because touch uses the view and the cell geometry it
        // sets.
        open();
        fragment = (EmbroideryPatternFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.container);
        menu = ((Toolbar) main.get().findViewById(R.id.toolbar)).getMenu();
    }

    private void open() throws InterruptedException
    {
        main.get().startEmbroidery("Rose");
        ShadowLooper.idleMainLooper();
        ViewGroup canvas = main.get().findViewById(R.id.rootCanvasLayout);
        Fixtures.waitFor(() -> canvas.getChildCount() > 0);
        view = (PatternView) canvas.getChildAt(0);
        // Waits until the view's scale differs from 1, then reads scale and offsets by reflection.
        Fixtures.waitFor(() -> (float) ReflectionHelpers.getField(view, "scale") != 1f);
        // One cell spans scale * 5 pixels. x and y place column c at left + (c + 0.5) * cell.
        cell = (float) ReflectionHelpers.getField(view, "scale") * 5;
        left = ReflectionHelpers.getField(view, "offsetX");
        top = ReflectionHelpers.getField(view, "offsetY");
    }

    @Test
    public void crossToolMarksAndUnmarksStitches()
    {
        // A tap toggles a cell: the first tap marks it, the second unmarks it.
        tap(2, 2);
        assertTrue(done(2, 2));
        tap(2, 2);
        assertFalse(done(2, 2));

        // A long press on an open cell marks the cells the finger then passes.
        longPressAndDrag(5, 0, 2, 3, 4);
        assertTrue(done(0, 5) && done(2, 5) && done(3, 5) && done(4, 5));
        assertFalse(done(5, 5));
        // From a done cell it unmarks, and passes open cells by.
        longPressAndDrag(5, 4, 2, 1, 0);
        assertFalse(done(4, 5) || done(2, 5) || done(1, 5) || done(0, 5));
        // A long press that lifts where it began marks its cell once.
        longPressAndDrag(7, 3, 3);
        assertTrue(done(3, 7));
    }

    @Test
    public void touchesWaitUntilThePatternIsLoaded() throws Exception
    {
        List<Runnable> loads = new ArrayList<>();
        // Holds the loading tasks, so the tap arrives before the pattern is loaded.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        main.get().startEmbroidery("Rose");
        ShadowLooper.idleMainLooper();
        ViewGroup canvas = main.get().findViewById(R.id.rootCanvasLayout);
        // Waits until the view exists and a load task is queued.
        Fixtures.waitFor(() -> canvas.getChildCount() > 0 && !loads.isEmpty());
        view = (PatternView) canvas.getChildAt(0);
        tap(0, 0);
        loads.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        // startEmbroidery put a new fragment in the container, so the field is refreshed.
        fragment = (EmbroideryPatternFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.container);
        // The tap sent before the load ran left cell (0, 0) open.
        assertFalse(done(0, 0));
    }

    @Test
    public void eyedropperAndChangeToolsRecolour()
    {
        int red = fragment.getPatternImage().getPixel(1, 1);
        int green = fragment.getPatternImage().getPixel(15, 2);
        main.get().findViewById(R.id.fab_eyedropper).performClick();
        tap(15, 2);
        EmThread greenThread = fragment.getThreadByColor(green);
        // The eyedropper shows the picked thread's yarn and id in a snackbar.
        assertEquals(greenThread.getYarn() + " " + greenThread.getId(), text(main.get().getWindow().getDecorView(), R.id.snackbar_text));
        // After picking, the view still draws the green cell in its own colour, while a red cell
        // is drawn in some other colour.
        assertEquals(green, draw(view).getPixel(x(15), y(2)));
        assertNotEquals(red, draw(view).getPixel(x(1), y(1)));

        // A thread of the pattern for one cell
        int chosen = recolour(R.id.fab_change_cross, "change_cross", 1, 1).getColor();
        assertEquals(chosen, fragment.getPatternImage().getPixel(1, 1));
        // A quarter has 10 x 8 = 80 cells. The chosen thread gains one cell (81) and red loses one
        // (79).
        assertEquals(81, stitches(chosen));
        assertEquals(79, stitches(red));

        int blue = fragment.getPatternImage().getPixel(3, 12);
        // A catalogue thread for all cells of one
        EmThread newThread = recolour(R.id.fab_change_crosses, "change_crosses", 3, 12);
        // Changing all cells of one colour moves all 80 cells of the blue quarter to the new
        // thread, and blue leaves the pattern's threads.
        assertEquals(80, Arrays.stream(pixels()).filter(p -> p == newThread.getColor()).count());
        assertEquals(80, stitches(newThread.getColor()));
        assertNull(fragment.getThreadByColor(blue));
    }

    @Test
    public void undoAndRedoStepThroughHistory()
    {
        assertMenu(false, false);
        String[] states = new String[4];
        // Each snapshot is a state string, compared after each undo and redo.
        states[0] = state();
        tap(0, 0);
        states[1] = state();
        recolour(R.id.fab_change_cross, "change_cross", 1, 1);
        states[2] = state();
        recolour(R.id.fab_change_crosses, "change_crosses", 3, 12);
        states[3] = state();
        assertMenu(true, false);

        // Three undos step back through states 2, 1 and 0. After them, only redo remains enabled.
        for (int i = 2; i >= 0; i--)
        {
            assertTrue(menu.performIdentifierAction(R.id.action_undo, 0));
            ShadowLooper.idleMainLooper();
            assertEquals(states[i], state());
        }
        assertMenu(false, true);
        for (int i = 1; i <= 3; i++)
        {
            assertTrue(menu.performIdentifierAction(R.id.action_redo, 0));
            ShadowLooper.idleMainLooper();
            assertEquals(states[i], state());
        }
        assertMenu(true, false);

        // A new action after an undo drops what could be redone.
        menu.performIdentifierAction(R.id.action_undo, 0);
        ShadowLooper.idleMainLooper();
        assertMenu(true, true);
        // Back to the cross tool, since the last recolour used another tool.
        main.get().findViewById(R.id.fab_cross_button).performClick();
        tap(5, 5);
        assertMenu(true, false);

        // The history keeps the last 100 actions.
        for (int i = 0; i < 100; i++)
        {
            tap(6, 6);
        }
        int undone = 0;
        // performIdentifierAction returns false once the undo item is disabled, which ends the
        // count.
        while (menu.performIdentifierAction(R.id.action_undo, 0))
        {
            ShadowLooper.idleMainLooper();
            undone++;
        }
        assertEquals(100, undone);
    }

    @Test
    public void showPatternOpensRealisticView() throws Exception
    {
        ActivityController<ShowPatternActivity> show = openFromMenu(R.id.action_show_pattern, ShowPatternActivity.class);
        // Window focus is what lets the realistic view start drawing.
        show.windowFocusChanged(true);
        View realistic = ((ViewGroup) show.get().findViewById(android.R.id.content)).getChildAt(0);
        // 16-pixel stitches tinted with their cells' colours
        Fixtures.waitFor(() -> draw(realistic).getPixel(8, 8) != Color.TRANSPARENT);
        int redStitch = draw(realistic).getPixel(8, 8);
        int greenStitch = draw(realistic).getPixel(15 * 16 + 8, 2 * 16 + 8);
        // In the red quarter's stitch, red is more than twice the green. In the green quarter's
        // stitch, green is more than twice the red.
        assertTrue(Color.red(redStitch) > 2 * Color.green(redStitch) && Color.green(greenStitch) > 2 * Color.red(greenStitch));

        assertEquals("Rose", show.get().getTitle().toString());
        assertTrue((show.get().getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The home button finishes the activity.
        show.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(show.get().isFinishing());

        // More columns than the screen has pixels: stitches of one pixel
        Fixtures.savePattern("Ribbon", 400, 10);
        // 400 columns is wider than the screen in pixels, so each stitch gets one pixel.
        ShowPatternActivity.start(main.get(), "Ribbon");
        ActivityController<ShowPatternActivity> ribbon = Robolectric.buildActivity(ShowPatternActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        ribbon.windowFocusChanged(true);
        View narrow = ((ViewGroup) ribbon.get().findViewById(android.R.id.content)).getChildAt(0);
        Fixtures.waitFor(() -> draw(narrow).getPixel(10, 5) != Color.TRANSPARENT);
    }

    @Test
    public void gridSettingsAreStoredAndFollowedOnResume() throws Exception
    {
        // The bold line between columns 9 and 10
        int lineX = Math.round(left + 10 * cell);
        assertEquals(Color.BLACK, draw(view).getPixel(lineX, y(3)));

        ActivityController<GridSettingsActivity> settings = openFromMenu(R.id.action_grid_settings, GridSettingsActivity.class);
        // Choosing white while the main activity is paused. backToMain resumes it, so the drawn
        // line turns white.
        settings.get().findViewById(R.id.gridColorWhite).performClick();
        backToMain();
        assertEquals(Color.WHITE, draw(view).getPixel(lineX, y(3)));

        settings = openFromMenu(R.id.action_grid_settings, GridSettingsActivity.class);
        CompoundButton enable = settings.get().findViewById(R.id.gridEnable);
        // Reopening the settings shows the stored choices: grid on and white.
        assertTrue(enable.isChecked());
        assertTrue(((CompoundButton) settings.get().findViewById(R.id.gridColorWhite)).isChecked());
        enable.performClick();
        backToMain();
        // With the grid off, that pixel shows the cell's own colour.
        assertEquals(fragment.getPatternImage().getPixel(10, 3), draw(view).getPixel(lineX, y(3)));
        // A pattern opened afresh follows the stored settings too.
        open();
        assertEquals(fragment.getPatternImage().getPixel(10, 3), draw(view).getPixel(lineX, y(3)));
    }

    @Test
    public void aboutPatternShowsThreadsAndInfo() throws Exception
    {
        // As after a restart, the wizard holds its default size.
        NewPatternController.getInstance().reset();
        tap(0, 0);
        EmThread chosen = recolour(R.id.fab_change_cross, "change_cross", 1, 1);
        ActivityController<PatternInfoActivity> about = openFromMenu(R.id.action_about_pattern, PatternInfoActivity.class);
        ViewPager pager = about.get().findViewById(R.id.viewpager);
        View threadsTab = ((ViewPagerAdapter) pager.getAdapter()).getItem(0).getView();
        ListView list = threadsTab.findViewById(R.id.list);
        // The thread list loads in the background. Four quarters give four threads.
        Fixtures.waitFor(() -> list.getCount() == 4);
        assertEquals("4", text(threadsTab, R.id.number_of_threads));
        // Most stitches first
        assertEquals("1. " + chosen.getYarn() + " " + chosen.getId(), row(list, 0, R.id.threadLine1));
        // Rows are sorted by stitches. The chosen thread has 81 of 20 x 16 = 320 cells, and the
        // recoloured red has 79.
        assertEquals("81 / 320 stitches", row(list, 0, R.id.threadLine3));
        assertEquals("79 / 320 stitches", row(list, 3, R.id.threadLine3));

        ((TabLayout) about.get().findViewById(R.id.tabs)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        View info = ((ViewPagerAdapter) pager.getAdapter()).getItem(1).getView();
        Fixtures.waitFor(() -> "Rose".equals(text(info, R.id.pattern_name)));
        assertEquals("20", text(info, R.id.widthTextView));
        assertEquals("16", text(info, R.id.heightTextView));
        // One done stitch out of 320 is 0.3125 %, shown with two decimals as 0.31 %.
        assertEquals("0.31 %", text(info, R.id.completePercentage));
        assertEquals("DMC", text(info, R.id.threadType));
        assertEquals("4", text(info, R.id.number_of_threads));
        ViewGroup patternInfo = info.findViewById(R.id.patternInfo);
        // The last child of the info layout is the pixelated preview.
        assertTrue(patternInfo.getChildAt(patternInfo.getChildCount() - 1) instanceof PixelatedPatternView);
    }

    private void assertMenu(boolean undo, boolean redo)
    {
        // Idles first, so the menu has taken its new enabled states.
        ShadowLooper.idleMainLooper();
        assertEquals(undo, menu.findItem(R.id.action_undo).isEnabled());
        assertEquals(redo, menu.findItem(R.id.action_redo).isEnabled());
    }

    private <T extends Activity> ActivityController<T> openFromMenu(int itemId, Class<T> type)
    {
        menu.performIdentifierAction(itemId, 0);
        // The menu item only records the started intent, so the test builds the activity from it
        // and pauses main, as leaving the screen does.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        main.pause();
        return Robolectric.buildActivity(type, intent).setup();
    }

    private void backToMain()
    {
        // Resuming is the point where the fragment follows the changed settings.
        main.resume();
        ShadowLooper.idleMainLooper();
    }

    /** Picks the first thread that the tool's dialog offers for the tapped cell. */
    private EmThread recolour(int tool, String dialog, int column, int row)
    {
        main.get().findViewById(tool).performClick();
        tap(column, row);
        DialogFragment shown = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag(dialog);
        ListView list = shown.getDialog().findViewById(R.id.add_thread_list);
        // Read before the click, since the dialog closes once a thread is chosen.
        EmThread chosen = (EmThread) list.getItemAtPosition(0);
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        return chosen;
    }

    private void tap(int column, int row)
    {
        touch(MotionEvent.ACTION_DOWN, column, row);
        touch(MotionEvent.ACTION_UP, column, row);
    }

    private void longPressAndDrag(int row, int fromColumn, int... columns)
    {
        touch(MotionEvent.ACTION_DOWN, fromColumn, row);
        // Advances the looper by the view's long-press time, so the long press fires before any
        // move.
        ShadowLooper.idleMainLooper(PatternView.LONG_PRESS_TIME, TimeUnit.MILLISECONDS);
        for (int column : columns)
        {
            touch(MotionEvent.ACTION_MOVE, column, row);
        }
        // Lifts at the last column given. With one column, that is the press cell itself.
        touch(MotionEvent.ACTION_UP, columns[columns.length - 1], row);
    }

    private void touch(int action, int column, int row)
    {
        // Down and other events share one timestamp. Only the order of dispatch matters here.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x(column), y(row), 0));
        ShadowLooper.idleMainLooper();
    }

    private int x(int column)
    {
        // Centre of the column. For example, with left 0 and cell 10, column 3 gives (int) 35.0 =
        // 35.
        return (int) (left + (column + 0.5f) * cell);
    }

    private int y(int row)
    {
        return (int) (top + (row + 0.5f) * cell);
    }

    private boolean done(int column, int row)
    {
        // Done stitches are stored row by row, 20 to a row, so cell (2, 2) is index 42.
        return fragment.getCompleteStitches()[row * 20 + column] == 1;
    }

    private int stitches(int color)
    {
        return fragment.getThreadByColor(color).getNumOfStitchesInPattern();
    }

    private int[] pixels()
    {
        // The pattern image has one pixel per cell, 20 x 16, read with a stride of 20.
        int[] pixels = new int[20 * 16];
        fragment.getPatternImage().getPixels(pixels, 0, 20, 0, 0, 20, 16);
        return pixels;
    }

    /** Done stitches, pixels and thread counts of the pattern in embroidery mode. */
    private String state()
    {
        // Thread counts are sorted by id, so the order of the thread list does not affect the
        // comparison.
        return Arrays.toString(fragment.getCompleteStitches()) + Arrays.toString(pixels()) + fragment.getPatternThreads()
                .stream().map(t -> t.getId() + "=" + t.getNumOfStitchesInPattern()).sorted().collect(Collectors.toList());
    }

    private static String row(ListView list, int position, int id)
    {
        // Builds the row view from the adapter directly, independent of which rows the list has
        // laid out.
        return text(list.getAdapter().getView(position, null, list), id);
    }

    private static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Bitmap draw(View view)
    {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

}
