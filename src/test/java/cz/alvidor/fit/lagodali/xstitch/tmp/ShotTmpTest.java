package cz.alvidor.fit.lagodali.xstitch.tmp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.time.Duration;

import cz.alvidor.fit.lagodali.xstitch.Fixtures;
import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ShotTmpTest
{
    static void nav(AppCompatActivity a, int id)
    {
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        for (int i = 0; i < 20; i++)
        {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        System.out.println("FRAG " + a.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    static void shot(Activity a, String name) throws Exception
    {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/" + name + ".png"))
        {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    @Test
    public void shots() throws Exception
    {
        AppCompatActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        nav(a, R.id.nav_thread_gallery);
        shot(a, "gallery");
        Fixtures.savePattern("First", 20, 14);
        Fixtures.savePattern("Second", 16, 16);
        nav(a, R.id.nav_open_pattern);
        for (int i = 0; i < 20; i++)
        {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        shot(a, "open");
    }
}
