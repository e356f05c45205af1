package com.TorriDor.music;

/**
 * Told on the main thread when a tag lookup ends; info is null when nothing could be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
