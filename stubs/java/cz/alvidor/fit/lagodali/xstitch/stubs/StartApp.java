package cz.alvidor.fit.lagodali.xstitch.stubs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import cz.alvidor.fit.lagodali.xstitch.R;

/**
 * Stand-in for the Android device that hosts the app: starts the app under Robolectric as a
 * launcher would. The launcher activity that the manifest declares is started through the real
 * XStitch application; its title and the drawer's items are printed, and a screenshot of the
 * first screen is saved to target/start/first-screen.png.
 */
public class StartApp
{
    public static void main(String[] args)
    {
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session
    {
        @Test
        public void start() throws Exception
        {
            android.content.Context context = RuntimeEnvironment.getApplication();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            // Unlike a device launcher, which lists every activity matching MAIN and LAUNCHER,
            // this starts only the first one the package manager returns; if none matches, get(0)
            // throws on the empty list and the test fails.
            ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
            Class<? extends Activity> activityClass =
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
            ShadowLooper.idleMainLooper();

            System.out.println("Application: " + context.getClass().getName());
            System.out.println("Activity: " + activityClass.getName());
            System.out.println("Title: " + activity.getTitle());
            Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
            for (int i = 0; i < menu.size(); i++)
            {
                System.out.println("Drawer item: " + menu.getItem(i).getTitle());
            }

            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/start/first-screen.png").getAbsoluteFile();
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file))
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file);
        }
    }
}
