package cz.alvidor.fit.lagodali.xstitch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import cz.alvidor.fit.lagodali.xstitch.activities.MainActivity;
import cz.alvidor.fit.lagodali.xstitch.model.EmPattern;
import cz.alvidor.fit.lagodali.xstitch.views.PatternView;

@RunWith(RobolectricTestRunner.class)
public class ZzLookEmbroideryTest
{
    static void waitFor(BooleanSupplier c) throws Exception
    {
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    static void shot(android.app.Activity a, String name) throws Exception
    {
        View d = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/emb/" + name + ".png"))
        {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    @Test
    public void look() throws Exception
    {
        EmPattern p = Fixtures.savePattern("Rose", 20, 16);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        a.startEmbroidery("Rose");
        final ViewGroup[] root = new ViewGroup[1];
        waitFor(() -> {
            root[0] = a.findViewById(R.id.rootCanvasLayout);
            return root[0] != null && root[0].getChildCount() > 0;
        });
        System.out.println("LOOK children " + (root[0] == null ? -1 : root[0].getChildCount()) + " title " + a.getTitle());
        PatternView pv = (PatternView) root[0].getChildAt(0);
        waitFor(() -> false);
        System.out.println("LOOK pv size " + pv.getWidth() + "x" + pv.getHeight());
        shot(a, "01-open");
    }
}
