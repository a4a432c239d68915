/*
 * Runs on the AsyncTask background thread: it points a MediaMetadataRetriever at the URL and lets
 * TrackInfoTask.readTags build the result.
 */
package com.lordezo.almoulik;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file, given as its URL.
 */
class RemoteTrackInfoTask extends TrackInfoTask<String> {

    RemoteTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map is the one that takes a network URL; the map is
            // empty, so no extra headers are sent.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            release(retriever);
        }
    }
}
