package com.syratix.khalildidi;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
@RunWith(RobolectricTestRunner.class)
public class ScratchPlaylistDebug {
    @Test
    public void t() throws Exception {
        Podcast13720_PlaylistManager m = Robolectric.buildService(Podcast13720_PlaylistManager.class).create().get();
        Intent i = Podcast13720_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), "x.json");
        m.onStartCommand(i, 0, 1);
        for (int k = 0; k < 50; k++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
        System.out.println("STATUS " + Podcast13720_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        for (Thread t : Thread.getAllStackTraces().keySet()) System.out.println("THREAD " + t.getName() + " " + t.getState());
        java.lang.reflect.Field f = android.app.IntentService.class.getDeclaredField("mServiceLooper"); f.setAccessible(true);
        android.os.Looper l = (android.os.Looper) f.get(m);
        System.out.println("LOOPER " + l + " paused=" + org.robolectric.Shadows.shadowOf(l).isPaused());
        for (StackTraceElement e : l.getThread().getStackTrace()) System.out.println("  at " + e);
    }
}
