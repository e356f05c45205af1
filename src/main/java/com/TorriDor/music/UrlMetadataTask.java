package com.TorriDor.music;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the tags of a track given by URI: http(s) URLs are read remotely, anything else as a
 * local path.
 */
final class UrlMetadataTask extends TrackInfoLoader<String, TrackInfo> {
    private final TrackInfoListener listener;

    UrlMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris.length > 0 ? uris[0] : null;
        if (uri == null)
            return null;
        String lower = uri.toLowerCase(Locale.US);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (lower.startsWith("http://") || lower.startsWith("https://"))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else if (lower.startsWith("file://"))
                retriever.setDataSource(Uri.parse(uri).getPath());
            else
                retriever.setDataSource(uri);
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // unreadable source or no decoder for it
            return null;
        } finally {
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // AsyncTask calls onCancelled instead once the task was cancelled.
        if (listener != null)
            listener.onTrackInfo(info);
    }
}
