/*
 * Drives AudioService with Robolectric's ShadowMediaPlayer, in which every track lasts
 * TRACK_MILLIS and any player call made in a wrong state fails the test. Commands reach the
 * service as intents through onStartCommand via send. The main looper's clock is moved with idle,
 * so playback, track ends and retries all happen in virtual time. Every local broadcast is kept in
 * order in broadcasts and read back per action with take. The tests cover play, pause, seek, skip,
 * stop, repeat, shuffle, error skipping, and keeping the playing place when a playlist is
 * reloaded.
 */
package com.lordezo.almoulik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final int TRACK_MILLIS = 1000;
    private static final String BROADCAST = "com.lordezo.almoulik.broadcast.";
    private static final String EXTRA = "com.lordezo.almoulik.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private ShadowMediaPlayer lastPlayer;

    @Before
    public void setUp() {
        // Every data source reports a duration of TRACK_MILLIS and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // ASSERT makes a call in an invalid player state throw; lastPlayer keeps the newest
            // player so a test can raise an error on it.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            lastPlayer = shadow;
        });
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Every broadcast the service sends must carry the DEFAULT category.
                assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
                broadcasts.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private Playlist playlist(String... files) {
        // The name and owner class tie the playlist to Audio300916, the activity that the
        // notification is expected to open.
        Playlist p = build("Audio300916/playlist_0", files);
        service.setPlaylist(p);
        return p;
    }

    private Playlist build(String name, String... files) {
        Playlist.LocalPlaylistBuilder builder = new Playlist.LocalPlaylistBuilder(context);
        builder.name = name;
        builder.ownerClassName = Audio300916.class.getName();
        String[] types = new String[files.length];
        Arrays.fill(types, "file");
        // The same array serves as files, titles and descriptions, so the now-playing text equals
        // the file name, for example "track2.wav".
        return builder.setTracks(files, files, files, types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action);
        // -1 leaves out TRACK_INDEX, so the service keeps its current track.
        if (index != -1) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // idle(0) runs only messages already due and does not move the clock.
        idle(0);
    }

    /** Lets the main looper run for millis of playback. */
    private void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The given extra of each broadcast of that name, in order. */
    private List<Object> take(String name, String extra) {
        List<Object> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + name)) {
                // Takes the value under EXTRA plus the given name, in the order the broadcasts
                // arrived.
                values.add(intent.getExtras().get(EXTRA + extra));
            }
        }
        return values;
    }

    @Test
    public void playPauseResumeSeekSkipAndStop() throws Exception {
        Playlist p = playlist("track1.wav", "track2.wav", "track3.wav");
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList(1), take("TRACK_CHANGED", "TRACK_INDEX"));
        assertEquals(Arrays.asList("track2.wav"), take("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(TRACK_MILLIS, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification shows the track title, and its content intent opens
        // Audio300916 marked as coming from the notification.
        assertEquals("track2.wav", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio300916.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));

        // After 400 ms of play the track is paused, and the 300 ms spent paused must not move the
        // position off 400.
        idle(400);
        send(service.getPauseAction(), -1);
        assertTrue(shadowOf(service).isForegroundStopped());
        idle(300);
        assertEquals(400, service.getCurrentPosition());
        send(service.getPlayAction(), -1);
        assertEquals(400, service.getCurrentPosition());
        // Seeking to 100 also broadcasts POSITION_CHANGED with 100.
        service.seekTo(100);
        idle(0);
        assertEquals(100, service.getCurrentPosition());
        assertEquals(Arrays.asList(100), take("POSITION_CHANGED", "SEEK_POSITION"));

        // A fresh start was asked for: the paused track plays again from the beginning.
        send(service.getPauseAction(), -1);
        // With continue playback off, play restarts the paused track at 0 instead of resuming at
        // 100.
        service.setContinuePlayback(false);
        send(service.getPlayAction(), -1);
        assertEquals(0, service.getCurrentPosition());

        // From index 1, next moves to 2 and previous comes back to track2.wav.
        send(service.getNextAction(), -1);
        assertEquals(2, p.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals("track2.wav", service.getNowPlayingText());

        send(service.getStopAction(), -1);
        assertEquals(-1, service.getDuration());
        assertEquals(AudioService.State.Stopped, p.playerState);
        // A fresh play goes Preparing then Playing, while a resume from pause goes straight to
        // Playing. That gives: first play, pause, resume, pause, fresh play, next, previous, and
        // stop.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Paused", "Preparing", "Playing",
                "Preparing", "Playing", "Preparing", "Playing", "Stopped"), take("STATE_CHANGED", "STATE"));
    }

    /** The index playing after the last track ends, -1 when playback stopped. */
    private int afterLastTrackEnds(Playlist.RepeatMode mode) {
        // Continue playback is turned off so index 2 always starts from 0, and one TRACK_MILLIS
        // later it has ended.
        service.setRepeatMode(mode);
        service.setContinuePlayback(false);
        send(service.getPlayAction(), 2);
        idle(TRACK_MILLIS);
        return service.isStopped() ? -1 : service.getPlaylist().getCurrentIndex();
    }

    @Test
    public void trackEndAdvancesByRepeatMode() {
        playlist("track1.wav", "track2.wav", "track3.wav");
        send(service.getPlayAction(), 0);
        // One track length ends track1.wav and the service moves on by itself.
        idle(TRACK_MILLIS);
        assertEquals("track2.wav", service.getNowPlayingText());
        // OFF stops after the last track, ONE_TRACK plays index 2 again, and ALL_TRACKS wraps
        // round to 0.
        assertEquals(-1, afterLastTrackEnds(Playlist.RepeatMode.OFF));
        assertEquals(2, afterLastTrackEnds(Playlist.RepeatMode.ONE_TRACK));
        assertTrue(service.isPlaying());
        assertEquals(0, afterLastTrackEnds(Playlist.RepeatMode.ALL_TRACKS));
    }

    @Test
    public void shufflePlaysEveryTrackOncePerRound() {
        Playlist p = playlist("track1.wav", "track2.wav", "track3.wav");
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // shuffle builds shuffleOrder, and play starts at its first entry so the walk follows that
        // order from its start.
        p.shuffle();
        send(service.getPlayAction(), p.shuffleOrder.get(0));
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            played.add(p.getCurrentIndex());
            idle(TRACK_MILLIS);
        }
        // Six track lengths give two rounds; each group of three must hold every index exactly
        // once.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(played.subList(0, 3)));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(played.subList(3, 6)));
    }

    @Test
    public void failingTracksAreSkippedUntilAllHaveFailed() {
        Playlist p = playlist("track1.wav", "missing.wav", "track3.wav");
        // missing.wav fails at once with an ERROR broadcast and the service stops; within 2000 ms
        // it is playing index 2.
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Unable to play missing.wav"), take("ERROR", "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        idle(2000);
        assertTrue(service.isPlaying());
        assertEquals(2, p.getCurrentIndex());
        // A track that plays clears the count.
        assertEquals(0, service.errorCount);

        // An error while playing counts too.
        broadcasts.clear();
        // An error raised by the player of track3 also counts, and the service then moves on to
        // index 0.
        lastPlayer.invokeErrorListener(1, 0);
        idle(2000);
        assertEquals(Arrays.asList("Unable to play track3.wav"), take("ERROR", "ERROR_MESSAGE"));
        assertEquals(0, p.getCurrentIndex());

        // Neither track plays, so after two errors the service stays stopped and its last
        // broadcast is ERROR.
        playlist("gone1.wav", "gone2.wav");
        service.errorCount = 0;
        broadcasts.clear();
        send(service.getPlayAction(), 0);
        idle(2000);
        assertEquals(2, service.errorCount);
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("Unable to play gone1.wav", "Unable to play gone2.wav"),
                take("ERROR", "ERROR_MESSAGE"));
        assertEquals(BROADCAST + "ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void reloadedPlaylistKeepsTheServicePlace() {
        playlist("track1.wav", "track2.wav", "track3.wav");
        send(service.getPlayAction(), 2);
        // TRACK3.wav at index 1 of the reloaded list still matches the playing track3.wav, so the
        // playing place moves to 1.
        Playlist reloaded = build("Audio300916/playlist_0", "track0.wav", "TRACK3.wav", "track1.wav");
        AudioService.onPlaylistLoaded(reloaded);
        assertEquals(1, reloaded.getCurrentIndex());
        Playlist other = build("Audio300916/playlist_1", "track3.wav");
        // A playlist with a different name takes no place from the service and keeps index -1.
        AudioService.onPlaylistExpanded(other);
        assertEquals(-1, other.getCurrentIndex());
    }
}
