package cz.alvidor.fit.lagodali.xstitch;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import cz.alvidor.fit.lagodali.xstitch.activities.MainActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZzLookExportTest
{
    static boolean waitFor(BooleanSupplier c) throws Exception
    {
        for (int i = 0; i < 3000 && !c.getAsBoolean(); i++)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        return c.getAsBoolean();
    }

    static void shot(Dialog d, String name) throws Exception
    {
        View v = d.getWindow().getDecorView();
        System.out.println("LOOK shot " + name + " " + v.getWidth() + "x" + v.getHeight());
        if (v.getWidth() == 0) return;
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/exp/" + name + ".png"))
        {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    static MainActivity open(String name) throws Exception
    {
        Fixtures.savePattern(name, 60, 70);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.startEmbroidery(name);
        waitFor(() -> {
            ViewGroup root = a.findViewById(R.id.rootCanvasLayout);
            return root != null && root.getChildCount() > 0;
        });
        return a;
    }

    @Test
    public void pdf() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity a = open("Rose");
        shadowOf(a).clickMenuItem(R.id.action_export_to_pdf);
        ShadowLooper.idleMainLooper();
        MaterialDialog settings = (MaterialDialog) ShadowDialog.getLatestDialog();
        shot(settings, "pdf-1-settings");
        SwitchCompat color = settings.findViewById(R.id.color_switch);
        AppCompatSpinner size = settings.findViewById(R.id.size_spinner);
        System.out.println("LOOK spinner items " + size.getCount() + " " + size.getSelectedItem());
        size.setSelection(1);
        ShadowLooper.idleMainLooper();
        color.performClick();
        ShadowLooper.idleMainLooper();
        shot(settings, "pdf-2-settings-set");
        settings.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Dialog progress = ShadowDialog.getLatestDialog();
        System.out.println("LOOK progress " + ((MaterialDialog) progress).getTitleView().getText() + " showing " + progress.isShowing());
        shot(progress, "pdf-3-progress");
        boolean shared = waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof MaterialDialog && d.isShowing() && d != progress
                    && ((MaterialDialog) d).getActionButton(DialogAction.POSITIVE).getVisibility() == View.VISIBLE
                    && "Share".length() > 0 && ((MaterialDialog) d).getContentView() != null
                    && !((MaterialDialog) d).isIndeterminateProgress();
        });
        MaterialDialog share = (MaterialDialog) ShadowDialog.getLatestDialog();
        System.out.println("LOOK share found " + shared + " title " + share.getTitleView().getText() + " content " + share.getContentView().getText());
        shot(share, "pdf-4-share");
        File pdf = new File(a.getExternalFilesDir(null), "pdf/Rose.pdf");
        System.out.println("LOOK pdf " + pdf + " exists " + pdf.exists() + " size " + pdf.length());
        if (pdf.exists()) java.nio.file.Files.copy(pdf.toPath(), new File("/tmp/exp/Rose.pdf").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        share.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent i = shadowOf(a).getNextStartedActivity();
        System.out.println("LOOK started " + i);
        if (i != null)
        {
            Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("LOOK inner " + inner + " stream " + (inner == null ? null : inner.getParcelableExtra(Intent.EXTRA_STREAM)) + " flags " + (inner == null ? 0 : inner.getFlags()));
        }
    }

    @Test
    public void png() throws Exception
    {
        MainActivity a = open("Tulip");
        shadowOf(a).clickMenuItem(R.id.action_export_to_png);
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("LOOK png dialog " + d);
        shot(d, "png-1-confirm");
        TextView folder = d.findViewById(R.id.folder);
        TextView count = d.findViewById(R.id.pagesCount);
        System.out.println("LOOK folder " + folder.getText() + " pages " + count.getText() + " ext " + Environment.getExternalStorageDirectory());
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Dialog p = ShadowDialog.getLatestDialog();
        System.out.println("LOOK progress " + p + " showing " + p.isShowing());
        shot(p, "png-2-progress");
        File dir = new File(folder.getText().toString());
        int n = Integer.parseInt(count.getText().toString());
        boolean done = waitFor(() -> !p.isShowing());
        String[] files = dir.list();
        if (files != null) Arrays.sort(files);
        System.out.println("LOOK done " + done + " files " + Arrays.toString(files));
        if (files != null) for (String f : files)
            java.nio.file.Files.copy(new File(dir, f).toPath(), new File("/tmp/exp/png-" + f).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        System.out.println("LOOK toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
