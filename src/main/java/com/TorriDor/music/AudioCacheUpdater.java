/*
 * Handles one request at a time on the IntentService worker. It checks the action and extras, then
 * prefers the map registered under the file name so the running app sees the change. Otherwise it
 * falls back to the file on disk, or a new map when there is no file. It applies the download
 * record, rewrites the file, broadcasts the result and leaves the foreground.
 */
package com.TorriDor.music;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (not the
 * current one) and writes that file; answers with SAVED or ERROR, echoing all the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...). Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.example.music.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called first, because a service started with startForegroundService must enter the
        // foreground promptly.
        AudioCacheMap.startForeground(this);
        String fileName = intent.getStringExtra("com.example.music.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.music.extra.KEY");
        String path = intent.getStringExtra("com.example.music.extra.PATH");
        String result = "ERROR";
        // Any other action, or a missing or empty extra, skips the update and still answers ERROR.
        if ("com.example.music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && fileName != null && fileName.length() > 0 && key != null && path != null) {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                if (cache == null) {
                    try {
                        cache = AudioCacheMap.readFile(this, fileName);
                    } catch (FileNotFoundException e) {
                        // No file yet: an empty map is started, and writeFile then creates the
                        // file.
                        cache = new AudioCacheMap(null);
                    }
                }
                // Only a registered map can notify anyone from setStatus. A map read from disk or
                // newly made has no status listener.
                cache.setPath(key, path);
                cache.setDownloaded(key, true);
                cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                cache.writeFile(this, fileName);
                result = "SAVED";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        AudioCacheMap.reply(this, BROADCAST + result, intent);
        stopForeground(true);
    }
}
