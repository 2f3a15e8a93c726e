/*
 * Checks that the list screen, opened with AudioService and AudioCacheService registered in
 * TestHost, has one adapter item per entry of the track title array. Each item's uri must equal
 * the track file at the same index, and each row's title text the title at that index.
 */
package com.syratix.khalildidi;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Before
    public void setUp() {
        TestHost.reset();
        TestHost.bindable(AudioService.class, AudioCacheService.class);
    }

    @Test
    public void listShowsTheEpisodesOfTheResourceArrays() {
        Podcast13720 activity = Robolectric.buildActivity(Podcast13720.class).setup().get();
        Resources resources = activity.getResources();
        String[] titles = resources.getStringArray(R.array.Podcast13720_track_titles);
        String[] files = resources.getStringArray(R.array.Podcast13720_track_files);

        RecyclerView list = activity.findViewById(R.id.recycler);
        TrackAdapter adapter = (TrackAdapter) list.getAdapter();
        assertEquals(titles.length, adapter.getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(files[i], ((AudioItem) adapter.getItem(i)).uri);
            // Child i equals adapter position i only while every row is laid out from position 0.
            TextView row = list.getChildAt(i).findViewById(R.id.item_title);
            assertEquals(titles[i], row.getText().toString());
        }
    }
}
