/*
 * Robolectric tests for track info lookups. StreamInfoTask reads a stream's status page over HTTP,
 * RemoteTrackInfoTask reads file tags through MediaMetadataRetriever, and the screen builds its
 * Track info dialog from their results. A local HttpServer answers with whatever body holds and
 * records the request path and User-Agent. run executes a task, waits up to ten seconds for it,
 * then idles the main looper so the callback can store its result in a one-element array. After
 * each test, stopServer stops the server if there is one, then the screen.
 */
package com.lordezo.almoulik;

import static android.media.MediaMetadataRetriever.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.class)
public class TrackInfoTest {
    private static final String NL = System.getProperty("line.separator");
    private HttpServer server;
    /**
     * The server thread writes agent and path, and reads body. The test thread reads them, hence
     * volatile.
     */
    private volatile String body, agent, path;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
        AppHost.stop();
    }

    private String startServer() throws Exception {
        // Port 0 lets the system pick a free port. The real port is read back when building the
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            agent = exchange.getRequestHeaders().getFirst("User-Agent");
            path = exchange.getRequestURI().getPath();
            // body is read on every request, so a test can change the answer between lookups to
            // the same server.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The URL ends in /stream, but the request arrives at /7.html (checked in
        // statusPageIsAskedAsABrowserAndParsed), so the task replaces the path.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private static StreamInfo run(TrackInfoTask<String> task, StreamInfo[] got, String url) throws Exception {
        task.execute(url).get(10, TimeUnit.SECONDS);
        // The callback runs only once the main looper is idled. Without this, got[0] would still
        // be null.
        shadowOf(getMainLooper()).idle();
        return got[0];
    }

    private static StreamInfo status(String url) throws Exception {
        StreamInfo[] got = new StreamInfo[1];
        return run(new StreamInfoTask(r -> got[0] = r), got, url);
    }

    private static StreamInfo tags(String url) throws Exception {
        StreamInfo[] got = new StreamInfo[1];
        return run(new RemoteTrackInfoTask(r -> got[0] = r), got, url);
    }

    @Test
    public void statusPageIsAskedAsABrowserAndParsed() throws Exception {
        // Fields are split on commas: 12 current listeners, status 1, 30 peak, 100 max, then 25,
        // bitrate 128. Everything after the sixth comma is the song, keeping its own commas.
        body = "<html><body>12,1,30,100,25,128,Band, The - Song, Part 2</body></html>";
        StreamInfo info = status(startServer());
        assertEquals("/7.html", path);
        assertTrue(agent, agent.startsWith("Mozilla/"));
        assertEquals("Band, The - Song, Part 2", info.getCurrentSong());
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        // The listener limit comes out as 100, the same value as the max field.
        assertEquals(100, info.listenerLimit);
        assertEquals(128, info.bitrate);
    }

    @Test
    public void shortBrokenOrMissingStatusPageGivesEmpty() throws Exception {
        String url = startServer();
        body = "<html><body>12,1,30,100</body></html>";
        // Only four fields gives the shared empty instance, not merely an equal one. A non-numeric
        // "on" does the same, and so does a server that no longer answers.
        assertSame(StreamInfo.empty(), status(url));
        body = "12,on,30,100,25,128,Song";
        assertSame(StreamInfo.empty(), status(url));
        server.stop(0);
        server = null;
        assertSame(StreamInfo.empty(), status(url));
    }

    @Test
    public void fileTagsGiveArtistTitleAndBitrate() throws Exception {
        String both = "http://127.0.0.1/a.mp3", titled = "http://127.0.0.1/b.mp3", bad = "http://127.0.0.1/c.mp3";
        ShadowMediaMetadataRetriever.addMetadata(both, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(both, METADATA_KEY_TITLE, "Title");
        // A bitrate of 192000 bits per second is reported as 192.
        ShadowMediaMetadataRetriever.addMetadata(both, METADATA_KEY_BITRATE, "192000");
        ShadowMediaMetadataRetriever.addMetadata(titled, METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException());
        StreamInfo info = tags(both);
        // Artist and title are joined with " - ". A title alone is used as is, no tags at all
        // gives empty, and a retriever that throws also gives empty.
        assertEquals("Artist - Title", info.getCurrentSong());
        assertEquals(192, info.bitrate);
        assertEquals("Title", tags(titled).getCurrentSong());
        assertSame(StreamInfo.empty(), tags("http://127.0.0.1/untagged.mp3"));
        assertSame(StreamInfo.empty(), tags(bad));
    }

    /**
     * Starts the screen, puts the track (if any) first and chooses Track info for the first track.
     * Each lookup gets a new screen: Robolectric prepares a managed dialog only when it creates it.
     */
    private static Dialog info(AudioItem track) throws Exception {
        Audio300916 screen = AppHost.start(Audio300916.class);
        if (track != null) {
            // Track 0 is replaced through the private playlist field by reflection, so the screen
            // looks up the test's own item.
            Field field = Audio300916.class.getDeclaredField("playlist");
            field.setAccessible(true);
            ((Playlist) field.get(screen)).tracks.set(0, track);
        }
        RoboMenuItem item = new RoboMenuItem(0);
        // Group 6 is the Track info entry.
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        AppHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A progress dialog here would mean the lookup had not finished. The latest dialog must be
        // the shown info dialog.
        assertFalse(dialog instanceof ProgressDialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A view that is not VISIBLE reads as null, so assertNull means the field is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void fileTrackInfoShowsTitleAndDescriptionEvenWhenTheFileIsMissing() throws Exception {
        Dialog dialog = info(null);
        assertEquals("Morning Tone", text(dialog, R.id.title_text));
        // A file track's description comes from the screen's description array at the track's
        // index, here 0. The stream status field stays hidden.
        assertEquals(dialog.getContext().getResources().getStringArray(R.array.Audio300916_track_descriptions)[0],
                text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        dialog = info(new AudioItem("missing.wav", "Gone", "", AudioItem.Type.FILE));
        assertEquals("Gone", text(dialog, R.id.title_text));
        // For this item, the title is still shown and the description is hidden.
        assertNull(text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamInfoShowsStationAndSongThenTitleAloneWhenServerIsGone() throws Exception {
        body = "<html><body>12,1,30,100,25,128,Song, live</body></html>";
        AudioItem radio = new AudioItem(startServer(), "Radio", "On air", AudioItem.Type.LIVE_STREAM);
        Dialog dialog = info(radio);
        Context context = dialog.getContext();
        // The title line is the station name, a blank line, then the song from the status page.
        assertEquals("Radio" + NL + NL + "Song, live", text(dialog, R.id.title_text));
        // Status lines are joined with the line separator. Current listeners is formatted with 12
        // and the max of 100.
        assertEquals(context.getString(R.string.metadata_status_online) + NL
                + context.getString(R.string.metadata_current_listeners, 12, 100) + NL
                + context.getString(R.string.metadata_peak_listeners, 30) + NL
                + context.getString(R.string.metadata_max_listeners, 100) + NL
                + context.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
        assertEquals("On air", text(dialog, R.id.description_text));
        server.stop(0);
        server = null;
        // With the server gone, the dialog falls back to the title alone and hides the status.
        dialog = info(radio);
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }
}
