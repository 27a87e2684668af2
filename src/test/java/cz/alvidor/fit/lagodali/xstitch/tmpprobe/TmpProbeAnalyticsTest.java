package cz.alvidor.fit.lagodali.xstitch.tmpprobe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import cz.alvidor.fit.lagodali.xstitch.analytics.DrawerItemEvent;
import cz.alvidor.fit.lagodali.xstitch.analytics.FirebaseTracker;

@RunWith(RobolectricTestRunner.class)
public class TmpProbeAnalyticsTest
{
    @Test
    public void probe() throws Exception
    {
        ShadowLooper.idleMainLooper();
        Thread.sleep(500);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) System.out.println("BEFORE " + item.type + " " + item.tag + " " + item.msg);
        ShadowLog.clear();
        FirebaseTracker.log(new DrawerItemEvent(DrawerItemEvent.Action.GUIDE));
        FirebaseTracker.log(new DrawerItemEvent(DrawerItemEvent.Action.EMBROIDERY));
        for (int i = 0; i < 10; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(100); }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) System.out.println("AFTER " + item.type + " " + item.tag + " " + item.msg);
    }
}
