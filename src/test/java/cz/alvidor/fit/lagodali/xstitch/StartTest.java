/*
 * Robolectric test of the first screen after launch. It checks that the launcher intent resolves
 * to MainActivity, that the application is XStitch, that the toolbar shows with a navigation icon,
 * that the container holds EmptyFragment with the hint text, and that the drawer menu lists its
 * five items in order.
 */
package cz.alvidor.fit.lagodali.xstitch;

import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.alvidor.fit.lagodali.xstitch.activities.MainActivity;
import cz.alvidor.fit.lagodali.xstitch.fragments.nav_drawer_fragments.EmptyFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void startShowsEmptyScreenWithToolbarAndDrawer()
    {
        AppCompatActivity activity = Robolectric.setupActivity(MainActivity.class);

        // Resolves a launcher intent limited to the app's package, as a home screen does, to show
        // that MainActivity is the entry point.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(activity.getPackageName());
        assertEquals(MainActivity.class.getName(), activity.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        assertTrue(activity.getApplication() instanceof XStitch);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.isShown());
        // The navigation icon is what opens the drawer from the toolbar.
        assertNotNull(toolbar.getNavigationIcon());
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof EmptyFragment);
        // The hint is the first child of the empty fragment's root view and must equal the string
        // resource.
        assertEquals(activity.getString(R.string.empty_hint), ((TextView) ((ViewGroup) shown.getView()).getChildAt(0)).getText().toString());
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        String[] expected = {"Embroidery", "New pattern", "Open pattern", "Thread gallery", "Guide"};
        // The size is checked first, so an extra or missing item fails here before any title
        // comparison.
        assertEquals(expected.length, menu.size());
        for (int i = 0; i < expected.length; i++)
        {
            assertEquals(expected[i], menu.getItem(i).getTitle().toString());
        }
    }
}
