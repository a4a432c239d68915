/*
 * A started service that queues download requests on one worker thread and reports each one
 * through local broadcasts carrying the request's own extras. The main thread owns the map of live
 * requests and the job counter. The worker only reads and sets a request's ended flag, and posts
 * back to the main thread when a job is over. That per-request flag decides which side sends the
 * single final broadcast. The service stops itself once no job is left.
 */
package com.lordezo.almoulik;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on a worker thread, and
 * broadcasts DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED or ERROR, each with the
 * request's extras. The CANCEL action ends a queued or running download of its URL at once; a
 * failed or cancelled download leaves no file.
 */
public class FileDownloader extends Service {
    /**
     * Prefix of every extra key, both those read from the request and those added to replies such
     * as PROGRESS_BYTES.
     */
    private static final String EXTRA = "com.lordezo.almoulik.extra.";

    /**
     * One thread, so requests run strictly in arrival order; a CANCEL for a queued request only
     * flags it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The downloads not yet ended, by URL; used on the main thread only. */
    private final Map<String, Download> downloads = new HashMap<>();
    /**
     * Jobs handed to the worker and not yet finished. Both stop checks wait for this to reach
     * zero.
     */
    private int unfinishedJobs;
    /**
     * Passed to stopSelf, which then stops nothing if a newer start command has arrived in the
     * meantime.
     */
    private int lastStartId;

    /**
     * A request; whoever first sets ended (the worker when done, CANCEL on the main thread) sends
     * the final broadcast.
     */
    private class Download implements Runnable {
        final Intent request;
        final AtomicBoolean ended = new AtomicBoolean();

        Download(Intent request) {
            this.request = request;
        }

        @Override
        public void run() {
            // A request cancelled while still queued never touches the network or the file, yet
            // still counts down the job counter.
            if (!ended.get())
                download(this);
            // Posted to the main thread because downloads and unfinishedJobs are used only there.
            mainHandler.post(() -> onJobFinished(this));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("com.lordezo.almoulik.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Removing the entry turns a second CANCEL for the same URL into a no-op. A URL with
            // no live request gets no broadcast.
            Download download = downloads.remove(url);
            if (download != null && download.ended.compareAndSet(false, true))
                send(answer(download.request, "CANCELLED"));
            // A CANCEL is itself a start command, so without this check the service would keep
            // running with nothing queued.
            if (unfinishedJobs == 0)
                stopSelf(startId);
        } else {
            Download download = new Download(intent);
            // A second request for the same URL replaces the map entry, so a CANCEL reaches only
            // the newest one.
            downloads.put(url, download);
            ++unfinishedJobs;
            worker.execute(download);
        }
        return START_NOT_STICKY;
    }

    private void onJobFinished(Download download) {
        String url = download.request.getStringExtra(EXTRA + "FROM_URI");
        // Identity check: an older job for a URL that finishes after a newer request was queued
        // must not drop the newer entry.
        if (downloads.get(url) == download)
            downloads.remove(url);
        if (--unfinishedJobs == 0)
            stopSelf(lastStartId);
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * Runs on the worker. A reply other than 200 or of an unacceptable content type is an error;
     * the file is written only from an accepted reply and deleted unless the download completes.
     */
    private void download(Download download) {
        Intent request = download.request;
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        send(answer(request, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // The media type is cut at ';', trimmed and lowercased, so "Text/HTML; charset=utf-8"
            // is checked as "text/html". List entries must therefore be lowercase to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Unacceptable content type " + type);
            // This is -1 when the server sends no length, which keeps TOTAL_BYTES out of the
            // progress broadcasts.
            long total = connection.getContentLengthLong();
            long received = 0;
            // Starting at 0 means the first chunk always triggers a progress broadcast.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int count;
                // The flag is read after every chunk, so a CANCEL stops the copy within one 16 KB
                // read.
                while ((count = in.read(buffer)) != -1 && !download.ended.get()) {
                    out.write(buffer, 0, count);
                    received += count;
                    // At most two progress broadcasts a second; an unknown total is left out.
                    if (System.currentTimeMillis() - lastProgressTime >= 500) {
                        lastProgressTime = System.currentTimeMillis();
                        Intent progress = answer(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", received);
                        if (total >= 0)
                            progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            }
            // Losing this race means CANCEL already broadcast. Control then falls through, and the
            // partial file is deleted.
            if (download.ended.compareAndSet(false, true)) {
                send(answer(request, "DOWNLOADED"));
                return;
            }
        } catch (IOException e) {
            if (download.ended.compareAndSet(false, true))
                send(answer(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        // Reached only after an error or a cancel; a completed download has already returned
        // above.
        file.delete();
    }

    /**
     * putExtras copies every request extra into the reply, so a receiver can match the reply to
     * its request by FROM_URI. The result word ends the action name.
     */
    private static Intent answer(Intent request, String result) {
        return new Intent("com.lordezo.almoulik.FileDownloader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
