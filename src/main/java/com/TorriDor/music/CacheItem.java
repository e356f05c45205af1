package com.TorriDor.music;

/**
 * One entry of an audio cache index: where a remote track is stored locally and what is happening
 * to it.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    String fileName = "";       // file name inside the cache folder
    String localPath = "";
    CacheStatus status = CacheStatus.NONE;
    boolean downloaded;
    boolean deleted;
    int progress;               // stored play position in ms

    // The shared item handed out for URIs that have no entry.
    static CacheItem empty() {
        return EMPTY;
    }
}
