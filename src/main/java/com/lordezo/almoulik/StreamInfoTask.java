/*
 * Runs on an AsyncTask thread: doInBackground gets the page text from fetch and turns it into a
 * StreamInfo with parse. Any failure along that path gives the empty result. fetch builds the page
 * URL from the stream URL, requires HTTP 200 and reads the whole body as UTF-8.
 */
package com.lordezo.almoulik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's server status page, /7.html at the stream's scheme, host and port. Its
 * body holds "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song".
 */
class StreamInfoTask extends TrackInfoTask<String> {

    StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        try {
            return parse(fetch(urls[0]));
        } catch (IOException | RuntimeException e) {
            return StreamInfo.empty();
        }
    }

    private static String fetch(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // Keeps the stream's scheme, host and port but swaps the path, e.g. a stream on port 8000
        // at any path gives /7.html on port 8000. A URL without a port gives -1, which the
        // constructor reads as the protocol's default port.
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            // The servers answer the page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // At most 5 s to connect and 5 s for each read, so a silent server does not hold the
            // task for long.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The song title may hold commas, so the body is split into seven values at most; a body with
     * fewer values or a figure that is not a number gives the empty result.
     */
    private static StreamInfo parse(String body) {
        // Tags are stripped first because the page wraps the values in HTML, e.g.
        // "<body>3,1,10,100,5,128,A - B, C</body>" gives 3, 1, 10, 100, 5, 128 and the song "A -
        // B, C".
        String[] values = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return StreamInfo.empty();
        }
        StreamInfo info = new StreamInfo(values[6].trim());
        info.currentListeners = Integer.parseInt(values[0].trim());
        info.status = Integer.parseInt(values[1].trim());
        info.peakListeners = Integer.parseInt(values[2].trim());
        info.maxListeners = Integer.parseInt(values[3].trim());
        info.listenerLimit = info.maxListeners;
        // The sixth value is the bitrate; the fifth, unique listeners, has no field here.
        info.bitrate = Integer.parseInt(values[5].trim());
        return info;
    }
}
