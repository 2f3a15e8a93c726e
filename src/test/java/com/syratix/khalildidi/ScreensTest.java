/*
 * Drives three screens through Robolectric and checks what a user would see. A tap on the list's
 * second row must open the episode screen on that row. Picking a play mode in the preference
 * dialog must change both the summary and the stored mode. Each scrim layout must paint its
 * foreground over the top and bottom system insets. setUp clears TestHost's shared static state
 * first, so services or a broadcast manager left by one test cannot answer the next.
 */
package com.syratix.khalildidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The list screen opening an episode, the settings screen, and the scrim layouts.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() {
        // Without this, a service instance cached by an earlier test would still be bound here,
        // and its receivers would stay registered.
        TestHost.reset();
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingARowOpensTheEpisodeScreenOnThatEpisode() {
        // Must run before buildActivity, because only bind intents registered beforehand get a
        // binder when the screen binds during setup.
        TestHost.bindable(AudioService.class, AudioCacheService.class);
        Podcast13720 list = Robolectric.buildActivity(Podcast13720.class).setup().get();
        // Lets the adapter fill and lay out its rows; findViewHolderForAdapterPosition returns
        // null for a row that has not been laid out.
        ShadowLooper.idleMainLooper();
        RecyclerView recycler = list.findViewById(R.id.recycler);
        // Adapter position 1 is the second entry, so the episode screen should show titles[1] and
        // the one-based "2 of 3".
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();

        // Robolectric only records the start, so the test builds the episode activity itself from
        // that intent and its extras.
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast13720_Episode.class.getName(), started.getComponent().getClassName());
        Podcast13720_Episode episode =
                Robolectric.buildActivity(Podcast13720_Episode.class, started).setup().get();
        String[] titles = list.getResources().getStringArray(R.array.Podcast13720_track_titles);
        String[] descriptions =
                list.getResources().getStringArray(R.array.Podcast13720_track_descriptions);
        assertEquals(titles[1], text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals(descriptions[1], text(episode, R.id.description_text));
        // The episode screen keeps the list screen's title and turns on up navigation.
        assertEquals(list.getString(R.string.Podcast13720_activity_title),
                episode.getSupportActionBar().getTitle().toString());
        assertTrue((episode.getSupportActionBar().getDisplayOptions()
                & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void choosingAPlayModeUpdatesTheSummaryAndTheStoredMode() {
        PodcastPreferences settings = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings
                .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        List<String> names = new ArrayList<>();
        for (PlayerType type : PlayerType.values()) {
            names.add(type.name());
        }
        List<String> values = new ArrayList<>();
        for (CharSequence value : playMode.getEntryValues()) {
            values.add(value.toString());
        }
        // Entry values must equal the enum names in declaration order, because one dialog position
        // indexes both lists below.
        assertEquals(names, values);

        int download = values.indexOf(PlayerType.DOWNLOAD.name());
        // Assumes the play-mode preference is the first row of the fragment's list; clicking it
        // opens the choice dialog.
        fragment.getListView().findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(names.size(), dialog.getListView().getAdapter().getCount());
        // Clicks the DOWNLOAD row with a null view, using its index as both position and id.
        dialog.getListView().performItemClick(null, download, download);
        // Lets the dialog dismiss and the change reach the preference before the asserts.
        ShadowLooper.idleMainLooper();

        // The summary must show the readable entry at that index, not the enum name.
        assertEquals(playMode.getEntries()[download].toString(), playMode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(settings));
    }

    /** Records the rectangles a drawable fills. */
    private static final class RectCanvas extends Canvas {
        /**
         * Filled in draw order; each rectangle is copied at the time of the call, so a Rect the
         * caller reuses cannot change it later.
         */
        final List<Rect> rects = new ArrayList<>();

        @Override
        public void drawRect(Rect rect, Paint paint) {
            rects.add(new Rect(rect));
        }
    }

    @Test
    public void scrimLayoutsPaintTheirDrawableOverTheInsets() {
        Context context = RuntimeEnvironment.getApplication();
        // Supplies the foreground colour the way layout inflation would.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#80000000").build();
        View[] layouts = {
                new ScrimInsetsFrameLayout(context, attrs),
                new ScrimInsetsLinearLayout(context, attrs),
                new ScrimInsetsRelativeLayout(context, attrs),
        };
        for (View layout : layouts) {
            // Top inset 24 and bottom inset 48, applied before layout so the strips are known when
            // drawing.
            layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(0, 24, 0, 48)).build());
            // For 200x400 bounds the expected strips are (0,0,200,24) at the top and
            // (0,400-48=352,200,400) at the bottom.
            layout.layout(0, 0, 200, 400);
            RectCanvas canvas = new RectCanvas();
            layout.draw(canvas);
            String name = layout.getClass().getSimpleName();
            // The failure message names the layout class and lists every rectangle it drew.
            assertTrue(name + " " + canvas.rects, canvas.rects.contains(new Rect(0, 0, 200, 24)));
            assertTrue(name + " " + canvas.rects, canvas.rects.contains(new Rect(0, 352, 200, 400)));
        }
    }
}
