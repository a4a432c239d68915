/*
 * Base for the background lookups: subclasses supply doInBackground, and this class passes the
 * result to the listener from onPostExecute. It also holds the helpers that read tags from a
 * MediaMetadataRetriever and release it.
 */
package com.lordezo.almoulik;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks a track's info up in the background and hands the result to its listener, unless the
 * task was cancelled.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {

    interface Listener {
        void onTrackInfoLoaded(StreamInfo result);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamInfo result) {
        // Runs on the main thread, so the listener may update views.
        listener.onTrackInfoLoaded(result);
    }

    /**
     * Reads the embedded tags of the retriever's file: the song is "artist - title" of the tags
     * that exist. A file with neither tag gives the empty result.
     */
    static StreamInfo readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String song;
        // Example: artist "X" and title "Y" give "X - Y"; with only one tag that tag alone is the
        // song.
        if (artist != null && title != null) {
            song = artist + " - " + title;
        } else if (artist != null) {
            song = artist;
        } else if (title != null) {
            song = title;
        } else {
            return StreamInfo.empty();
        }
        StreamInfo info = new StreamInfo(song);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            // The tag is in bits per second, so "128000" gives 128 kbit/s. A non-numeric tag
            // throws NumberFormatException out of this method.
            info.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // A failed release is only logged, so it never replaces the lookup's result.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
