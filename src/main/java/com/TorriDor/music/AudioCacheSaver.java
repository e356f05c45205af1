package com.TorriDor.music;

import android.app.IntentService;
import android.content.Intent;

/**
 * Writes the cache registered under FILENAME to its app-private file and answers with SAVED or
 * ERROR, echoing FILENAME. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.example.music.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheMap.startForeground(this);
        String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache != null) {
                cache.writeFile(this, fileName);
                result = "SAVED";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AudioCacheMap.reply(this, BROADCAST + result, intent);
        stopForeground(true);
    }
}
