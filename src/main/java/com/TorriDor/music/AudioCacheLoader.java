package com.TorriDor.music;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Reads an app-private cache file into the registry of AudioCacheService and answers with
 * LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.example.music.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap loaded = AudioCacheMap.readFile(this, fileName);
            // setCurrentFile registered an empty map before the load and keeps it: fill that one.
            AudioCacheMap registered = AudioCacheService.getCache(fileName);
            if (registered != null)
                registered.mergeFrom(loaded);
            else
                AudioCacheService.registerCache(fileName, loaded);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheMap.reply(this, BROADCAST + result, intent);
    }
}
