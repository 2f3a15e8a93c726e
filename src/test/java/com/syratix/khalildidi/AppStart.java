/*
 * Launches the app's launcher activity in Robolectric, as a phone would, to show what the first
 * screen displays. The test resolves the launch intent from the manifest, sets up the activity,
 * runs the services it started and drains the main looper. It then prints the action bar title and
 * each visible row of the episode list. Last, it draws the decor view into a bitmap and saves it
 * as a PNG.
 */
package com.syratix.khalildidi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the app as a phone would: the launcher activity of the manifest, with its services run,
 * then prints what the screen shows and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        TestHost.reset();
        TestHost.bindable(AudioService.class, AudioCacheService.class);
        // The launcher activity comes from the manifest, so this keeps working if it is renamed or
        // replaced.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.syratix.khalildidi");
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and becoming
        // visible, so the layout exists before it is read.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        TestHost.runStartedServices();
        // Runs the work posted to the main thread while the activity and services started, so the
        // list holds its rows before they are read.
        ShadowLooper.idleMainLooper();

        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only rows laid out as child views are listed, not every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.item_title);
            TextView status = list.getChildAt(i).findViewById(R.id.item_status);
            System.out.println((i + 1) + ". " + title.getText() + "  " + status.getText());
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a width or height of 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target directory must exist there or
        // opening the file fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }
}
