/*
 * Calls Audio300916_PlaylistManager's onHandleIntent directly on the test thread, then idles the
 * main looper so its local broadcasts are delivered. Each result is the list of broadcast names
 * followed by the status that readStatus stores. The current playlist is static state set through
 * setCurrentPlaylist and getCurrentPlaylist, so each test sets it before acting. p.json, written
 * into the app's private files by one step, is read by the later steps of the same test.
 */
package com.lordezo.almoulik;

import static com.lordezo.almoulik.Audio300916_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private Audio300916_PlaylistManager manager;
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() {
        manager = Robolectric.buildService(Audio300916_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips KEY_PREFIX and "broadcast.", leaving names such as "PLAYLIST_SAVED".
                received.add(intent.getAction().substring(KEY_PREFIX.length() + "broadcast.".length()));
            }
        }, filter);
    }

    /** Handles the intent and returns the broadcasts' names followed by the stored status. */
    private List<String> handle(Intent intent) {
        received.clear();
        // Runs the handler on the calling thread, so the work is done when the call returns.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The status is appended last, for example PLAYLIST_EXPANDED, PLAYLIST_SAVED, then SAVED.
        received.add(readStatus(manager).name());
        return received;
    }

    private Intent intent(String action, String filename) {
        return new Intent(action, null, manager, Audio300916_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename);
    }

    private static Playlist placeholder() {
        // Builds with a null context and with the same name the expanded list keeps, so
        // isSamePlaylist can match the two.
        Playlist.LocalPlaylistBuilder builder = new Playlist.LocalPlaylistBuilder(null);
        builder.name = "Audio300916/playlist_0";
        return builder.build();
    }

    @Test
    public void expandSavesAndTheFileLoadsFresh() {
        setCurrentPlaylist(placeholder());
        // The four array resources fill the tracks, and SAVE_AFTER_EXPANDING writes the result to
        // p.json in the same call.
        Intent expand = intent(ACTION_EXPAND, "p.json")
                .putExtra(EXTRA_FILES_RES_ID, R.array.Audio300916_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio300916_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio300916_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio300916_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "SAVED"), handle(expand));
        Playlist expanded = getCurrentPlaylist();
        assertEquals("Morning Tone", expanded.getTrack(0).title);
        assertTrue(expanded.isSamePlaylist(placeholder()));

        // Expanding again while the service plays the third track keeps that place.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        audio.get().setPlaylist(expanded);
        audio.get().onStartCommand(new Intent(audio.get().getPlayAction())
                .putExtra("com.lordezo.almoulik.extra.TRACK_INDEX", 2), 0, 1);
        handle(expand);
        assertEquals(2, getCurrentPlaylist().getCurrentIndex());
        audio.destroy();

        // Clearing the current playlist makes LOAD read p.json, which counts as FRESH because it
        // was just saved.
        setCurrentPlaylist(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "FRESH"), handle(intent(ACTION_LOAD, "p.json")));
        assertEquals(expanded.tracks, getCurrentPlaylist().tracks);
    }

    @Test
    public void loadReportsMissingStaleAndBrokenFiles() throws Exception {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "NOT_FOUND"), handle(intent(ACTION_LOAD, "p.json")));

        Playlist old = placeholder();
        // A timestamp 25 hours old is kept by the save, so a plain LOAD reports STALE, while the
        // intent from createLoadIntent loads the same file and reports FRESH.
        old.timestampMillis = System.currentTimeMillis() - 25 * 3600 * 1000L;
        setCurrentPlaylist(old);
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "SAVED"), handle(intent(ACTION_SAVE, "p.json")));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "STALE"), handle(intent(ACTION_LOAD, "p.json")));
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "FRESH"), handle(createLoadIntent(manager, "p.json")));

        // A truncated JSON body fails to parse, giving PLAYLIST_NOT_LOADED with ERROR_LOADING; an
        // empty file name instead gives an ERROR broadcast.
        try (OutputStream out = manager.openFileOutput("p.json", Context.MODE_PRIVATE)) {
            out.write("{\"tracks\":".getBytes());
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "ERROR_LOADING"), handle(intent(ACTION_LOAD, "p.json")));
        assertEquals(Arrays.asList("ERROR", "ERROR_LOADING"), handle(intent(ACTION_LOAD, "")));
    }

    @Test
    public void expandAndSaveWithoutPlaylistFailAndCancelStopsLoading() {
        setCurrentPlaylist(null);
        assertEquals(Arrays.asList("ERROR", "ERROR_EXPANDING"), handle(intent(ACTION_EXPAND, "p.json")));
        assertEquals(Arrays.asList("ERROR", "ERROR_SAVING"), handle(intent(ACTION_SAVE, "p.json")));

        // CANCEL goes through onStartCommand rather than handle, and the next LOAD then reports
        // CANCELLED_LOADING.
        manager.onStartCommand(intent(ACTION_CANCEL, null), 0, 1);
        assertEquals(Arrays.asList("ERROR", "CANCELLED_LOADING"), handle(intent(ACTION_LOAD, "p.json")));
    }
}
