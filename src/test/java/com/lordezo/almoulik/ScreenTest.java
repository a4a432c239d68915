/*
 * Robolectric tests that drive the Audio300916 screen, started and stopped through AppHost. Each
 * test calls open() to start the screen and keep its RecyclerView, then clicks rows, long-presses
 * rows or checks the controls, and reads back views, dialogs, started intents or files. start()
 * installs a media info provider before any screen exists, and stop() closes the screen after
 * every test. The cache test writes its file before open(), because the screen reads that file
 * while it starts.
 */
package com.lordezo.almoulik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.class)
public class ScreenTest {
    private Audio300916 screen;
    private RecyclerView rows;

    @Before
    public void start() {
        // Every data source reports a 2000 ms duration and a preparation delay of 0, so any track
        // the screen plays has media info for ShadowMediaPlayer to use.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    private void open() {
        screen = AppHost.start(Audio300916.class);
        rows = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    @After
    public void stop() {
        AppHost.stop();
    }

    @Test
    public void opensWithTheShippedPlaylist() {
        open();
        assertEquals("Audio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        // getChildCount counts only the rows that are laid out, so this check expects all three
        // shipped tracks to fit on screen.
        assertEquals(3, rows.getChildCount());
        String[] titles = { "Morning Tone", "Evening Chime", "Night Pulse" };
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], text(rows.getChildAt(i), R.id.title));
        }
        // With nothing playing, play is shown and pause is gone. The seek bar stays at 0 and is
        // disabled, and both time labels read "0:00".
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(0, seekBar.getProgress());
        assertFalse(seekBar.isEnabled());
        View controls = screen.findViewById(R.id.music_controls);
        assertEquals("0:00", text(controls, R.id.time_current));
        assertEquals("0:00", text(controls, R.id.time_total));
        assertEquals("No track", text(controls, R.id.track_title));
    }

    @Test
    public void tapOnARowPlaysItAndMarksItCurrent() {
        open();
        rows.getChildAt(1).performClick();
        // The checks below run only after AppHost.idle(), so whatever the click started has been
        // processed by then.
        AppHost.idle();
        assertEquals("Evening Chime", text(screen.findViewById(R.id.music_controls), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The current row is shown by a bold title (see bold()). Only row 1 should be bold after
        // tapping it.
        assertTrue(bold(rows.getChildAt(1)));
        assertFalse(bold(rows.getChildAt(0)));
    }

    @Test
    public void longPressOnARowOpensItsMenuAndSharesTheTrack() {
        open();
        // performLongClick returns true only when a long-click listener consumed the press, so
        // this also proves that the row has one.
        assertTrue(rows.getChildAt(0).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // Share is expected to be the last menu item, so its index is count - 1, for example 3
        // when the menu has four items.
        assertEquals("Share", items.getItem(items.getCount() - 1).toString());
        shadowOf(menu).clickOnItem(items.getCount() - 1);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Morning Tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void opensTheCacheWhichMergesAndDeletesTheScreensOwnCacheFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setItem("http://127.0.0.1/a.mp3", true);
        // The file is saved under the screen's own cache name before open(), so it already exists
        // when the screen starts.
        own.save(context, "Audio300916_cache.dat");
        open();
        // After the start, the entry is in the shared "audio_cache.dat" cache. The per-screen file
        // is gone from disk and is reported as not found.
        assertTrue(AudioCacheService.getCache("audio_cache.dat").isDownloaded("http://127.0.0.1/a.mp3"));
        assertFalse(context.getFileStreamPath("Audio300916_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(context, "Audio300916_cache.dat"));
    }

    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }

    private static boolean bold(View row) {
        Typeface face = ((TextView) row.findViewById(R.id.title)).getTypeface();
        // A null typeface counts as not bold. The style must equal BOLD exactly, so BOLD_ITALIC
        // would fail this check.
        return face != null && face.getStyle() == Typeface.BOLD;
    }
}
