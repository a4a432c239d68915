/*
 * Exercises the audio cache with Robolectric against a local HTTP server. The first two tests
 * drive AudioCacheMap alone. The rest drive AudioCacheService, which starts FileDownloader,
 * AudioCacheSaver and AudioCacheLoader as separate services; the test pulls each one from the
 * application's started-service queue and runs it with runNext. Results come back on the main
 * looper and as local broadcasts, so the tests poll with await, which idles the looper between
 * checks. setUp and tearDown share the server, the receiver and the list of service controllers,
 * and tearDown destroys every controller and registers null under CACHE so each test starts empty.
 */
package com.lordezo.almoulik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Cache file name that is passed to setCurrentFile and to registerCache.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * Body served by /song.mp3, which the download test compares byte for byte with the file on
     * disk.
     */
    private static final byte[] AUDIO = "ID3 some audio bytes".getBytes();

    private HttpServer server;
    private String base;
    /**
     * Accept header of the latest /song.mp3 request; it is written on a server thread and read
     * after await.
     */
    private String accept;
    /**
     * Counts hits on /song.mp3; the cancel test expects zero, which shows the queued download
     * never reached the network.
     */
    private final AtomicInteger songRequests = new AtomicInteger();
    /**
     * Opened once /slow.mp3 has sent its headers, so the cancel test knows a transfer is in flight
     * before it cancels.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Every controller built here, destroyed in tearDown; the download test removes index 0 to
     * destroy its first cache service early.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the text after the last dot, so an action ending in ".broadcast.SAVED" is
            // recorded as "SAVED".
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets the slow handler keep streaming while other requests are answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", exchange -> {
            songRequests.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            reply(exchange, "audio/mpeg", AUDIO);
        });
        // Answers 200 with an HTML content type, so a download that checks the type ends in ERROR.
        server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the body chunked with no declared end; 100 chunks of 1024 bytes
            // with 50 ms sleeps spread it over about 5 seconds.
            exchange.sendResponseHeaders(200, 0);
            slowStarted.countDown();
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "SAVED", "DELETED", "ERROR"})
            filter.addAction("com.lordezo.almoulik.AudioCache.broadcast." + action);
        // A filter matches only if it lists every category of the intent, so DEFAULT is added
        // alongside the four actions.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<?> controller : services)
            controller.destroy();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        // Registers null under CACHE so that no cache built by this test stays registered for the
        // next one.
        AudioCacheService.registerCache(CACHE, null);
        // A delay of 0 closes the server at once, which also cuts off a slow transfer still
        // running.
        server.stop(0);
    }

    /**
     * Sends the whole body with its exact length and closes the stream, which ends the exchange.
     */
    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Only create is run, not startCommand; tests call the service's methods directly.
     */
    private AudioCacheService newCacheService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    /** Takes the next service the app started, which must be of the given class, and runs it. */
    private <T extends Service> T runNext(Class<T> serviceClass) {
        // Takes the oldest pending start and removes it from the queue, so the assertion also pins
        // the order in which the app starts services.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // Delivers the captured intent as start id 1, which makes the service begin its work.
        ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
        services.add(controller);
        return controller.get();
    }

    /**
     * Polls up to 1000 times at 10 ms, about 10 seconds, idling the main looper each time so
     * posted results run; the final assert fails the test if the condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedItemAndDeletesItsFile() throws IOException {
        List<String> removed = new ArrayList<>();
        // Capacity 2, with a removal listener that records the url, the file and the deleted flag.
        AudioCacheMap map = new AudioCacheMap(2, (url, file, deleted) -> removed.add(url + " " + file + " " + deleted));
        // The directory must exist for createNewFile below to succeed.
        new File(map.getCacheDirectory()).mkdirs();
        List<String> paths = new ArrayList<>();
        for (String url : new String[] {"http://h/a.mp3", "http://h/b.mp3", "http://h/c.mp3"}) {
            // Touching a before each insert keeps it most recently used: before c is added the
            // order is b then a, so c overflows the capacity of 2 and b is dropped.
            map.getItem("http://h/a.mp3");
            map.setItem(url, CacheItem.ItemState.DOWNLOADED);
            map.setItemFile(url, map.makeFilename(url));
            paths.add(map.getItemFile(url));
            assertTrue(new File(paths.get(paths.size() - 1)).createNewFile());
        }
        // Exactly one removal, of b, with deleted true, meaning the map also removed b's file.
        assertEquals(Arrays.asList("http://h/b.mp3 " + paths.get(1) + " true"), removed);
        assertFalse(new File(paths.get(1)).exists());
        assertFalse(map.contains("http://h/b.mp3"));
        assertTrue(new File(paths.get(0)).exists() && map.contains("http://h/a.mp3") && map.contains("http://h/c.mp3"));
    }

    @Test
    public void changesReachTheStatusListenerAndMergeKeepsOwnItems() {
        List<String> changes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The expected list shows that every state set is reported, even a repeated QUEUED, that
        // setItem with a boolean reports nothing, and that setItemProgress reports its state.
        map.statusListener = (key, state) -> changes.add(key + " " + state);
        map.setItem("u", CacheItem.ItemState.QUEUED);
        map.setItem("u", CacheItem.ItemState.QUEUED);
        map.setItem("u", true);
        map.setItemProgress("u", 40, CacheItem.ItemState.DOWNLOADING);
        assertEquals(Arrays.asList("u QUEUED", "u QUEUED", "u DOWNLOADING"), changes);

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItem("u", CacheItem.ItemState.ERROR);
        other.setItem("v", CacheItem.ItemState.QUEUED);
        // Merging keeps u's own DOWNLOADING over the other map's ERROR and adds v, which this map
        // lacked.
        map.processItems(other);
        assertEquals(CacheItem.ItemState.DOWNLOADING, map.getState("u"));
        assertEquals(CacheItem.ItemState.QUEUED, map.getState("v"));
    }

    @Test
    public void downloadIsSavedLoadedByANewServiceAndDeleted() throws Exception {
        AudioCacheService service = newCacheService();
        // setCurrentFile starts a load of a file that doesn't exist yet; that start is taken off
        // the queue unused on the next line.
        service.setCurrentFile(CACHE, false);
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); // the load of a file not yet written
        String url = base + "/song.mp3";
        // Accepting the download queues a FileDownloader start, which runNext then runs.
        assertTrue(service.download(url, false, false, null));
        runNext(FileDownloader.class);
        await(() -> service.isDownloaded(url));
        String path = service.getItemPath(url);
        assertTrue(path.startsWith(service.getCacheDirectory()) && path.endsWith(".mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.ItemState.DOWNLOADED, service.getItem(url).state);
        assertEquals("audio/*", accept);
        assertEquals(Arrays.asList("DOWNLOADED"), broadcasts);

        // A change made after the saver wrote the file, before its SAVED result arrives, is saved
        // when the service ends.
        AudioCacheSaver saver = runNext(AudioCacheSaver.class);
        // Waits up to 5 seconds for the saver to stop itself without idling the looper, so its
        // SAVED result stays undelivered while the next change is made.
        for (int i = 0; i < 500; i++) {
            Thread.sleep(10);
            if (shadowOf(saver).isStoppedBySelf())
                break;
        }
        service.setItemState(url, CacheItem.ItemState.PLAYING);
        await(() -> broadcasts.contains("SAVED"));
        // Destroying the first cache service starts one more AudioCacheSaver, whose run must carry
        // the PLAYING state to the file.
        services.remove(0).destroy();
        AudioCacheSaver last = runNext(AudioCacheSaver.class);
        await(() -> shadowOf(last).isStoppedBySelf());
        // With nothing registered under CACHE, the new service is expected to start an
        // AudioCacheLoader that reads the file.
        AudioCacheService.registerCache(CACHE, null);
        AudioCacheService loaded = newCacheService();
        loaded.setCurrentFile(CACHE, false);
        runNext(AudioCacheLoader.class);
        await(() -> loaded.isDownloaded(url));
        // The same path and the PLAYING state show that both the download and the later change
        // reached the file.
        assertEquals(path, loaded.getItemPath(url));
        assertEquals(CacheItem.ItemState.PLAYING, loaded.getItem(url).state);

        // Asking again for a file already on disk leaves the service out of the foreground.
        assertTrue(loaded.download(url, false, false, null));
        assertNull(shadowOf(loaded).getLastForegroundNotification());

        // The DELETE action is sent straight to onStartCommand with the url in FROM_URI, as start
        // id 2.
        loaded.onStartCommand(new Intent("com.lordezo.almoulik.AudioCache.action.DELETE")
                .putExtra("com.lordezo.almoulik.extra.FROM_URI", url), 0, 2);
        await(() -> broadcasts.contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(loaded.isDownloaded(url));
    }

    @Test
    public void htmlReplyEndsInErrorWithoutFile() throws Exception {
        AudioCacheService service = newCacheService();
        String url = base + "/page.mp3";
        // The reply is HTML, so the downloader must give up without keeping a file.
        service.download(url, false, false, null);
        runNext(FileDownloader.class);
        await(() -> service.getItem(url).state == CacheItem.ItemState.ERROR);
        assertFalse(service.isDownloaded(url));
        // A path is still given for the item, but nothing was written at it.
        assertFalse(new File(service.getItemPath(url)).exists());
        assertEquals(Arrays.asList("ERROR"), broadcasts);
    }

    @Test
    public void cancelEndsRunningAndQueuedDownloadsAtOnce() throws Exception {
        AudioCacheService service = newCacheService();
        String slow = base + "/slow.mp3";
        String queued = base + "/song.mp3";
        // Two downloads queue two FileDownloader starts, for the slow url and then the song url.
        service.download(slow, false, false, null);
        service.download(queued, false, false, null);
        FileDownloader downloader = runNext(FileDownloader.class);
        // The second start intent goes to the same downloader instance as start id 2, so one
        // service holds both the running and the queued download.
        downloader.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        // Waits at most 5 seconds for the slow transfer to begin.
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
        // Cancels the queued download first, then the running one.
        for (String url : new String[] {queued, slow}) {
            downloader.onStartCommand(new Intent("com.lordezo.almoulik.FileDownloader.action.CANCEL")
                    .putExtra("com.lordezo.almoulik.extra.FROM_URI", url), 0, 3);
        }
        // A single idle with no waiting: both items must already be CANCELLED, not left to finish
        // later.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.ItemState.CANCELLED, service.getItem(slow).state);
        assertEquals(CacheItem.ItemState.CANCELLED, service.getItem(queued).state);
        await(() -> shadowOf(downloader).isStoppedBySelf());
        assertFalse(new File(service.getItemPath(slow)).exists());
        assertFalse(new File(service.getItemPath(queued)).exists());
        // No request ever reached /song.mp3, so the queued download was dropped before it was
        // fetched.
        assertEquals(0, songRequests.get());
    }
}
