/*
 * Plays a playlist's tracks with one MediaPlayer at a time. Start commands with the PLAY, PAUSE,
 * STOP, PREVIOUS and NEXT actions drive play and playTrack, which open an asset or a URL and
 * prepare it asynchronously. The player's prepared, completion and error callbacks then start the
 * track, advance through the Playlist, or retry after a failure. Every state change goes through
 * setState, which broadcasts it, mirrors it into the playlist and keeps the service in the
 * foreground while playing. Bound clients reach the getters through a ServiceBinder, and the
 * static instance lets a reloaded playlist keep the service's current track.
 */
package com.lordezo.almoulik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer, started with the action intents below, and
 * reports its state, track and errors to the screen through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from playTrack until onPrepared. Only Playing and Paused count as prepared,
     * which is when the player may be queried or sought.
     */
    enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Start commands carry one of these actions; clients get them through the get...Action
     * methods.
     */
    private static final String ACTION_PREFIX = "com.lordezo.almoulik.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    static final String EXTRA_TRACK_INDEX = "com.lordezo.almoulik.extra.TRACK_INDEX";
    static final String EXTRA_STATE = "com.lordezo.almoulik.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.lordezo.almoulik.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.lordezo.almoulik.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.lordezo.almoulik.extra.ERROR_MESSAGE";

    /**
     * Each broadcast carries the default category and its matching extra: the state name, the
     * now-playing text, the sought position, the new track index or the error text.
     */
    static final String BROADCAST_STATE_CHANGED = "com.lordezo.almoulik.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.lordezo.almoulik.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.lordezo.almoulik.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.lordezo.almoulik.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.lordezo.almoulik.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    /**
     * The foreground notification's id; posting again with it replaces the notification already
     * shown.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * How long the error text of a failed track stays shown before the next track is tried.
     */
    private static final long ERROR_SHOW_MILLIS = 2000;

    /**
     * The running instance, read by onPlaylistLoaded and onPlaylistExpanded on the manager's
     * worker thread.
     */
    private static volatile AudioService instance;

    /**
     * Failed tracks since the last track that played; at the playlist's size playback stops.
     */
    public int errorCount;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Mirrored into playlist.playerState by setState.
     */
    private State state = State.Stopped;
    /**
     * Read and reset by play; it is false only between setContinuePlayback(false) and the next
     * PLAY.
     */
    private boolean continuePlayback = true;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Bound to the main looper, where start commands also arrive, so the delayed retry runs on the
     * same thread as the rest of playback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable playNextTrack = new Runnable() {
        @Override
        public void run() {
            // Advances the same way as the NEXT action.
            playTrack(playlist.next(Playlist.AdvanceTrigger.MANUAL));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O on; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Read from other threads through the volatile field.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause is ignored unless the track is playing, so a track that is still preparing is
            // not paused.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // -1 means there is no track to go to, and the current track keeps playing.
                int index = playlist.previous();
                if (index != -1) {
                    playTrack(index);
                }
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                int index = playlist.next(Playlist.AdvanceTrigger.MANUAL);
                if (index != -1) {
                    playTrack(index);
                }
            }
        }
        // If the process is killed, the system does not restart the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing the player also cancels any pending retry.
        releasePlayer();
        stopForeground(true);
        // A newer instance may already have replaced the field, so only this service's own
        // reference is cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Index -1 means the playlist's current track, or its start track when none is chosen. The
     * paused current track resumes unless setContinuePlayback(false) asked for a fresh start; the
     * flag holds for this one request only.
     */
    private void play(int index) {
        // Example: after setContinuePlayback(false), a PLAY of the paused current track restarts
        // it from the beginning through playTrack, and the next PLAY resumes again.
        boolean resume = continuePlayback;
        continuePlayback = true;
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index == -1) {
            // With no current index, -1 falls back to the playlist's startIndex.
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : playlist.startIndex;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // Compared by normalized URI, so a reloaded playlist's copy of the playing track still
        // counts as the same track.
        boolean sameTrack = state != State.Stopped && AudioItem.isSame(currentItem, playlist.getTrack(index));
        if (resume && sameTrack) {
            playlist.setCurrentIndex(index);
            // A track that is playing or preparing is left as it is; only a paused one is started
            // again.
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
        } else {
            playTrack(index);
        }
    }

    /**
     * Opens the track and prepares it asynchronously; onPrepared starts it.
     */
    private void playTrack(int index) {
        // Releasing first drops the old player and any pending retry, so a manual skip during the
        // error pause wins over the retry.
        releasePlayer();
        AudioItem item = playlist.getTrack(index);
        playlist.setCurrentIndex(index);
        // TRACK_CHANGED is sent only when the URI differs, so replaying the same track sends only
        // the state and the text.
        boolean changed = !AudioItem.isSame(currentItem, item);
        currentItem = item;
        if (changed) {
            Intent trackIntent = new Intent(BROADCAST_TRACK_CHANGED);
            trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
            broadcast(trackIntent);
        }
        setState(State.Preparing);
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(textIntent);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Example: folder "audio" and uri "a.mp3" open the asset "audio/a.mp3"; an empty
                // folder uses the uri as the path.
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // setDataSource has taken what it needs from the descriptor, so it can be closed
                // before preparing.
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once, and onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            // Failures to open the track take the same path as player errors.
            onTrackFailed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A track that prepared resets the count, so only failures in a row add up.
        errorCount = 0;
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // TRACK_END lets the playlist apply its repeat and shuffle rules. -1 means nothing
        // follows, which stops the service.
        int index = playlist.next(Playlist.AdvanceTrigger.TRACK_END);
        if (index == -1) {
            stopPlayback();
        } else {
            playTrack(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onTrackFailed();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Reports the failed track and, once its error has been shown for ERROR_SHOW_MILLIS, moves on
     * to the next one, until every track of the playlist has failed; then playback stops. The
     * error is sent after the stop so it stays shown.
     */
    private void onTrackFailed() {
        errorCount++;
        Intent errorIntent = new Intent(BROADCAST_ERROR);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, getNowPlayingText()));
        // Example: with 3 tracks, the third failure in a row stops playback, while the first two
        // each wait 2 seconds and then try the next track.
        if (errorCount >= playlist.size()) {
            stopPlayback();
        } else {
            releasePlayer();
            // Stopped also takes the service out of the foreground while it waits.
            setState(State.Stopped);
            handler.postDelayed(playNextTrack, ERROR_SHOW_MILLIS);
        }
        broadcast(errorIntent);
    }

    private void stopPlayback() {
        releasePlayer();
        setState(State.Stopped);
        // stopSelf ends the started service, but it stays alive while clients are bound to it.
        stopSelf();
    }

    private void releasePlayer() {
        handler.removeCallbacks(playNextTrack);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Records the state on the service and its playlist, broadcasts it, and keeps the service in
     * the foreground exactly while it plays.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent stateIntent = new Intent(BROADCAST_STATE_CHANGED);
        stateIntent.putExtra(EXTRA_STATE, newState.name());
        broadcast(stateIntent);
        // Each Playing state posts the notification again with the current text. Preparing leaves
        // the foreground state as it was, so moving between tracks keeps the notification.
        if (newState == State.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != State.Preparing) {
            stopForeground(true);
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows the now-playing text; a tap opens the playlist's owner screen, or the app's launch
     * screen when the playlist names none.
     */
    private Notification buildNotification() {
        Intent openIntent;
        // ownerClassName is used as the full class name of a component in this package.
        if (playlist.ownerClassName != null) {
            openIntent = new Intent().setClassName(this, playlist.ownerClassName);
        } else {
            openIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        // The extra lets the opened screen tell that the notification started it.
        openIntent.putExtra("fromNotification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setContentTitle(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(contentIntent)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist p) {
        // Replacing the playlist does not stop or restart the current track.
        playlist = p;
    }

    Playlist.RepeatMode getRepeatMode() {
        // Defaults apply while no playlist is set.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode m) {
        if (playlist != null) {
            playlist.repeatMode = m;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    State getState() {
        return state;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /**
     * -1 until the track is prepared.
     */
    int getDuration() {
        // Only in Playing or Paused; while the track is preparing, the player cannot report a
        // duration yet.
        return isPrepared() ? player.getDuration() : -1;
    }

    int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    /**
     * Ignored until the track is prepared.
     */
    void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            Intent positionIntent = new Intent(BROADCAST_POSITION_CHANGED);
            // The requested position is broadcast at once, without waiting for the seek to finish.
            positionIntent.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcast(positionIntent);
        }
    }

    private boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    static void onPlaylistLoaded(Playlist p) {
        keepPlace(p);
    }

    static void onPlaylistExpanded(Playlist p) {
        keepPlace(p);
    }

    /**
     * When the running service plays this same playlist, points p at the service's track (by URI)
     * so a reloaded playlist keeps the service's place.
     */
    private static void keepPlace(Playlist p) {
        // Read once into a local, so the checks below all see the same service even if onDestroy
        // clears the field meanwhile.
        AudioService service = instance;
        if (service == null || !p.isSamePlaylist(service.playlist)) {
            return;
        }
        for (int i = 0; i < p.size(); i++) {
            // The first match by normalized URI wins; with no match, p's current index stays as it
            // was.
            if (AudioItem.isSame(service.currentItem, p.getTrack(i))) {
                p.setCurrentIndex(i);
                return;
            }
        }
    }
}
