/*
 * Checks Playlist's walk order, its repeat handling, JSON persistence through Persister and stream
 * expansion through Expander. playlist builds named lists of trackN.wav files, and Expander
 * fetches m3u and pls bodies from a local HttpServer. next takes an AdvanceTrigger, MANUAL or
 * TRACK_END, and the two give different results at the end of the list.
 */
package com.lordezo.almoulik;

import static com.lordezo.almoulik.Playlist.AdvanceTrigger.MANUAL;
import static com.lordezo.almoulik.Playlist.AdvanceTrigger.TRACK_END;
import static org.junit.Assert.*;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(int size, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
        }
        Playlist.LocalPlaylistBuilder builder = new Playlist.LocalPlaylistBuilder(null);
        builder.name = "Audio300916/playlist_0";
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        // A single type is passed whatever the size, and build is expected to accept it for every
        // track.
        return builder.setTracks(files, files, files, new String[] {"file"}).build();
    }

    @Test
    public void sequentialWalkWrapsOnManualNextAndPrevious() {
        Playlist p = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // A fresh list starts at 0, and a MANUAL next from 2 wraps to 0 even with repeat OFF;
        // previous from 0 wraps back to 2.
        assertEquals(0, p.next(MANUAL));
        assertEquals(1, p.next(TRACK_END));
        assertEquals(2, p.next(MANUAL));
        assertEquals(0, p.next(MANUAL));
        assertEquals(2, p.previous());
        assertEquals(1, p.previous());
    }

    @Test
    public void shuffleWalksEveryTrackOncePerRound() {
        Playlist p = playlist(5, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        // Each round of five MANUAL steps must equal shuffleOrder as it stands afterwards, with no
        // index repeated.
        for (int round = 0; round < 3; round++) {
            List<Integer> walked = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                walked.add(p.next(MANUAL));
            }
            assertEquals(p.shuffleOrder, walked);
            assertEquals(5, new HashSet<>(walked).size());
        }
        // At the end, TRACK_END with repeat OFF gives -1 and the place stays on the last entry, so
        // previous returns the fourth entry of the order.
        assertEquals(-1, p.next(TRACK_END));
        assertEquals(p.shuffleOrder.get(3), Integer.valueOf(p.previous()));

        // With shuffleOrder cut to one entry, the next step leaves it covering all five tracks
        // again.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(0));
        p.next(MANUAL);
        assertEquals(5, new HashSet<>(p.shuffleOrder).size());
    }

    @Test
    public void endOfListFollowsRepeatMode() {
        Playlist p = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // Index 2 is the last one: OFF gives -1 and keeps 2, ONE_TRACK replays 2 on TRACK_END but
        // a MANUAL next wraps to 0, and ALL_TRACKS wraps on TRACK_END.
        p.setCurrentIndex(2);
        assertEquals(-1, p.next(TRACK_END));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, p.next(TRACK_END));
        assertEquals(0, p.next(MANUAL));
        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, p.next(TRACK_END));
    }

    @Test
    public void persisterRoundTripKeepsEveryFieldAndTimestamp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = playlist(3, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);
        p.shuffle();
        p.setCurrentIndex(1);
        p.author = "Author";
        p.tracks.get(2).album = "Album";
        p.tracks.get(2).type = AudioItem.Type.LIVE_STREAM;
        p.timestampMillis = 1234L;
        new Playlist.Persister(p).save(context, "t.json");

        Playlist.Persister loader = new Playlist.Persister();
        loader.load(context, "t.json");
        assertEquals(Playlist.Persister.State.DONE, loader.state);
        assertEquals(1234L, loader.timestampMillis);
        // folder is expected to come back as the part of the name before the slash.
        Playlist copy = new Playlist(loader, context, (byte) 0);
        assertEquals(p.tracks, copy.tracks);
        assertEquals(p.shuffleOrder, copy.shuffleOrder);
        assertEquals(1, copy.getCurrentIndex());
        assertEquals("Author", copy.author);
        assertEquals("Audio300916", copy.folder);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, copy.repeatMode);
        assertEquals(1234L, copy.timestampMillis);

        // Loading a file that doesn't exist must throw FileNotFoundException.
        try {
            new Playlist.Persister().load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    /**
     * Replies 200 with the given text encoded as UTF-8 and sets no Content-Type header.
     */
    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @Test
    public void expanderReplacesPlaylistFilesByTheirStreams() throws Exception {
        // Expansion is not available for this application context.
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication()));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The m3u has a #EXTINF line, a blank line and a line with leading spaces; the expected
        // uris keep only the two trimmed addresses.
        serve(server, "/a.m3u", "#EXTM3U\n#EXTINF:-1,One\nhttp://h/one\n\n  http://h/two\n");
        serve(server, "/b.pls", "[playlist]\nFile1=http://h/three\nTitle1=Three\nFile2=http://h/four\nNumberOfEntries=2\n");
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Playlist p = new Playlist.Expander("Audio300916/playlist_0", "Radio")
                    .expand(new String[] {"track1.wav", base + "/a.m3u", base + "/b.pls"},
                            new String[] {"F", "M", "P"}, new String[0],
                            new String[] {"file", "playlist", "PLAYLIST"})
                    .build();
            List<String> uris = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            for (AudioItem item : p.tracks) {
                uris.add(item.uri);
                titles.add(item.title);
                // Entries that came from a fetched list are live streams, while the local file is
                // not.
                assertEquals(item.uri.startsWith("http"), item.type.isLiveStream());
            }
            assertEquals(Arrays.asList("track1.wav", "http://h/one", "http://h/two", "http://h/three", "http://h/four"), uris);
            // The m3u entries take the parent title "M" rather than the #EXTINF text, and the pls
            // gives "Three" to its first entry and the parent title "P" to the second.
            assertEquals(Arrays.asList("F", "M", "M", "Three", "P"), titles);
            assertEquals("Audio300916/playlist_0", p.id);
            assertEquals("Radio", p.title);

            // missing.pls has no handler on the server, so its fetch fails, the whole Expander
            // ends FAILED, and build returns null.
            Playlist.Expander failed = new Playlist.Expander("id", "t")
                    .expand(new String[] {base + "/a.m3u", base + "/missing.pls"},
                            new String[0], new String[0], new String[] {"playlist", "playlist"});
            assertEquals(Playlist.Expander.State.FAILED, failed.state);
            assertNull(failed.build());
        } finally {
            server.stop(0);
        }
    }
}
