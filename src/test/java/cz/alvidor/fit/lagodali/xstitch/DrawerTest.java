/*
 * Robolectric tests that drive MainActivity's navigation drawer as a user would, through
 * Fixtures.chooseFromDrawer. They check which fragment fills the container, which activity gets
 * started, and which FirebaseAnalytics events are logged. Analytics are checked through a Mockito
 * mock installed after the activity is set up. The second test saves a 20x16 pattern and opens it
 * for embroidery. It then checks that a freshly built activity reopens the pattern, keeps its
 * screen through recreation and falls back to EmptyFragment once the pattern is deleted.
 */
package cz.alvidor.fit.lagodali.xstitch;

import android.view.ViewGroup;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


import cz.alvidor.fit.lagodali.xstitch.activities.GuideActivity;
import cz.alvidor.fit.lagodali.xstitch.activities.MainActivity;
import cz.alvidor.fit.lagodali.xstitch.database.ContentWrapper;
import cz.alvidor.fit.lagodali.xstitch.fragments.nav_drawer_fragments.EmbroideryPatternFragment;
import cz.alvidor.fit.lagodali.xstitch.fragments.nav_drawer_fragments.EmptyFragment;
import cz.alvidor.fit.lagodali.xstitch.fragments.nav_drawer_fragments.ThreadGalleryFragment;
import cz.alvidor.fit.lagodali.xstitch.model.EmPattern;
import cz.alvidor.fit.lagodali.xstitch.views.PatternView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest
{
    /**
     * Returns whatever fragment currently occupies R.id.container, which is where a drawer choice
     * puts its screen.
     */
    private static Fragment shown(MainActivity activity)
    {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void guideFromDrawerOpensGuideAndLogsDrawerEvent()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The mock replaces the tracker's analytics only now, so only events logged from here on
        // reach it.
        FirebaseAnalytics analytics = Fixtures.mockAnalytics();

        Fixtures.chooseFromDrawer(activity, R.id.nav_guide);

        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        // The guide opens as a separate activity, so the test reads the intent that was started
        // rather than the container.
        assertEquals(GuideActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        verify(analytics).logEvent(eq("Drawer"), argThat(bundle -> "Guide".equals(bundle.getString("action"))));
    }

    @Test
    public void embroideryReopensLastPatternAfterRestartUnlessDeleted() throws Exception
    {
        EmPattern rose = Fixtures.savePattern("Rose", 20, 16);
        // This first activity only opens Rose; the separately built activity below must reopen it
        // on its own.
        Robolectric.buildActivity(MainActivity.class).setup().get().startEmbroidery("Rose");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity restarted = controller.get();
        assertTrue(shown(restarted) instanceof EmbroideryPatternFragment);
        // The pattern loads in the background; it is shown once the title names it.
        for (int i = 0; i < 200 && !"Rose".equals(restarted.getTitle().toString()); i++)
        {
            // There are at most 200 rounds of 10 ms, about 2 s, and each round lets the main
            // looper deliver finished background work.
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Rose", restarted.getTitle().toString());
        FirebaseAnalytics analytics = Fixtures.mockAnalytics();
        ((PatternView) ((ViewGroup) restarted.findViewById(R.id.rootCanvasLayout)).getChildAt(0)).applyCross(0, 0);
        // Rose was made 20 stitches wide, so patternWidth 20 ties the event to this pattern.
        verify(analytics).logEvent(eq("Tool"), argThat(bundle -> "Cross button".equals(bundle.getString("tool"))
                && "Embroidery".equals(bundle.getString("origin")) && bundle.getInt("patternWidth") == 20));

        Fixtures.chooseFromDrawer(restarted, R.id.nav_thread_gallery);
        // A rotation keeps the screen shown.
        restarted = controller.recreate().get();
        assertTrue(shown(restarted) instanceof ThreadGalleryFragment);
        Fixtures.chooseFromDrawer(restarted, R.id.nav_embroidery);
        assertTrue(shown(restarted) instanceof EmbroideryPatternFragment);

        ContentWrapper.getInstance().deletePattern(rose);
        // The round trip through the gallery builds the embroidery screen anew after the deletion.
        Fixtures.chooseFromDrawer(restarted, R.id.nav_thread_gallery);
        Fixtures.chooseFromDrawer(restarted, R.id.nav_embroidery);
        assertTrue(shown(restarted) instanceof EmptyFragment);
    }
}
