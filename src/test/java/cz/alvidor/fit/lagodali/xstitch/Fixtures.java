package cz.alvidor.fit.lagodali.xstitch;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.mockito.Mockito;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cz.alvidor.fit.lagodali.xstitch.analytics.FirebaseTracker;
import cz.alvidor.fit.lagodali.xstitch.controllers.NewPatternController;
import cz.alvidor.fit.lagodali.xstitch.database.ContentWrapper;
import cz.alvidor.fit.lagodali.xstitch.model.EmPattern;

import static org.junit.Assert.assertTrue;

/**
 * Pictures and stored patterns for the tests, made the way the app makes them.
 */
public final class Fixtures
{
    /** Four colour blocks: red, green, blue and yellow quarters. */
    public static final int[] QUARTER_COLORS = {0xFFE00000, 0xFF00A000, 0xFF0000E0, 0xFFF0E000};

    private Fixtures()
    {
    }

    /**
     * A PNG picture of width x height in four quarters of QUARTER_COLORS, as the image picker's
     * file uri.
     */
    public static Uri quartersImage(int width, int height) throws IOException
    {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                int quarter = (y < height / 2 ? 0 : 2) + (x < width / 2 ? 0 : 1);
                bitmap.setPixel(x, y, QUARTER_COLORS[quarter]);
            }
        }
        File file = File.createTempFile("picked", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Makes a width x height DMC pattern of the quarters picture through NewPatternController, as
     * the wizard does with its defaults, and saves it through ContentWrapper.
     */
    public static EmPattern savePattern(String name, int width, int height) throws IOException
    {
        NewPatternController controller = NewPatternController.getInstance();
        controller.reset();
        controller.setSelectedImage(quartersImage(width * 2, height * 2));
        controller.setPatternWidth(width);
        controller.setPatternHeight(height);
        controller.setPatternNumberOfColors(4);
        controller.setPatternName(name);
        controller.quantization();
        controller.confirmQuantization();
        controller.assignment();
        EmPattern pattern = controller.getPattern();
        ContentWrapper.getInstance().addPattern(pattern);
        return pattern;
    }

    /**
     * Puts a Mockito mock of FirebaseAnalytics into FirebaseTracker, for verify(mock).logEvent(name,
     * bundle). Each test's application start puts the real one back.
     */
    public static FirebaseAnalytics mockAnalytics()
    {
        FirebaseAnalytics analytics = Mockito.mock(FirebaseAnalytics.class);
        ReflectionHelpers.setField(FirebaseTracker.INSTANCE, "firebaseAnalytics", analytics);
        return analytics;
    }

    /**
     * Chooses a drawer item as a user does: in the open drawer, through NavigationView's menu and
     * listener. Robolectric draws no frames, so each frame's computeScroll is run by hand until
     * the drawer has slid shut and MainActivity's onDrawerClosed has acted.
     */
    public static void chooseFromDrawer(AppCompatActivity activity, int itemId)
    {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        for (int frame = 0; frame < 100 && drawer.isDrawerOpen(GravityCompat.START); frame++)
        {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs the main looper until the condition holds, while loaders and AsyncTasks work in the
     * background; fails after about 30 s.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++)
        {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
