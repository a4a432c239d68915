/*
 * Holds a track list together with the shuffle order, repeat mode and current index that decide
 * which track plays next; next and previous move through it. LocalPlaylistBuilder turns parallel
 * string arrays into tracks. Expander does the same but fetches PLS and M3U files over HTTP and
 * turns their entries into live-stream tracks. Persister writes every field to a JSON file and
 * reads it back, and the package constructor copies a loaded Persister's playlist into a fresh
 * one. Expander and Persister each run once, guarded by an atomic state that another thread can
 * switch to CANCELLED.
 */
package com.lordezo.almoulik;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with the shuffle and repeat rules that choose the next one. It is built from
 * the screen's resource arrays (LocalPlaylistBuilder), expanded from playlist files (Expander)
 * and kept as a JSON file (Persister).
 */
public class Playlist {

    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String category;
    public String language;
    public String folder;
    public String ownerClassName;
    /**
     * Bit flags. The copy constructor ORs new flags into the loaded ones, and JSON stores them as
     * an int that is cast back to byte.
     */
    public byte options;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Only stored, copied and persisted here; next and previous never read it.
     */
    public int startIndex;
    /**
     * Every constructor copies this list, but the AudioItem objects in it are shared, not copied.
     */
    public List<AudioItem> tracks = new ArrayList<>();
    /**
     * Track indexes in walking order while shuffling. Null until the first shuffle, and remade
     * whenever its size stops matching the track count.
     */
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * The time the playlist was built or expanded. Saving and loading keep it, so the manager's
     * age check counts from the expansion.
     */
    public long timestampMillis;

    /**
     * -1 until a track is chosen.
     */
    private int currentIndex = -1;

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum UpdatePolicy { AUTOMATIC, MANUAL }

    /**
     * MANUAL is the user's next; TRACK_END is the end of the playing track.
     */
    enum AdvanceTrigger { MANUAL, TRACK_END }

    /**
     * Used only by fromJson, which fills every field itself.
     */
    private Playlist() {
    }

    /**
     * A built or expanded playlist: its name is its id, and its tracks are in the folder the id
     * names.
     */
    private Playlist(String id, String title, List<AudioItem> tracks, long timestampMillis) {
        this.id = id;
        name = id;
        this.title = title;
        // Example: id "news/morning" gives folder "news"; an id with no slash gives "".
        folder = folderOf(id);
        // Copied, so later changes to the builder's or expander's list leave this playlist
        // unchanged.
        this.tracks = new ArrayList<>(tracks);
        this.timestampMillis = timestampMillis;
    }

    /**
     * Copies the playlist the persister loaded; options are added to the loaded ones.
     */
    Playlist(Persister loaded, Context context, byte options) {
        // Precondition: loaded must have finished a load or been built from a playlist; otherwise
        // source is null.
        Playlist source = loaded.playlist;
        id = source.id;
        name = source.name;
        title = source.title;
        description = source.description;
        author = source.author;
        category = source.category;
        language = source.language;
        folder = source.folder;
        ownerClassName = source.ownerClassName;
        // Example: loaded options 0b01 and new options 0b10 give 0b11; flags are only ever added
        // here, never cleared.
        this.options = (byte) (source.options | options);
        shuffleMode = source.shuffleMode;
        repeatMode = source.repeatMode;
        startIndex = source.startIndex;
        tracks = new ArrayList<>(source.tracks);
        // The lists are copied, so reordering this playlist leaves the loaded one untouched.
        shuffleOrder = source.shuffleOrder == null ? null : new ArrayList<>(source.shuffleOrder);
        playerState = source.playerState;
        timestampMillis = source.timestampMillis;
        // Copied as stored, without the range check that setCurrentIndex applies.
        currentIndex = source.currentIndex;
    }

    /**
     * Puts a new random order of all tracks in shuffleOrder.
     */
    void shuffle() {
        // For 3 tracks this starts as [0, 1, 2], which the shuffle might turn into [2, 0, 1].
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Playlists are shared by the screen and AudioService, which change them on the main thread
     * only.
     */
    static void validateState() {
        // A thread without a looper gets null here, so it fails the check too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("A playlist is changed on the main thread only");
        }
    }

