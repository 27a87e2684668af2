package cz.alvidor.fit.lagodali.xstitch;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import cz.alvidor.fit.lagodali.xstitch.activities.MainActivity;
import cz.alvidor.fit.lagodali.xstitch.controllers.NewPatternController;
import cz.alvidor.fit.lagodali.xstitch.fragments.nav_drawer_fragments.NewPatternFragment;
import cz.alvidor.fit.lagodali.xstitch.model.EmThread;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TmpExploreWizardTest
{
    static void shot(Activity a, String name) throws Exception
    {
        idle();
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/shots/" + name + ".png"))
        {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    static void shotView(View v, String name) throws Exception
    {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/shots/" + name + ".png"))
        {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    static void idle()
    {
        ShadowLooper.idleMainLooper();
    }

    static boolean busy()
    {
        for (Dialog d : ShadowDialog.getShownDialogs())
        {
            if (d instanceof ProgressDialog && d.isShowing()) return true;
        }
        return false;
    }

    static void waitWork() throws Exception
    {
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < 500; i++)
        {
            idle();
            Thread.sleep(20);
            idle();
            if (!busy()) break;
        }
        System.out.println("WAIT " + (System.currentTimeMillis() - t0) + " ms busy=" + busy());
    }

    static void tap(View v)
    {
        long t = SystemClock.uptimeMillis();
        MotionEvent d = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0);
        MotionEvent u = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0);
        v.dispatchTouchEvent(d);
        v.dispatchTouchEvent(u);
        idle();
    }

    @Test
    public void explore() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_new_pattern));
        for (int i = 0; i < 20; i++) { ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); }
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("PICK " + pick);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Fixtures.quartersImage(120, 90)));
        idle();
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        System.out.println("FRAG " + f + " title " + activity.getTitle());
        NewPatternFragment npf = (NewPatternFragment) f;
        ViewPager pager = npf.getView().findViewById(R.id.viewpager);
        TabLayout tabs = npf.getView().findViewById(R.id.tabs);
        LinearLayout strip = (LinearLayout) tabs.getChildAt(0);
        shot(activity, "0image");
        NewPatternController c = NewPatternController.getInstance();
        System.out.println("CTRL img " + c.getImageWidth() + "x" + c.getImageHeight() + " ratio " + c.getAspectRatio());

        tap(strip.getChildAt(1));
        System.out.println("PAGE after tap1 " + pager.getCurrentItem() + " title " + activity.getTitle());
        EditText w = activity.findViewById(R.id.widthEditText);
        EditText h = activity.findViewById(R.id.heightEditText);
        System.out.println("SIZE " + w.getText() + " x " + h.getText());
        w.setText("60");
        System.out.println("SIZE 60 -> " + h.getText() + " ctrl " + c.getPatternWidth() + "x" + c.getPatternHeight());
        shot(activity, "1size60");
        w.setText("5");
        System.out.println("SIZE 5 -> " + h.getText() + " err " + w.getError() + " herr " + h.getError() + " ctrl " + c.getPatternWidth() + "x" + c.getPatternHeight());
        shot(activity, "1size5");
        tap(strip.getChildAt(2));
        System.out.println("PAGE after tap2 w/ error " + pager.getCurrentItem());
        w.setText("60");
        System.out.println("SIZE back 60 -> " + h.getText() + " err " + w.getError() + " herr " + h.getError() + " ctrl " + c.getPatternWidth() + "x" + c.getPatternHeight());
        tap(strip.getChildAt(2));
        System.out.println("PAGE after tap2 " + pager.getCurrentItem());
        EditText n = activity.findViewById(R.id.numberOfColorsEditText);
        n.setText("8");
        activity.findViewById(R.id.DMC).performClick();
        activity.findViewById(R.id.kmeans).performClick();
        System.out.println("COLORS ctrl " + c.getPatternNumberOfColors() + " " + c.getYarn() + " alg " + c.getAlgorithm());
        shot(activity, "2colors");
        tap(strip.getChildAt(3));
        System.out.println("PAGE after tap3 " + pager.getCurrentItem() + " busy " + busy());
        shot(activity, "3busy");
        waitWork();
        dump(c, activity);
        shot(activity, "3threadsKmeans");
        tap(strip.getChildAt(4));
        waitWork();
        shot(activity, "4resultKmeans");

        tap(strip.getChildAt(2));
        activity.findViewById(R.id.octree).performClick();
        System.out.println("ALG " + c.getAlgorithm());
        tap(strip.getChildAt(3));
        waitWork();
        dump(c, activity);
        shot(activity, "3threadsOctree");
        tap(strip.getChildAt(4));
        waitWork();
        shot(activity, "4resultOctree");

        // delete a thread
        tap(strip.getChildAt(3));
        waitWork();
        ListView list = activity.findViewById(R.id.list);
        System.out.println("LIST children " + list.getChildCount() + " count " + list.getAdapter().getCount());
        ViewPager row = (ViewPager) list.getChildAt(0);
        EmThread first = (EmThread) list.getAdapter().getItem(0);
        row.setCurrentItem(1, false);
        idle();
        shot(activity, "3rowDeletePage");
        View del = row.findViewById(R.id.deleteThread);
        System.out.println("DEL " + del);
        del.performClick();
        waitWork();
        dump(c, activity);
        System.out.println("first color present? " + hasColor(c.getImage(), first.getColor()));
        activity.findViewById(R.id.add_thread).performClick();
        idle();
        DialogFragment add = (DialogFragment) npf.getParentFragmentManager().findFragmentByTag("add_thread");
        System.out.println("ADD dialog " + add);
        ListView addList = add.getDialog().findViewById(R.id.add_thread_list);
        int pos = -1;
        for (int i = 0; i < addList.getAdapter().getCount(); i++)
        {
            EmThread t = (EmThread) addList.getAdapter().getItem(i);
            if (t.getId().equals(first.getId())) pos = i;
        }
        System.out.println("ADD count " + addList.getAdapter().getCount() + " pos " + pos);
        shotView(add.getDialog().getWindow().getDecorView(), "3addDialog");
        addList.performItemClick(null, pos, pos);
        waitWork();
        dump(c, activity);
        System.out.println("first color present? " + hasColor(c.getImage(), first.getColor()));
        tap(strip.getChildAt(4));
        waitWork();
        shot(activity, "4resultAfterEdit");

        // create pattern
        Fixtures.savePattern("taken", 10, 10);
        // restore wizard state? savePattern resets controller!
        System.out.println("after fixture ctrl " + c.getPatternWidth() + "x" + c.getPatternHeight());
    }

    static boolean hasColor(Bitmap b, int color)
    {
        for (int y = 0; y < b.getHeight(); y++) for (int x = 0; x < b.getWidth(); x++) if (b.getPixel(x, y) == color) return true;
        return false;
    }

    static void dump(NewPatternController c, Activity a)
    {
        int sum = 0;
        StringBuilder sb = new StringBuilder();
        for (EmThread t : c.getPatternThreads())
        {
            sum += t.getNumOfStitchesInPattern();
            sb.append(t.getYarn()).append(' ').append(t.getId()).append(' ').append(Integer.toHexString(t.getColor())).append(' ').append(t.getNumOfStitchesInPattern()).append("; ");
        }
        TextView nt = a.findViewById(R.id.number_of_threads);
        System.out.println("THREADS n=" + c.getPatternThreads().size() + " shown=" + nt.getText() + " sum=" + sum + " size " + c.getPatternWidth() + "x" + c.getPatternHeight() + " :: " + sb);
    }
}
