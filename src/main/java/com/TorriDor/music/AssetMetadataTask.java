/*
 * Turns one asset descriptor into a TrackInfo off the main thread and hands the result to the
 * listener given at construction. The result is null when no descriptor is passed or reading
 * fails. The retriever is released and the descriptor closed whatever happens.
 */
package com.TorriDor.music;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its (uncompressed) asset file descriptor, then closes
 * the descriptor.
 */
final class AssetMetadataTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used. An empty argument gives a null result with nothing to
        // close.
        AssetFileDescriptor fd = descriptors.length > 0 ? descriptors[0] : null;
        if (fd == null)
            return null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick out this track's bytes inside the package file, which is
            // why the plain descriptor alone is not enough.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released before the descriptor is closed, so it never reads from a
            // closed descriptor.
            TrackInfo.release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // AsyncTask calls onCancelled instead once the task was cancelled.
        if (listener != null)
            listener.onTrackInfo(info);
    }
}