    boolean isSamePlaylist(Playlist other) {
        // Compares ids only: track lists are ignored, and two playlists with null ids count as the
        // same.
        return other != null && Objects.equals(id, other.id);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // An out-of-range index, -1 included, is ignored silently, so this setter can never clear
        // the choice.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrentIndex(int index) {
        return currentIndex == index;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getTrack(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    AudioItem getCurrentTrack() {
        return getTrack(currentIndex);
    }

    String getTrackKey(int index) {
        // A track's uri serves as its key; the result is null for an invalid index.
        return isValidIndex(index) ? tracks.get(index).uri : null;
    }

    int size() {
        return tracks.size();
    }

    /**
     * Moves to the track before the current one in the walking order, from the first to the
     * last.
     */
    int previous() {
        int size = size();
        if (size == 0) {
            return -1;
        }
        int position = positionOfCurrent();
        // With no current track, position is -1 and this goes to the last track; position 0 also
        // wraps to the end. Example: sequential order, 4 tracks, current 0 gives index 3.
        currentIndex = indexAt(position <= 0 ? size - 1 : position - 1);
        return currentIndex;
    }

    /**
     * Moves to the track after the current one in the walking order. Past the last, a manual next
     * wraps to the first, while the end of a track stops (returns -1 and keeps the index) unless
     * the repeat mode is ALL_TRACKS. With ONE_TRACK the end of a track repeats it.
     */
    int next(AdvanceTrigger trigger) {
        int size = size();
        if (size == 0) {
            return -1;
        }
        // Applies only when a track is chosen. A manual next under ONE_TRACK moves on as usual.
        if (trigger == AdvanceTrigger.TRACK_END && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // Position -1 (no choice) becomes 0 below, so the first next picks the first track in
        // walking order.
        int position = positionOfCurrent();
        if (position == size - 1) {
            // Example: sequential order, 3 tracks, current 2, TRACK_END with OFF returns -1 and
            // currentIndex stays 2; a MANUAL next gives 0 instead.
            if (trigger == AdvanceTrigger.TRACK_END && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        } else {
            position++;
        }
        // Shuffle example: with order [2, 0, 1] and current 0 at position 1, position 2 is chosen
        // and the index becomes 1.
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * The position of the current track in the walking order, -1 when none is chosen. In SHUFFLE
     * an order that does not fit the tracks is made anew first.
     */
    private int positionOfCurrent() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        // Catches a missing order and one left from a different track count; the current index is
        // then looked up in the new order.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        // This is -1 when currentIndex is -1 or absent from the order, which the callers treat as
        // no choice.
        return shuffleOrder.indexOf(currentIndex);
    }

    private int indexAt(int position) {
        // Relies on positionOfCurrent having run first, so that shuffleOrder exists and fits the
        // tracks.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /**
     * True when the screen's track types name a playlist file, which the manager must expand.
     */
    static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio300916_track_types)) {
            if (AudioItem.Type.parse(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    private static String itemAt(String[] values, int index) {
        // A missing or short array gives null, so titles, descriptions and types may be shorter
        // than files.
        return values != null && index < values.length ? values[index] : null;
    }

    /**
     * The part of the name before '/', the assets folder of the tracks.
     */
    private static String folderOf(String name) {
        int slash = name == null ? -1 : name.indexOf('/');
        return slash < 0 ? "" : name.substring(0, slash);
    }

    /**
     * Builds a playlist from the screen's four track arrays. type and source describe the list
     * for the caller; the built playlist does not keep them.
     */
    static class LocalPlaylistBuilder {

        /**
         * Where the tracks come from; RESOURCES for the arrays as they are.
         */
        enum Source { RESOURCES, EXPANDED }

        String name;
        UpdatePolicy type;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        String ownerClassName;
        Source source;

        private final List<AudioItem> tracks = new ArrayList<>();

        LocalPlaylistBuilder(Context context) {
        }

        LocalPlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Clearing first makes a second call replace the track list rather than extend it.
            tracks.clear();
            // The files array sets the track count; the other arrays are optional per index.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], itemAt(titles, i), itemAt(descriptions, i),
                        AudioItem.Type.parse(itemAt(types, i))));
            }
            return this;
        }

        Playlist build() {
            // The name serves as both id and title, and the time stamp is the build time.
            Playlist playlist = new Playlist(name, name, tracks, System.currentTimeMillis());
            playlist.ownerClassName = ownerClassName;
            // A null mode keeps the defaults, SEQUENTIAL and OFF.
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            return playlist;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files folder. A load can
     * be cancelled from another thread by setting state to CANCELLED.
     */
    static class Persister {

        enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Swaps the volatile state atomically without a separate AtomicReference. The updater
         * finds the field by the name "state", and the field must stay volatile.
         */
        private static final AtomicReferenceFieldUpdater<Persister, State> STATE =
                AtomicReferenceFieldUpdater.newUpdater(Persister.class, State.class, "state");

        volatile State state = State.PENDING;

        /**
         * The time stamp of the loaded or saved playlist.
         */
        long timestampMillis;

        private Playlist playlist;

        Persister() {
        }

        Persister(Playlist playlist) {
            this.playlist = playlist;
            timestampMillis = playlist.timestampMillis;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no file and IOException when it cannot be
         * read as a playlist; returns early when cancelled.
         */
        void load(Context context, String filename) throws IOException {
            // A persister loads once: a second call, or a call after a cancel, returns without
            // reading anything.
            if (!STATE.compareAndSet(this, State.PENDING, State.RUNNING)) {
                return;
            }
            Playlist loaded;
            try (InputStream in = context.openFileInput(filename)) {
                loaded = fromJson(new JSONObject(readText(in)));
            } catch (JSONException | IllegalArgumentException e) {
                // The compare-and-set leaves CANCELLED in place if a cancel arrived during
                // reading.
                STATE.compareAndSet(this, State.RUNNING, State.FAILED);
                throw new IOException("Broken playlist file " + filename, e);
            } catch (IOException e) {
                STATE.compareAndSet(this, State.RUNNING, State.FAILED);
                throw e;
            }
            // Stored even if a cancel came meanwhile; the final compare-and-set then fails, so
            // isCancelled still reports the cancel.
            playlist = loaded;
            timestampMillis = loaded.timestampMillis;
            STATE.compareAndSet(this, State.RUNNING, State.DONE);
        }

        void save(Context context, String filename) throws IOException {
            // Set directly rather than by compare-and-set, so a save runs whatever state the
            // persister had before.
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // MODE_PRIVATE replaces any existing file, and the whole playlist is written as
                // one UTF-8 JSON text.
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Cannot write playlist file " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            state = State.DONE;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.tracks) {
                // Putting a null value drops the key, so null fields are simply absent, and
                // optString with a null fallback reads them back as null.
                tracks.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("album", item.album)
                        .put("artist", item.artist)
                        .put("year", item.year)
                        .put("type", item.type.name()));
            }
            JSONObject json = new JSONObject()
                    .put("id", p.id)
                    .put("name", p.name)
                    .put("title", p.title)
                    .put("description", p.description)
                    .put("author", p.author)
                    .put("category", p.category)
                    .put("language", p.language)
                    .put("folder", p.folder)
                    .put("ownerClassName", p.ownerClassName)
                    .put("options", p.options)
                    .put("shuffleMode", p.shuffleMode.name())
                    .put("repeatMode", p.repeatMode.name())
                    .put("startIndex", p.startIndex)
                    .put("currentIndex", p.currentIndex)
                    .put("playerState", p.playerState.name())
                    .put("timestampMillis", p.timestampMillis)
                    .put("tracks", tracks);
            // The key is absent when no shuffle has happened, and loading then leaves shuffleOrder
            // null.
            if (p.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            }
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.title = json.optString("title", null);
            p.description = json.optString("description", null);
            p.author = json.optString("author", null);
            p.category = json.optString("category", null);
            p.language = json.optString("language", null);
            p.folder = json.optString("folder", null);
            p.ownerClassName = json.optString("ownerClassName", null);
            // Required keys, whose absence fails the load: options, the two mode names,
            // startIndex, currentIndex, playerState, timestampMillis, tracks and each track's
            // type.
            p.options = (byte) json.getInt("options");
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.startIndex = json.getInt("startIndex");
            p.currentIndex = json.getInt("currentIndex");
            p.playerState = AudioService.State.valueOf(json.getString("playerState"));
            p.timestampMillis = json.getLong("timestampMillis");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                        t.optString("description", null), AudioItem.Type.valueOf(t.getString("type")));
                item.album = t.optString("album", null);
                item.artist = t.optString("artist", null);
                item.year = t.optString("year", null);
                p.tracks.add(item);
            }
            // optJSONArray gives null for a missing key, so the order stays null rather than
            // empty.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            return p;
        }
    }

    /**
     * Replaces the playlist files (.m3u, .pls URLs) among the screen's tracks by the live streams
     * they list; files and streams pass through. A cancel is seen between entries.
     */
    static class Expander {

        enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        private static final AtomicReferenceFieldUpdater<Expander, State> STATE =
                AtomicReferenceFieldUpdater.newUpdater(Expander.class, State.class, "state");

        /**
         * Example: "File2 = stream" gives groups "File", "2" and "stream". The lazy value with
         * trailing \s* drops trailing spaces, and (?i) also accepts "FILE" or "title".
         */
        private static final Pattern PLS_ENTRY =
                Pattern.compile("(?i)\\s*(file|title)(\\d+)\\s*=\\s*(.*?)\\s*");

        /**
         * Used for both the connect and the read timeout, so each blocking step of a fetch can
         * wait this long.
         */
        private static final int TIMEOUT_MILLIS = 10000;

        String author;
        String description;
        String category;
        String language;
        volatile State state = State.PENDING;

        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private long timestampMillis;

        Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Ends FAILED when a playlist file cannot be fetched or no track is left.
         */
        Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // An expander runs once; a second call, or a call after a cancel, returns it
            // unchanged.
            if (!STATE.compareAndSet(this, State.PENDING, State.RUNNING)) {
                return this;
            }
            try {
                for (int i = 0; i < files.length; i++) {
                    // Checked only before each entry; a fetch already in progress is not
                    // interrupted.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Type type = AudioItem.Type.parse(itemAt(types, i));
                    if (type == AudioItem.Type.PLAYLIST) {
                        // One playlist file may add many tracks or none at all.
                        tracks.addAll(fetch(files[i], itemAt(titles, i), itemAt(descriptions, i)));
                    } else {
                        tracks.add(new AudioItem(files[i], itemAt(titles, i), itemAt(descriptions, i), type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Any failed fetch fails the whole expansion. Tracks gathered so far stay in the
                // list, but build returns null.
                STATE.compareAndSet(this, State.RUNNING, State.FAILED);
                return this;
            }
            // Set only when the loop finished. A cancel that arrives just before the
            // compare-and-set still wins, because that step needs RUNNING.
            timestampMillis = System.currentTimeMillis();
            // Example: a single M3U file holding only '#' lines expands to nothing, so the
            // expansion ends FAILED.
            STATE.compareAndSet(this, State.RUNNING, tracks.isEmpty() ? State.FAILED : State.DONE);
            return this;
        }

        /**
         * The expanded playlist under the given id and title; null unless expanding succeeded.
         */
        Playlist build() {
            // PENDING, RUNNING, CANCELLED and FAILED all give null.
            if (state != State.DONE) {
                return null;
            }
            Playlist playlist = new Playlist(id, title, tracks, timestampMillis);
            playlist.author = author;
            playlist.description = description;
            playlist.category = category;
            playlist.language = language;
            return playlist;
        }

        void cancel() {
            // Tries PENDING first, then RUNNING. DONE and FAILED are final and ignore the cancel.
            if (!STATE.compareAndSet(this, State.PENDING, State.CANCELLED)) {
                STATE.compareAndSet(this, State.RUNNING, State.CANCELLED);
            }
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private static List<AudioItem> fetch(String url, String title, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                int code = connection.getResponseCode();
                // Only 200 is accepted; any other code throws, which fails the expansion.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                try (InputStream in = connection.getInputStream()) {
                    return parse(readText(in), title, description);
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * A PLS file starts with "[playlist]" and lists FileN and TitleN; an M3U file lists one
         * URL a line, '#' lines being comments.
         */
        private static List<AudioItem> parse(String text, String title, String description) {
            List<AudioItem> streams = new ArrayList<>();
            // Splits on CRLF, LF or a lone CR, so files from any platform break into the same
            // lines.
            String[] lines = text.split("\r?\n|\r");
            // The check runs on the trimmed whole text, so leading blank lines or spaces before
            // the header still count.
            if (text.trim().toLowerCase(Locale.ROOT).startsWith("[playlist]")) {
                // TreeMap sorts by entry number as an integer, so File10 follows File2 and gaps in
                // the numbering do not matter.
                Map<Integer, String> urls = new TreeMap<>();
                Map<Integer, String> titles = new TreeMap<>();
                for (String line : lines) {
                    Matcher m = PLS_ENTRY.matcher(line);
                    if (m.matches()) {
                        (m.group(1).equalsIgnoreCase("file") ? urls : titles)
                                .put(Integer.parseInt(m.group(2)), m.group(3));
                    }
                }
                for (Map.Entry<Integer, String> entry : urls.entrySet()) {
                    // A TitleN without a FileN is dropped. A FileN without a title falls back to
                    // the title of the expander's own entry.
                    String streamTitle = titles.get(entry.getKey());
                    streams.add(new AudioItem(entry.getValue(), streamTitle != null ? streamTitle : title,
                            description, AudioItem.Type.LIVE_STREAM));
                }
            } else {
                for (String line : lines) {
                    // Header lines such as #EXTM3U and #EXTINF fall under the '#' rule; every
                    // other non-blank line is taken as a stream address exactly as written.
                    String trimmed = line.trim();
                    if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                        streams.add(new AudioItem(trimmed, title, description, AudioItem.Type.LIVE_STREAM));
                    }
                }
            }
            return streams;
        }
    }

    /**
     * Reads the whole stream as UTF-8 and does not close it; the callers close it in their own try
     * blocks.
     */
    private static String readText(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        char[] buffer = new char[4096];
        for (int n; (n = reader.read(buffer)) != -1; ) {
            text.append(buffer, 0, n);
        }
        return text.toString();
    }
}
