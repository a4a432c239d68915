/*
 * Fills a StreamInfo from the tags of one asset file's byte range through MediaMetadataRetriever,
 * giving an empty StreamInfo when the asset cannot be read.
 */
package com.lordezo.almoulik;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, given as its AssetFileDescriptor, which the task closes.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is read, and try-with-resources closes it on every path.
        try (AssetFileDescriptor file = files[0]) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            // The retriever is released even when reading failed.
            release(retriever);
        }
    }
}
