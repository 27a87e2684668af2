package cz.alvidor.fit.lagodali.xstitch;

import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.alvidor.fit.lagodali.xstitch.activities.MainActivity;
import cz.alvidor.fit.lagodali.xstitch.fragments.nav_drawer_fragments.EmptyFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void startShowsEmptyScreenWithToolbarAndDrawer()
    {
        AppCompatActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(activity.getApplication() instanceof XStitch);
        assertSame(activity.findViewById(R.id.toolbar), (Toolbar) activity.findViewById(R.id.toolbar));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EmptyFragment);
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        String[] expected = {"Embroidery", "New pattern", "Open pattern", "Thread gallery", "Guide"};
        assertEquals(expected.length, menu.size());
        for (int i = 0; i < expected.length; i++)
        {
            assertEquals(expected[i], menu.getItem(i).getTitle().toString());
        }
    }
}
