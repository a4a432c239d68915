/*
 * Runs playlist work on a background worker queue. LOAD reads a playlist file through a
 * Playlist.Persister and can reject it as stale. EXPAND builds a new playlist from four
 * string-array resources through a Playlist.Expander. SAVE writes the current playlist back to a
 * file. Each step records a PlaylistStatus in a volatile field and in private SharedPreferences,
 * so static helpers such as isExpanding can check progress from any context, and results go out as
 * local broadcasts while the loaded or expanded playlist is kept in a static field shared with
 * callers.
 */
package com.lordezo.almoulik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This Service loads, expands and saves playlists in the background and
 * reports the results through local broadcasts. The filename of the playlist
 * is passed in the EXTRA_FILENAME Extra of its Intent.
 */
public class Audio300916_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of the service and read by callers through getCurrentPlaylist. It
     * is replaced after each successful load or expand and is the source for EXPAND and SAVE
     * requests.
     */
    private static Playlist currentPlaylist;

    /**
     * Public prefix for actions and broadcasts; the extras below use a separate prefix without the
     * Audio300916 part, so extra keys do not start with this prefix.
     */
    public static final String KEY_PREFIX =
            "com.lordezo.almoulik.Audio300916.PlaylistManager.";

    private static final String ACTION_PREFIX =
            KEY_PREFIX + "action.";
    public static final String ACTION_LOAD =
            ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE =
            ACTION_PREFIX + "SAVE";
    /**
     * CANCEL is handled in onStartCommand, so it does not wait in the queue behind work that is
     * already running.
     */
    public static final String ACTION_CANCEL =
            ACTION_PREFIX + "CANCEL";


    /**
     * Written by setStatus on the worker thread and read in onDestroy and by the broadcast
     * helpers; volatile so other threads see the latest value.
     */
    private volatile PlaylistStatus currentStatus =
        PlaylistStatus.UNKNOWN;

    private static final String INTENT_EXTRA_PREFIX =
            "com.lordezo.almoulik.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME =
            INTENT_EXTRA_PREFIX + "FILENAME";
    /**
     * These four extras hold array resource ids for EXPAND; their arrays are fetched with
     * getStringArray and passed to the expander in the order files, titles, descriptions, track
     * types.
     */
    public static final String EXTRA_FILES_RES_ID =
            INTENT_EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Private, so only createLoadIntent can set it; a LOAD intent built elsewhere falls back to
     * the default in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Honoured only when the expand succeeds; the save then goes to the EXTRA_FILENAME of the same
     * intent.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name() in error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS =
            INTENT_EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PREFIX =
            KEY_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    /**
     * Set by a CANCEL intent in onStartCommand on the main thread and checked by onHandleIntent on
     * the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any start request is handled, so every broadcast
     * helper can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Responsible for loading and saving the playlist.
     */
    private volatile Playlist.Persister loader;

    /**
     * Responsible for expanding the playlist.
     */
    private volatile Playlist.Expander expander;

    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Audio300916_PlaylistManager() {

        super("Audio300916_PlaylistManager");

    }

    /**
     * Returns a new Intent with a LOAD action, an EXTRA_FILENAME extra set to the passed in String
     * and a maximum age of 0, so that the age of the playlist file is not checked.
     * @param context   the context
     * @param filename  the filename of the playlist file to be loaded.
     * @return          a new Intent that starts this Service.
     */
    static Intent createLoadIntent(
            Context context,
            String  filename) {

        // The explicit class makes this intent start only this service, while the action selects
        // the LOAD branch in onHandleIntent.
        Intent intent =
                new Intent(
                        Audio300916_PlaylistManager.ACTION_LOAD,
                        null,
                        context,
                        Audio300916_PlaylistManager.class);

        intent.putExtra(Audio300916_PlaylistManager.EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, since that check runs only for a positive
        // maximum.
        intent.putExtra(Audio300916_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;

    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this); // get the broadcast manager
    }

    /**
     * Loads a playlist. If maxageMillis is positive, this method checks the age
     * of the playlist file against this maximum age and if it is too old,
     * errors out with a STALE status.
     * @param filename      the filename of the playlist file to be loaded.
     * @param maxageMillis  if greater than 0, the age of the playlist file is
     *                      checked against this maximum age.
     * @return              the loaded Playlist object or null in case of any
     *                      problems.
     */
    private Playlist loadPlaylist(
            String  filename,
            long    maxageMillis) {

        // Stays null on every failure path, so the caller treats null as not loaded and uses
        // currentStatus to tell why.
        Playlist playlist =
                null;

        // Stored in the field rather than a local so onStartCommand and onDestroy can mark this
        // load as CANCELLED while it runs.
        loader =
                new Playlist.Persister();

        if (loader != null) {

            try {

                // Taken before the load starts, so the age is measured against the moment the
                // request began rather than when reading finished.
                long nowMillis =
                        System.currentTimeMillis();

                loader.load(this, filename);

                // A failed load is reported as ERROR_LOADING; a cancelled one returns without a
                // status, and the caller reports it.
                if (loader.state ==
                        Playlist.Persister.State.FAILED) {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                }

                // After cancellation no status is set here, which leaves LOADING in place until
                // onHandleIntent records CANCELLED_LOADING.
                if (loader.isCancelled() ||
                    loader.state ==
                            Playlist.Persister.State.FAILED) {

                    return null;

                }

                // Example: with a limit of 86400000 ms and a file timestamp 90000000 ms before
                // nowMillis, ageMillis is 90000000, which exceeds the limit and yields STALE. A
                // timestamp later than nowMillis gives a negative age and is also STALE.
                long ageMillis =
                        nowMillis -
                        loader.timestampMillis;

                if (maxageMillis > 0L) {

                    if (ageMillis < 0L ||
                        ageMillis > maxageMillis) {

                        setStatus(PlaylistStatus.STALE);

                        return null;

                    }

                }

                // Built only after the age check passes, from the data the persister loaded.
                playlist =
                        new Playlist(loader, this, (byte) 0);

                // Loaded a fresh playlist
                setStatus(PlaylistStatus.FRESH);

                // Notifies AudioService before onHandleIntent stores the playlist in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(
                        playlist);

            } catch (FileNotFoundException e) {

                // A missing file gets its own NOT_FOUND status, separate from read errors, and
                // callers see it in the not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();

                // Any other IOException from the try block maps to ERROR_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        return playlist;

    }

    /**
     * Reads the status that storeStatus persisted, from the same preferences file and key, so it
     * works from any context without a running service. With no stored entry it returns UNKNOWN.
     * Enum.valueOf throws IllegalArgumentException for text that is not a constant name, but
     * storeStatus writes name(), which matches.
     */
    static PlaylistStatus readStatus(
            ContextWrapper wrapper) {

        PlaylistStatus status =
                PlaylistStatus.UNKNOWN;

        SharedPreferences sp =
                wrapper.getSharedPreferences("com.lordezo.almoulik.Audio300916.PlaylistManager", MODE_PRIVATE);

        if (sp != null &&
            sp.contains("STATUS")) {

            status =
                    PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        }

        return status;

    }

    /**
     * Updates the in-memory status first and then persists it, so the broadcast helpers reading
     * currentStatus and static readers using readStatus agree.
     */
    private void setStatus(
            PlaylistStatus status) {

        this.currentStatus =
                status;

        storeStatus("STATUS", this.currentStatus);

    }

    /**
     * commit() writes synchronously, so the status is stored before the next step runs. Every
     * setStatus call is on the worker thread, which keeps this disk write off the main thread.
     */
    private void storeStatus(
            String      key,
            PlaylistStatus   value) {

        SharedPreferences sp =
                getSharedPreferences("com.lordezo.almoulik.Audio300916.PlaylistManager", MODE_PRIVATE);

        if (sp != null) {

            SharedPreferences.Editor editor =
                    sp.edit();

            if (editor != null) {

                 // Stored as the enum constant's name so readStatus can turn it back with valueOf.
                 editor.putString(key, value.name());

                editor.commit();

            }

        }

    }

    /**
     * Broadcasts an Intent with action BROADCAST_ERROR, with category DEFAULT, with
     * its EXTRA_FILENAME extra set to filename if filename is not null, with its
     * EXTRA_PLAYLIST_ID set to playlistId if playlistId is not null and with its
     * EXTRA_STATUS extra set to the current status.
     */
    private void broadcastError(
            String  filename,
            String  playlistId) {

        final Intent i =
                new Intent();

        i.setAction(BROADCAST_ERROR);

        i.addCategory(Intent.CATEGORY_DEFAULT);

        // Reads currentStatus, so callers must set the error status first; every call site here
        // does that.
        i.putExtra(EXTRA_STATUS,
                this.currentStatus.name());

        if (filename != null) {

            i.putExtra(EXTRA_FILENAME,
                    filename);

        }

        if (playlistId != null) {

            i.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);

        }

        // A local broadcast reaches only receivers registered in this app's process.
        broadcastManager.sendBroadcast(i);

    }

    /**
     * Returns the same public prefix used for actions and broadcasts.
     */
    public static String getKeyPrefix() {

        return
                Audio300916_PlaylistManager.KEY_PREFIX;

    }

    /**
     * Sent only after Persister.save returns without an exception.
     */
    private void broadcastSaved(
            String filename) {

        final Intent i =
                new Intent();

        i.setAction(Audio300916_PlaylistManager.BROADCAST_PLAYLIST_SAVED);

        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(Audio300916_PlaylistManager.EXTRA_FILENAME,
                filename);

        broadcastManager.sendBroadcast(i);

    }

    static Playlist getCurrentPlaylist() {

        return
                Audio300916_PlaylistManager.currentPlaylist;

    }

    /**
     * Lets other code in the process replace the shared playlist; the service itself also
     * overwrites it after a load or expand.
     */
    static void setCurrentPlaylist(
            Playlist playlist) {

        Audio300916_PlaylistManager.currentPlaylist =
                playlist;

    }

    /**
     * Reads the persisted status, which holds the most recent setStatus value, so it reflects the
     * last recorded step even when no service instance exists.
     */
    static boolean isExpanding(
            ContextWrapper wrapper) {

        PlaylistStatus status =
                Audio300916_PlaylistManager.readStatus(
                        wrapper);

        return
                status ==
                PlaylistStatus.EXPANDING;

    }

    /**
     * True only while the last recorded status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(
            ContextWrapper wrapper) {

        PlaylistStatus status =
                Audio300916_PlaylistManager.readStatus(
                        wrapper);

        return
                status ==
                PlaylistStatus.LOADING ||
                status ==
                PlaylistStatus.EXPANDING;

    }

    /**
     * True only while the last recorded status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(
            ContextWrapper wrapper) {

        PlaylistStatus status =
                Audio300916_PlaylistManager.readStatus(
                        wrapper);

        return
                status ==
                PlaylistStatus.SAVING ||
                status ==
                PlaylistStatus.EXPANDING;

    }

    /**
     * A null playlist, or a null or empty filename, skips saving and falls through to the
     * ERROR_SAVING path below.
     */
    private void savePlaylist(
            Playlist playlist,
            String filename) {

        if (playlist != null &&
            filename != null &&
            !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the field so onDestroy sees the save's persister, but onDestroy leaves it
            // running while the status is SAVING.
            loader =
                    new Playlist.Persister(
                            playlist);

            if (loader == null) {

                return;

            }

            try {

                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(
                        filename);

                // Returning here skips the error reporting below, which runs for invalid arguments
                // and for an IOException from save.
                return;

            } catch (IOException e) {

                e.printStackTrace();

            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        // No playlist id is reported for a failed save.
        broadcastError(filename, null);

    }

    /**
     * Cancels running loading (unless saving) and expanding.
     */
    @Override
    public void onDestroy() {

        // If we're saving, we don't cancel the loader
        if (this.currentStatus !=
                PlaylistStatus.SAVING) {

            // If we're loading
            if (loader != null &&
                    (loader.state ==
                            Playlist.Persister.State.PENDING ||
                            loader.state ==
                                    Playlist.Persister.State.RUNNING)) {

                // Marks the running load as CANCELLED; this is the same signal onStartCommand uses
                // for a CANCEL intent.
                loader.state =
                        Playlist.Persister.State.CANCELLED;

            }

        }

        // If we're expanding
        if (expander != null &&
                (expander.state ==
                        Playlist.Expander.State.PENDING ||
                 expander.state ==
                        Playlist.Expander.State.RUNNING)) {

            // The expander is stopped through its own cancel method rather than by setting its
            // state.
            expander.cancel();

        }

        // Calls the IntentService teardown last, after the cancel signals are set.
        super.onDestroy();

    }

    /**
     * Executed when this Service is started. A CANCEL action stops any running
     * loading or expanding and stops this Service.
     * @param intent            The value passed to Context.startService(Intent).
     * @param    flags          Additional data about this start request. Currently either 0, START_FLAG_REDELIVERY, or START_FLAG_RETRY.
     * @param    startId        A unique integer representing this specific request to start.
     * @return                  the result of the IntentService implementation.
     */
    @Override
    public int onStartCommand(
            Intent  intent,
            int     flags,
            int     startId) {

        // Runs on the main thread, unlike onHandleIntent, so a CANCEL that arrives while an
        // earlier intent is still being handled takes effect at once instead of waiting in the
        // queue.
        if (intent != null) {

            String action =
                    intent.getAction();

            if (Audio300916_PlaylistManager.ACTION_CANCEL.equals(action)) {

                // Checked by onHandleIntent after loading returns and before expanding starts.
                cancelled =
                        true;

                if (loader != null) {

                    loader.state =
                            Playlist.Persister.State.CANCELLED;

                }

                if (expander != null) {

                    expander.cancel();

                }

                // stopSelf asks to stop the whole service, which leads to onDestroy cancelling any
                // remaining work.
                stopSelf();

            }

        }

        // The superclass still queues the CANCEL intent, and onHandleIntent does nothing for it.
        return
                super.onStartCommand(intent, flags, startId);

    }

    @Override
    protected void onHandleIntent(
            Intent intent) {

        // A null intent is ignored.
        if (intent != null) {

            String action =
                    intent.getAction();

            if (Audio300916_PlaylistManager.ACTION_LOAD.equals(action)) {

                // Set before the filename is checked, so static readers see LOADING as soon as
                // work begins.
                setStatus(PlaylistStatus.LOADING);

                String filename =
                        intent.
                                getStringExtra(
                                        EXTRA_FILENAME);

                // The default of 86400000 ms is 24 hours and applies when the intent has no
                // max-age extra; createLoadIntent always sends 0.
                long maxAgeMillis =
                        intent.
                                getLongExtra(
                                        EXTRA_MAX_AGE_MILLISECS,
                                        86400000L);

                // A missing or empty name fails fast with ERROR_LOADING instead of calling the
                // persister.
                if (filename == null ||
                        "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // No playlist id since the load was not performed.
                    broadcastError(
                            filename,
                            null);

                    return;

                }

                // Try to load the playlist.
                Playlist playlist =
                        loadPlaylist(filename, maxAgeMillis);

                // If it was cancelled while we were loading
                if (cancelled ||
                    (loader != null &&
                     loader.isCancelled()) ||
                    (expander != null &&
                     expander.isCancelled())) {

                    // Cancellation is checked before the result, so a load that was cut short
                    // reports CANCELLED_LOADING over any status loadPlaylist set.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(
                            filename,
                            null);

                }
                // If the playlist was successfully loaded
                else if (
                        playlist != null) {

                    final Intent i =
                            new Intent();

                    i.setAction(Audio300916_PlaylistManager.BROADCAST_PLAYLIST_LOADED);

                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast is sent, so receivers that call
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist =
                            playlist;

                    i.putExtra(Audio300916_PlaylistManager.EXTRA_FILENAME,
                            filename);

                    // Receivers get only the id and the filename; the object itself is reached
                    // through getCurrentPlaylist.
                    i.
                            putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);

                    broadcastManager.sendBroadcast(
                            i);

                } else {

                    // Reached when loadPlaylist returned null without a cancellation;
                    // currentStatus then holds NOT_FOUND, STALE or ERROR_LOADING.
                    final Intent i =
                            new Intent();

                    i.setAction(Audio300916_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);

                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    i.putExtra(Audio300916_PlaylistManager.EXTRA_STATUS,
                            this.currentStatus.name());

                    i.putExtra(Audio300916_PlaylistManager.EXTRA_FILENAME,
                            filename);

                    broadcastManager.sendBroadcast(i);

                }

            } else if (ACTION_EXPAND.equals(action)) {

                // EXPANDING is set even when no playlist is loaded; that case ends in
                // ERROR_EXPANDING below.
                setStatus(PlaylistStatus.EXPANDING);

                // Expands the playlist from the last successful load or expand, not one named in
                // the intent.
                Playlist playlist =
                        currentPlaylist;

                if (playlist != null) {

                    String playlistId =
                            playlist.id;

                    // Each id defaults to 0, and getStringArray throws Resources.NotFoundException
                    // for an id that does not exist, so callers must supply all four.
                    int filesResId =
                            intent.getIntExtra(
                                    EXTRA_FILES_RES_ID,
                                    0);

                    int titlesResId =
                            intent.getIntExtra(
                                    EXTRA_TITLES_RES_ID,
                                    0);

                    int descriptionsResId =
                            intent.getIntExtra(
                                    EXTRA_DESCRIPTIONS_RES_ID,
                                    0);

                    int trackTypesResId =
                            intent.getIntExtra(
                                    EXTRA_TRACK_TYPES_RES_ID,
                                    0);

                    String filename =
                            intent.getStringExtra(
                                    EXTRA_FILENAME);

                    // Saving requires the flag; an explicit empty filename turns it off.
                    boolean saveAfterExpanding =
                            !"".equals(filename) &&
                            intent.
                            getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    Playlist expandedPlaylist =
                            null;

                    // If it was cancelled before expanding started
                    if (cancelled) {

                        // Cancelled before the expander was created, so only the playlist id is
                        // reported.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(
                                null,
                                playlist.id);

                        return;

                    } else if (playlist != null) {

                        Resources resources =
                                getResources();

                        if (resources != null) {

                                // Kept in a field so onStartCommand and onDestroy can cancel it
                                // mid-expansion. Id and title come from the constructor, and the
                                // other metadata is copied below.
                                expander =
                                        new Playlist.Expander(playlist.id, playlist.title);

                                if (expander != null) {

                                    // Try to expand the playlist
                                    String[] files =
                                            resources
                                                    .getStringArray(filesResId);

                                    String[] titles =
                                            resources
                                                    .getStringArray(titlesResId);

                                    String[] descriptions =
                                            resources
                                                    .getStringArray(
                                                            descriptionsResId);

                                    String[] trackTypes =
                                            resources
                                                    .getStringArray(
                                                            trackTypesResId);

                                    // Carries the source playlist's author, description, category
                                    // and language into the expanded one.
                                    expander.author =
                                            playlist.author;

                                    expander.description =
                                            playlist.description;

                                    expander.category =
                                            playlist.category;

                                    expander.language =
                                            playlist.language;

                                    // expand takes the four arrays in this order, and build then
                                    // produces the new Playlist.
                                    expandedPlaylist =
                                            expander
                                                    .expand(files, titles, descriptions, trackTypes).build();

                                }

                            }

                        }

                    // ... if it was cancelled while we were waiting for expanding
                    // the playlist to complete
                    if (expander != null &&
                        expander.isCancelled()) {

                        // Cancellation wins over a built result, so an expansion cancelled late is
                        // reported as cancelled, not expanded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(
                                null,
                                playlistId);

                        // ... if we successfully expanded the playlist...
                    } else if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified before currentPlaylist is replaced and the
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {

                            final Intent i =
                                    new Intent();

                            i.setAction(Audio300916_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);

                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the loaded playlist, so a later SAVE writes the expanded
                            // one.
                            currentPlaylist =
                                    expandedPlaylist;

                            i.
                            putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);

                            broadcastManager.sendBroadcast(i);

                        }

                        if (saveAfterExpanding) {

                            // Sets SAVING and then SAVED or ERROR_SAVING, overwriting EXPANDED,
                            // and sends its own saved or error broadcast.
                            savePlaylist(expandedPlaylist, filename);

                        }

                        // ... if we errored out while expanding the playlist.
                    } else {

                        // Reached when expansion produced no playlist, for example when
                        // getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(
                                null,
                                playlistId);

                    }

                } else {

                    // Reached when currentPlaylist is null, so there was nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // No playlist to expand, so neither filename nor playlist id.
                    broadcastError(
                            null,
                            null);

                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again itself. It reports ERROR_SAVING with the given
                // filename if currentPlaylist is null or the filename is missing or empty.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(
                        currentPlaylist,
                        intent.
                        getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancelling is handled in onStartCommand.

            }

        }

    }

}
