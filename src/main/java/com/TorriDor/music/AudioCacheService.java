package com.TorriDor.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

    // Constants
    public static final String AUDIOCACHE_SAVED_BROADCAST    = "com.example.music.AudioCache.broadcast.SAVED";
    public static final String AUDIOCACHE_LOADED_BROADCAST   = "com.example.music.AudioCache.broadcast.LOADED";
    public static final String AUDIOCACHE_DELETED_BROADCAST  = "com.example.music.AudioCache.broadcast.DELETED";
    public static final String AUDIOCACHE_DOWNLOADING_BROADCAST = "com.example.music.AudioCache.broadcast.DOWNLOADING";
    public static final String AUDIOCACHE_DOWNLOADED_BROADCAST = "com.example.music.AudioCache.broadcast.DOWNLOADED";
    public static final String AUDIOCACHE_ERROR_BROADCAST    = "com.example.music.AudioCache.broadcast.ERROR";
    public static final String AUDIOCACHE_CANCELLED_BROADCAST  = "com.example.music.AudioCache.broadcast.CANCELLED";
    public static final String AUDIOCACHE_ALREADY_IN_CACHE_BROADCAST =
                                       "com.example.music.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String AUDIOCACHE_STATUS_CHANGE_BROADCAST =
                                       "com.example.music.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_FILENAME    = "com.example.music.extra.FILENAME";
    public static final String EXTRA_STATUS      = "com.example.music.extra.STATUS";

    private static final String AUDIOCACHE_START_SERVICE = "com.example.music.AudioCache.action.START";
    private static final String AUDIOCACHE_SAVE          = "com.example.music.AudioCache.action.SAVE_CACHE";
    private static final String AUDIOCACHE_LOAD          = "com.example.music.AudioCache.action.LOAD_CACHE";
    private static final String AUDIOCACHE_SET_ITEM      = "com.example.music.AudioCache.action.SET_ITEM";
    private static final String AUDIOCACHE_DOWNLOAD      = "com.example.music.AudioCache.action.DOWNLOAD";
    private static final String AUDIOCACHE_DELETE        = "com.example.music.AudioCache.action.DELETE";

    private static final String EXTRA_FILE               = "com.example.music.extra.FILE";
    private static final String EXTRA_FROM_URI           = "com.example.music.extra.FROM_URI";
    private static final String EXTRA_TO_PATH            = "com.example.music.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE      = "com.example.music.extra.ERROR_MESSAGE";
    private static final String EXTRA_ONLY_IF_CHANGED    = "com.example.music.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_OVERWRITE          = "com.example.music.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY           = "com.example.music.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT    = "com.example.music.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_ACCEPT_HEADER      = "com.example.music.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.music.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP          = "com.example.music.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
                                       "com.example.music.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_KEY                = "com.example.music.extra.KEY";
    private static final String EXTRA_PATH               = "com.example.music.extra.PATH";
    private static final String EXTRA_PROGRESS_BYTES     = "com.example.music.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES        = "com.example.music.extra.TOTAL_BYTES";
    private static final String EXTRA_MERGE_AND_DELETE   = "com.example.music.extra.MERGE_AND_DELETE";

    private static final String FILEDOWNLOADER_DOWNLOADED_BROADCAST =
                                       "com.example.music.FileDownloader.broadcast.DOWNLOADED";
    private static final String FILEDOWNLOADER_DOWNLOADING_BROADCAST =
                                       "com.example.music.FileDownloader.broadcast.DOWNLOADING";
    private static final String FILEDOWNLOADER_PROGRESS_BROADCAST =
                                       "com.example.music.FileDownloader.broadcast.PROGRESS";
    private static final String FILEDOWNLOADER_CANCELLED_BROADCAST =
                                       "com.example.music.FileDownloader.broadcast.CANCELLED";
    private static final String FILEDOWNLOADER_ERROR_BROADCAST =
                                       "com.example.music.FileDownloader.broadcast.ERROR";

    private static final String AUDIOCACHESAVER_SAVED_BROADCAST =
                                       "com.example.music.AudioCacheSaver.broadcast.SAVED";
    private static final String AUDIOCACHESAVER_CANCELLED_BROADCAST =
                                       "com.example.music.AudioCacheSaver.broadcast.CANCELLED";
    private static final String AUDIOCACHESAVER_ERROR_BROADCAST =
                                       "com.example.music.AudioCacheSaver.broadcast.ERROR";

    private static final String AUDIOCACHELOADER_LOADED_BROADCAST =
                                       "com.example.music.AudioCacheLoader.broadcast.LOADED";
    private static final String AUDIOCACHELOADER_NOT_FOUND_BROADCAST =
                                       "com.example.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String AUDIOCACHELOADER_CANCELLED_BROADCAST =
                                       "com.example.music.AudioCacheLoader.broadcast.CANCELLED";
    private static final String AUDIOCACHELOADER_ERROR_BROADCAST =
                                       "com.example.music.AudioCacheLoader.broadcast.ERROR";

    private static final String AUDIOCACHEUPDATER_SAVED_BROADCAST =
                                       "com.example.music.AudioCacheUpdater.broadcast.SAVED";
    private static final String AUDIOCACHEUPDATER_CANCELLED_BROADCAST =
                                       "com.example.music.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String AUDIOCACHEUPDATER_ERROR_BROADCAST =
                                       "com.example.music.AudioCacheUpdater.broadcast.ERROR";
    private static final String AUDIOCACHEUPDATER_SET_DOWNLOADED_ACTION =
                                       "com.example.music.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String AUDIO_DOWNLOAD_NOTIFICATION_CHANNEL = "audio_cache";

    private static final String PREFS_NAME = "AudioCacheService";


    // Data members
    private static Map<String, AudioCacheMap>  cacheRegistry = null;
    LocalBroadcastManager broadcastManager;
    private AudioCacheController.StatusListener  listener = null;
    private NotificationManager        notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int                        activeDownloads = 0;
    private long                       lastChangeMillis = 0;
    private long                       lastSaveMillis = 0;
    private long                       saveStartMillis = 0;
    private Set<String>                pendingUrls;
    String         currentFileName = "";
    private String                     queuedLoadFileName = "";
    private String                     loadingFileName = "";
    private String                     savingFileName = "";

    // Reports the result of deleting a cached file.
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult (String fromUri, String localPath, boolean success)
        {
            if (success) {
                AudioCacheService.this.broadcastDeleted (fromUri, localPath);
            } else {
                AudioCacheService.this.broadcastErrorFor (fromUri,
                    AudioCacheService.this.getString (R.string.unable_to_delete_file, localPath));
            }
        }
    };

    /**
     * This initializer reads deleteCallback, so it must stay below that field. Java runs field
     * initializers in textual order, and moving this line above it would hand the map a null
     * callback. The status listener is attached later, in onCreate, because statusListener is
     * declared after this field.
     */
    AudioCacheMap  currentCache = new AudioCacheMap (deleteCallback);

    // Records the change, broadcasts it and forwards it to the registered listener.
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChange (String fromUri, CacheItem.CacheStatus status)
        {
            // Stamping the change here is what makes hasUnsavedChanges true. Every status change
            // therefore leads to a save when the active downloads reach zero or the service stops.
            lastChangeMillis = System.currentTimeMillis();
            broadcastStatusChange (fromUri, status);
            if (listener != null) {
                listener.onStatusChange (fromUri, status);
            }
        }
    };

    // Receiver data members
    private FileDownloaderReceiver    downloaderReceiver;
    private AudioCacheSaverReceiver   saverReceiver;
    private AudioCacheLoaderReceiver  loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind (Intent intent)
    {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent args)
    {
        super.onTaskRemoved (args);
    }

    @Override
    public void onCreate()
    {
        // Create the broadcast manager.
        super.onCreate();
        // All broadcasts here go through LocalBroadcastManager, so they stay inside this process.
        // They are delivered on the main thread, the same thread as onStartCommand.
        broadcastManager = LocalBroadcastManager.getInstance (this);

        // Create the notification manager.
        notificationManager =
            (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);

        // Create the audio download notification channel (if necessary).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android 8 (API 26); on older versions the builder's channel
            // id is ignored. Low importance, and no lights, vibration or badge, keep the ongoing
            // download notice quiet.
            NotificationChannel channel =
                new NotificationChannel (AUDIO_DOWNLOAD_NOTIFICATION_CHANNEL,
                                         getString(R.string.audio_manager_notification_channel),
                                         NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
            channel.setShowBadge (false);
            channel.enableLights (false);
            channel.enableVibration (false);
            notificationManager.createNotificationChannel (channel);
        }

        // Initialize the current cache.
        if (currentCache == null  ||  currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap (deleteCallback);
        }
        currentCache.statusListener = statusListener;

        // Register FileDownloader broadcast receivers.
        if (downloaderReceiver == null) {
            IntentFilter dfltFilter = new IntentFilter (FILEDOWNLOADER_DOWNLOADED_BROADCAST);
            dfltFilter.addAction (FILEDOWNLOADER_DOWNLOADING_BROADCAST);
            dfltFilter.addAction (FILEDOWNLOADER_PROGRESS_BROADCAST);
            dfltFilter.addAction (FILEDOWNLOADER_CANCELLED_BROADCAST);
            dfltFilter.addAction (FILEDOWNLOADER_ERROR_BROADCAST);
            // Senders here add CATEGORY_DEFAULT to their intents. A filter matches only if it
            // lists every category of the intent, so the filter must name it too.
            dfltFilter.addCategory (Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver (downloaderReceiver, dfltFilter); 
            }
        }

        // Register AudioCacheSaver broadcast receivers.
        if (saverReceiver == null) {
            IntentFilter dfltFilter = new IntentFilter (AUDIOCACHESAVER_SAVED_BROADCAST);
            dfltFilter.addAction (AUDIOCACHESAVER_CANCELLED_BROADCAST);
            dfltFilter.addAction (AUDIOCACHESAVER_ERROR_BROADCAST);
            dfltFilter.addCategory (Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver (saverReceiver, dfltFilter);
                savingFileName = "";
            }
        }

        // Register AudioCacheLoader broadcast receivers.
        if (loaderReceiver == null) {
            IntentFilter dfltFilter = new IntentFilter (AUDIOCACHELOADER_LOADED_BROADCAST);
            dfltFilter.addAction (AUDIOCACHELOADER_NOT_FOUND_BROADCAST);
            dfltFilter.addAction (AUDIOCACHELOADER_CANCELLED_BROADCAST);
            dfltFilter.addAction (AUDIOCACHELOADER_ERROR_BROADCAST);
            dfltFilter.addCategory (Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver (loaderReceiver, dfltFilter);
                loadingFileName = "";
            }
        }

        // Register AudioCacheUpdater broadcast receivers.
        if (updaterReceiver == null) {
            IntentFilter dfltFilter = new IntentFilter (AUDIOCACHEUPDATER_SAVED_BROADCAST);
            dfltFilter.addAction (AUDIOCACHEUPDATER_CANCELLED_BROADCAST);
            dfltFilter.addAction (AUDIOCACHEUPDATER_ERROR_BROADCAST);
            dfltFilter.addCategory (Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver (updaterReceiver, dfltFilter);
            }
        }
    }



    // OnStartCommand
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // Examine what has been sent.
        final String action = intent.getAction();

        // START - Do nothing, intent just causes service start.
        if (action.equals (AUDIOCACHE_START_SERVICE)) {
        }

        // SAVE_CACHE - Save the "current cache".
        else if (action.equals (AUDIOCACHE_SAVE)) {
            // An empty or missing name falls back to the current file. If both are empty,
            // startSaver drops the request.
            String fileName = intent.getStringExtra (EXTRA_FILENAME);
            if ((fileName == null  ||  fileName.length() == 0) &&
                (currentFileName != null  &&  currentFileName.length() > 0)) {
                fileName = currentFileName;
            }

            // With ONLY_IF_CHANGED set, the save is skipped unless a change was recorded after the
            // last SAVED reply.
            boolean onlyIfChanged = intent.getBooleanExtra (EXTRA_ONLY_IF_CHANGED,
                                                            false);
            if (!onlyIfChanged  ||  hasUnsavedChanges()) {
                saveCache (fileName);
            }
        }

        // LOAD_CACHE - [Re]load a cache, if necessary.
        else if (action.equals (AUDIOCACHE_LOAD)) {
            // This uses the same fallback as SAVE. With no name at all, loadFile does nothing.
            String fileName = intent.getStringExtra (EXTRA_FILENAME);
            if ((fileName == null  ||  fileName.length() == 0) &&
                (currentFileName != null  &&  currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
           loadFile(fileName);
        }

        // SET_ITEM - Nothing to do.
        else if (action.equals (AUDIOCACHE_SET_ITEM)) {
                    }

        // DOWNLOAD - Initiate download of a file into the "current cache".
        else if (action.equals (AUDIOCACHE_DOWNLOAD)) {
            // The target cache is always the current one; the intent supplies only the URI, the
            // overwrite flag and the autoplay settings.
            String fromUri = intent.getStringExtra (EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra (EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra (EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent =
                (PendingIntent) intent.getParcelableExtra (EXTRA_AUTOPLAY_INTENT);
            download (fromUri, overwrite, autoplay, autoplayIntent);
        }

        // DELETE - Delete a cached file in the "current" cache.
        else if (action.equals (AUDIOCACHE_DELETE)) {
            String fromUri = intent.getStringExtra (EXTRA_FROM_URI);
            deleteCached (fromUri);
        }
        // With START_NOT_STICKY the system does not restart a killed service with a null intent.
        // This matters because the action is read above without a null check.
        return START_NOT_STICKY;
    }



    // OnDestroy
    @Override
    public void onDestroy()
    {
        // Unregister FileDownloader broadcast receivers.
        if (downloaderReceiver != null) {
            // Receivers are removed before the final save, so the SAVED reply to that save is not
            // handled by this instance.
            broadcastManager.unregisterReceiver (downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister AudioCacheSaver broadcast receivers.
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver (saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        // Unregister AudioCacheLoader broadcast receivers.
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver (loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        // Unregister AudioCacheUpdater broadcast receivers.
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver (updaterReceiver);
            updaterReceiver = null;
        }

        // Release the current cache object.
        saveCurrent();
        if (currentCache != null) {
            // The map can stay in the static registry after this service is gone. Its callbacks
            // are cleared so it stops calling into a destroyed instance; setCurrentFile and
            // mergeCache reattach them.
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }


    // Load the specified cache.
    final void loadFile(String filename) {
        // Initiate a request to load a cache.
        if (filename != null  &&  filename.length() > 0  &&
            !filename.equals(this.loadingFileName)) {
            // A repeat request for the file already loading is ignored until a loader reply clears
            // loadingFileName. The loader intent carries only the file name.
            Intent intent = new Intent (this, AudioCacheLoader.class);
            intent.putExtra (EXTRA_FILENAME, filename);
            loadingFileName = filename;
            startService(intent);
            // Loading the queued file now makes the queued request redundant.
            if (filename.equals(queuedLoadFileName)) {
                queuedLoadFileName = "";
            }
        }
    }


    /**
     * Save the current cache if it has unsaved changes.
     */
    private void saveCurrent()
    {
        // This saves under currentFileName; with no current name, startSaver drops the request.
        if (hasUnsavedChanges()) {
            startSaver (currentFileName, currentCache);
        }
    }

    // Save the current cache under the specified file name.
    final void saveCache (String filename)
    {
        // Initiate a request to save the "current" cache.
        if (currentCache != null) {
            // Unlike saveCurrent, this saves even when no change has been recorded.
            startSaver (filename, currentCache);
        }
    }

    /**
     * Activate the specified Cache object as "current".
     * Any currently active cache is deactivated.
     * 
     * @param filename   name of cached file to activate.
     * @param mergeCurrent  data from current cache should be merged into specified cache?
     */
   final void setCurrentFile (String filename,
                                       boolean mergeCurrent)
    {
        // Look in the current map of caches for the requested one.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // The registry is static, so a map registered earlier, possibly by another service
        // instance, is reused here. A found map gets its callbacks pointed at this instance,
        // because onDestroy clears them on the map it releases.
        if (cache != null) {
            // If found, reuse that cache.
            cache.deleteCallback = deleteCallback;
            cache.statusListener = statusListener;

            // Merge metadata from the current cache?
            if (mergeCurrent  &&
                currentCache != null  &&  cache != this.currentCache) {
                // This merges the outgoing current cache into the found one. It is skipped when
                // both are the same object.
                cache.mergeFrom (this.currentCache);
            }
            currentCache = cache;
        } else {
            // No - create a new Cache object and try to load it.
            currentCache = new AudioCacheMap (deleteCallback);
            currentCache.statusListener = statusListener;
            AudioCacheService.registerCache (filename, currentCache);
            loadFile (filename);
        }
        // This is set after loadFile, but before any loader reply can be handled on the main
        // thread. The LOADED handler applies a load only when its name matches this value.
        currentFileName = filename;
    }

    /**
     * The named cache stops being "current". Its registry entry stays, so a
     * save that was just started still finds it.
     * @param filename   name of the cache file to unload.
     */
    final void unloadCache (String filename)
    {
        if (filename != null  &&  filename.equals (currentFileName)) {
            currentCache = AudioCacheMap.EMPTY;
            currentFileName = "";
        }
    }

    /**
     * Get the path of a file within the cache directory.
     * @param fileName   name of a file in the cache directory.
     */
    final String getFilePath (String fileName)
    {
        return new File (AudioCacheMap.EMPTY.getDirectory(), fileName).getAbsolutePath();
    }

    /**
     * Merge a loaded cache into the current one, then delete its file and
     * drop it from the registry.
     * @param filename   name of the loaded cache file.
     * @return true if the cache was merged.
     */
    private boolean mergeCache (String filename)
    {
        // This merges the current cache into a cache loaded from another file and adopts the
        // result as current. The other file is then removed: its disk copy is deleted, it is
        // marked not found, and its registry entry is dropped. The current file is never merged
        // into itself this way.
        if (filename != null  &&  filename.length() > 0  &&  !filename.equals (currentFileName)) {
            AudioCacheMap cache = getCache (filename);
            if (cache != null) {
                cache.deleteCallback = deleteCallback;
                cache.statusListener = statusListener;
                if (cache != currentCache  &&  currentCache != null) {
                    cache.mergeFrom (currentCache);
                }
                currentCache = cache;
                // The merged map is registered under the current name, not the loaded one, so
                // saves of currentFileName write the merged data.
                registerCache (currentFileName, currentCache);

                File file = getFileStreamPath (filename);
                String absolutePath = file.getAbsolutePath();
                if (file.exists()) {
                    // The delete result is ignored. The not-found mark below is written whether or
                    // not the file is removed.
                    new FileDeleteTask (new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public void onResult (boolean success)
                        {
                        }
                    }).execute (absolutePath);
                }
                markNotFound (this, filename);
                if (filename != null  &&  filename.length() > 0  &&  cacheRegistry != null) {
                    cacheRegistry.remove (filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Set the "downloaded" value for a cached track within the "current"
     * cache.
     * @param fromUri   download URI of a cached track.
     * @param downloaded   new "downloaded" value.
     */
    public final void setDownloaded (String fromUri, boolean downloaded)
    {
        if (currentCache != null) {
            currentCache.setDownloaded (fromUri, downloaded);
        }
    }

    /**
     * Set the status for a cached track within the "current file's" cache.
     * @param fromUri   download URI of a cached track.
     * @param status    new status value.
     */
    public final void setStatus (String fromUri, CacheItem.CacheStatus status)
    {
        if (currentCache != null) {
            currentCache.setStatus (fromUri, status);
        }
    }

    /**
     * Set the play progress for a cached track within the "current file's" cache.
     * @param fromUri   download URI of the audio track.
     * @param progress  the current play progress.
     */
    public final void setProgress (String fromUri, int progress)
    {
        if (currentCache != null) {
            currentCache.setProgress (fromUri, progress);
        }
    }

    /**
     * Delete a cached track within the "current file's" cache.
     * 
     * The file is deleted asynchronously; a DELETED broadcast is sent on
     * success and an ERROR broadcast on failure.
     * 
     * @param fromUri   download URI of cached track to delete.
     * 
     *@return       true if delete was executed - false otherwise.
     */
    public final boolean deleteCached (final String fromUri)
    {
        // Enabled - and something is cached?
        if (currentCache != null  &&
            fromUri != null  &&  fromUri.length() > 0  &&
            NetworkPolicy.isEnabled()  &&
            currentCache.isCached (fromUri)) {

            // A delete needs a non-empty URI, an enabled NetworkPolicy and a cached entry;
            // otherwise nothing changes and false is returned. True is still returned when the
            // entry has no local path, and then nothing is touched.
            final String localPath = currentCache.getLocalPath (fromUri);
            if (localPath != null  &&  localPath.length() > 0) {
                File file = new File (localPath);
                if (file.exists()) {
                    // The callback runs later, on the cache this delete was made in.
                    final AudioCacheMap cache = currentCache;
                    FileDeleteTask deleteTask =
                        new FileDeleteTask (new FileDeleteTask.DeleteResultCallback() {
                            @Override
                            public void onResult (boolean success)
                            {
                                if (success) {
                                    // The entry is kept, marked not downloaded, with status READY.
                                    cache.setDownloaded (fromUri, false);
                                    cache.setStatus (fromUri, CacheItem.CacheStatus.READY);

                                    // If the file has been deleted, broadcast the successful DELETED notice.
                                    AudioCacheService.this.broadcastDeleted (fromUri, localPath);
                                } else {
                                    AudioCacheService.this.broadcastErrorFor (fromUri,
                                        AudioCacheService.this.getString (R.string.unable_to_delete_file, localPath));
                                }
                            }});

                    deleteTask.execute (localPath);
                    return true;

                // No file to delete: just keep the metadata current.
                } else {
                    // A missing file still resets the entry, but no DELETED broadcast is sent.
                    currentCache.setDownloaded (fromUri, false);
                    currentCache.setStatus (fromUri, CacheItem.CacheStatus.READY);
                }
            }

            return true;
        }
        return false;
    }

    /**
     * DOWNLOAD - Download an audio file into the local cache directory.
     * If "overwrite" = false and the file already exists in the cache,
     * an ALREADY_IN_CACHE broadcast is sent instead.
     * 
     * @param fromUri      URL to audio file to download.
     * @param overwrite    true to ignore any existing file.
     * @param autoplay     play the file after it has downloaded?
     * @param autoplayIntent  pending intent sent to initiate playback.
     * 
     * @return  true if download is valid and can be processed, false otherwise.
     */
    public final boolean download (String fromUri, boolean overwrite, boolean autoplay,
                             PendingIntent autoplayIntent)
    {
        // Already pending (scheduled or downloading)?
        if (isPending (fromUri)) {
            // A URI already in pendingUrls is answered with true and no new request. The counter
            // and the notification are not touched for duplicates.
            return true;
        }

        // Create a notification for the downloader
        Notification notification = getNotificationBuilder()
                                                  .setContentText("")
                                                  .build();
        // Each call that gets past the pending check counts one active download and puts the
        // service in the foreground. The counter drops only when an end reply arrives for a URI in
        // pendingUrls or from the current cache file, or at once when nothing is downloaded.
        // The service leaves the foreground when the counter reaches zero.
        activeDownloads++;
        

        // This uses the same id as the progress notice, so progress updates replace this
        // notification instead of adding one.
        startForeground (R.id.audio_download_notification, notification);
        if (currentCache != null  &&  fromUri != null  &&  fromUri.length() > 0) {
            // Without overwrite, an entry whose file is on disk gets status READY and an
            // ALREADY_IN_CACHE broadcast instead of a download. An entry marked cached whose file
            // is missing is downloaded again.
            if (!overwrite  &&  currentCache.isCached (fromUri)) {

                // If the file has already been downloaded, don't download it again.
                String localPath = currentCache.getLocalPath (fromUri);
                if ((new File (localPath)).exists()) {
                    currentCache.setStatus (fromUri, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction (AUDIOCACHE_ALREADY_IN_CACHE_BROADCAST);
                    intent.addCategory (Intent.CATEGORY_DEFAULT);
                    intent.putExtra (EXTRA_FROM_URI, fromUri);
                    intent.putExtra (EXTRA_TO_PATH, localPath);
                    broadcastManager.sendBroadcast (intent);
                    // Nothing is downloaded, so this call's count is taken back.
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        stopForeground (true);
                    }
                    return true;
                }
            }

            // With NetworkPolicy disabled, nothing is queued and false is returned.
            if (NetworkPolicy.isEnabled()) {
                currentCache.setStatus (fromUri, CacheItem.CacheStatus.QUEUED);

                // Make sure directory exists!
                File file = new File (currentCache.getDirectory());
                // mkdirs returns false when the directory already exists; the result is not
                // needed.
                file.mkdirs();

                // Build (or verify) the local path.
                String local = currentCache.buildLocalPath (fromUri);
                // The path is stored before the request goes out. TO_PATH is read back from the
                // cache, so the downloader writes where the map points.
                currentCache.setPath (fromUri, local);

                // Build an Intent to send to the FileDownloader.
                Intent intent = new Intent (this, FileDownloader.class);
                intent.putExtra (EXTRA_FROM_URI, fromUri);
                intent.putExtra (EXTRA_TO_PATH, currentCache.getLocalPath (fromUri));
                intent.putExtra (EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra (EXTRA_AUTOPLAY, autoplay);
                // The downloader echoes this value in its broadcasts, and the receiver uses it to
                // tell replies for the current cache file from those for another file.
                intent.putExtra (EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra (EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra (EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra (EXTRA_OVERWRITE, overwrite);
                ArrayList<String> badMimeTypes = new ArrayList<String>();
                badMimeTypes.add ("text/html");
                intent.putStringArrayListExtra (EXTRA_UNACCEPTABLE_MIME_TYPES, badMimeTypes);

                // Fire away!
                startService (intent);
                // This runs after startService. Replies arrive on the main thread, so none can be
                // handled before this line.
                addPendingUrl (fromUri);
                return true;
            }
        }
        // Nothing is downloaded, so this call's count is taken back.
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground (true);
        }
        return false;
    }

    /**
     * Request a download.  The file is downloaded to the local cache
     * directory without overwriting an existing file and without
     * playing it when the download completes.
     * @param fromUri URI of file to download.
     *
     * @return true if a download was actually attempted or queued, false otherwise.
     */
    public final boolean requestDownload (String fromUri)
    {
        return download (fromUri, false, false, null);
    }

    /**
     * Does a specific track exist within the current cache metadata?
     * @return true if metadata exists within memory.
     */
    public final boolean hasItem (String fromUri)
    {
        if (currentCache != null) {
            return currentCache.hasItem (fromUri);
        }
        return false;
    }

    /**
     * Is a download pending for the URI?
     * @return true if the URI is in the set of pending URLs.
     */
    final boolean isPending (String fromUri)
    {
        // pendingUrls is set to null whenever it empties, so null means nothing is pending.
        return (pendingUrls != null  &&
                fromUri != null  &&  pendingUrls.contains (fromUri));
    }

    /**
     * Is a cached file locally available?
     * @return true if the file exists in the local cache.
     */
    public final boolean isLocallyCached (String fromUri)
    {
        if (currentCache != null) {
            return currentCache.isCached (fromUri);
        }
        return false;
    }

    /**
     * Get the local path for a cached file, e.g. the path at which it would
     * reside locally once it has been downloaded from the remote service.
     * 
     * @param fromUri     download URI, e.g. requested URI
     * @return  full path of localized resource, empty if there is no current cache.
     */
    public final String getLocalPath (String fromUri)
    {
        if (currentCache != null) {
            return currentCache.getLocalPath (fromUri);
        }
        return "";
    }

    /**
     * Get the cache item associated with a download URI.
     * @return the item, or an "empty" cache item if there is no current cache.
     */
    public final CacheItem getItem (String fromUri)
    {
        if (currentCache != null) {
            return currentCache.getItem (fromUri);
        }
        return CacheItem.empty();
    }

    static public AudioCacheMap getCache (String filename)
    {
        AudioCacheMap cache = null;
        if (filename != null  &&  filename.length() > 0  &&  cacheRegistry != null) {
            // This returns null for an empty name or when nothing has been registered yet.
            cache = cacheRegistry.get (filename);
        }
        return cache;
    }

    /**
     * Register an audio cache so that it can be shared.
     * @param filename      name of a cache file
     * @param cache         a non-null cache object or null to remove an entry
     */
    static public void registerCache (String filename, AudioCacheMap cache)
    {
        // ConcurrentHashMap rejects null keys and values, hence the name check, and removal
        // instead of putting null. The map is static: it outlives any one service instance and is
        // shared within the process.
        if (filename != null  &&  filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put (filename, cache);
                } else {
                    cacheRegistry.remove (filename);
                }
            }
        }
    }

    /**
     * Was the cache file recorded as not found?
     * @param filename   name of a cache file.
     */
    static boolean wasNotFound (Context context, String filename)
    {
        boolean notFound = false;
        // filename must not be null, and an empty name reads as found. The flag is stored under
        // "notfound_" plus the file name; a file named cache1 uses the key notfound_cache1.
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean ("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Record that the cache file was not found.
     * @param filename   name of a cache file.
     */
    private static void markNotFound (Context context, String filename)
    {
        if (filename != null  &&  filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean ("notfound_" + filename, true);
                    // apply writes in the background. Reads through the same preferences see the
                    // value at once.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Broadcast a DOWNLOADED message.
     * @param fromStr  download URI string.
     * @param toStr    local path string to which file was downloaded. 
     */
    final void broadcastDownloaded (String fromStr, String toStr)
    {
        Intent intent = new Intent();
        intent.setAction (AUDIOCACHE_DOWNLOADED_BROADCAST);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra (EXTRA_FROM_URI, fromStr);
        intent.putExtra (EXTRA_TO_PATH, toStr);
        broadcastManager.sendBroadcast (intent);
    }

    /**
     * Broadcast a DELETED message.
     * @param fromStr  download URI string.
     * @param toStr    local path string from which file was deleted. 
     */
    final void broadcastDeleted (String fromStr, String toStr)
    {
        Intent intent = new Intent();
        intent.setAction (AUDIOCACHE_DELETED_BROADCAST);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra (EXTRA_FROM_URI, fromStr);
        intent.putExtra (EXTRA_TO_PATH, toStr);
        broadcastManager.sendBroadcast (intent);
    }
    /**
     * Broadcast a LOADED message.
     * @param filename  name of file that was loaded
     */
    final void broadcastLoaded (String filename)
    {
        Intent intent = new Intent();
        intent.setAction (AUDIOCACHE_LOADED_BROADCAST);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra (EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast (intent);
    }

    /**
     * Broadcast a SAVED message.
     * @param filename  name of file that was saved
     */
    final void broadcastSaved (String filename)
    {
        Intent intent = new Intent();
        intent.setAction (AUDIOCACHE_SAVED_BROADCAST);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra (EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast (intent);
    }

    /**
     * Broadcast a generic ERROR notice.
     * Contains no error description.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction (AUDIOCACHE_ERROR_BROADCAST);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        // EXTRA_FILE is empty here, so listeners cannot tell which file or URI failed.
        intent.putExtra (EXTRA_FILE, "");
        broadcastManager.sendBroadcast (intent);
    }

    /**
     * Broadcast an ERROR message.
     * @param msg    description of the error
     */
    final void broadcastErrorFor (String filename, String msg)
    {
        Intent intent = new Intent();
        intent.setAction (AUDIOCACHE_ERROR_BROADCAST);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra (EXTRA_ERROR_MESSAGE, msg);
        intent.putExtra (EXTRA_FILE, filename);
        broadcastManager.sendBroadcast (intent);
    }


    /**
     * Broadcast a CANCELLED notice.
     */
    final void broadcastCancelled (String filename)
    {
        Intent intent = new Intent();
        intent.setAction (AUDIOCACHE_CANCELLED_BROADCAST);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra (EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast (intent);
    }

    /**
     * Broadcast a STATUS_CHANGE notice.
     */
    final void broadcastStatusChange (String fromUri, CacheItem.CacheStatus status)
    {
        Intent intent = new Intent();
        intent.setAction (AUDIOCACHE_STATUS_CHANGE_BROADCAST);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        // status must not be null, because its name is sent.
        intent.putExtra (EXTRA_STATUS, status.name());
        intent.putExtra (EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast (intent);
    }

    /**
     * Initiate saving a cache.
     * @param filename     name of cached file.
     * @param cache        the cache object that is to be saved.
     */
    private void startSaver (String filename, AudioCacheMap cache)
    {
        // Initiate a request to save a cache, if necessary.
        if (filename != null  &&  filename.length() > 0  &&  cache != null  &&
            !filename.equals (savingFileName)) {
            Intent intent = new Intent (this, AudioCacheSaver.class);
            // The saver intent carries only the file name, so the cache is put in the registry
            // under that name first.
            AudioCacheService.registerCache (filename, cache);
            intent.putExtra (EXTRA_FILENAME, filename);
            savingFileName = filename;
            saveStartMillis = System.currentTimeMillis();
            // The saver is started as a foreground service so it can launch from the background on
            // Android 8 and later. On those versions the started service has to call
            // startForeground shortly after it starts.
            ContextCompat.startForegroundService (this, intent);
        }
    }

    /**
     * Has the current cache changed since the last save?
     */
    private boolean hasUnsavedChanges()
    {
        // Both stamps come from System.currentTimeMillis. lastChangeMillis is set by status
        // changes and loads. lastSaveMillis is set only when a SAVED reply for the file being
        // saved arrives, to the time that save was started. A change and a save start in the same
        // millisecond compare equal and read as saved.
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Get the notificationBuilder.  Create it, if necessary.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            // One builder is shared by all downloads. Each new download resets its text to empty,
            // and progress updates overwrite the text and bar, so the notice shows the last file
            // that reported progress.
            notificationBuilder =
                new NotificationCompat.Builder (getApplicationContext(),
                                                AUDIO_DOWNLOAD_NOTIFICATION_CHANNEL)
                    .setContentTitle (getString (R.string.status_downloading))
                    .setCategory (Notification.CATEGORY_SERVICE)
                    .setSmallIcon (android.R.drawable.stat_sys_download)
                    .setTicker ("")
                    .setOnlyAlertOnce (true)
                    .setOngoing (true)
                    .setShowWhen (false);
        }
        return notificationBuilder;
    }

    /**
     * Add an entry to the set of pending URLs.
     * @param fromUri      download URI for a file.
     */
    private void addPendingUrl (String fromUri)
    {
        if (pendingUrls == null) {
            // ArraySet is not synchronized. The callers here run on the main thread.
            pendingUrls = new android.support.v4.util.ArraySet<String>();
        }
        pendingUrls.add (fromUri);
    }

    // Listens for AudioCacheLoader broadcasts.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (AUDIOCACHELOADER_LOADED_BROADCAST.equals (action)) {
                final String filename =
                    intent.getStringExtra (EXTRA_FILENAME);
                if (filename != null  &&  filename.length() > 0) {
                    boolean mergeAndDelete =
                        intent.getBooleanExtra (EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // A merge load folds another file into the current cache. The change stamp
                        // makes the next save write the merged data.
                        if (mergeCache (filename)) {
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded (filename);
                        }
                    } else if (filename.equals (currentFileName)) {
                        // Loads for any name other than the current file are dropped.
                        // setCurrentFile finds the map registered when the load began and merges
                        // in what the current cache collected meanwhile.
                        setCurrentFile (filename, true);
                        if (filename.equals (queuedLoadFileName)) {
                            queuedLoadFileName = "";
                        }
                        lastChangeMillis = System.currentTimeMillis();  // mark as changed so it gets saved
                        broadcastLoaded (filename);
                        loadingFileName = "";
                    } else if (filename.equals (loadingFileName)) {
                        // Another file's load is dropped too, but it ends the loading state.
                        loadingFileName = "";
                    }
                }

            } else if (AUDIOCACHELOADER_CANCELLED_BROADCAST.equals (action)) {
                final String filename =
                    intent.getStringExtra (EXTRA_FILENAME);
                // A reply for a name other than the one loading is stale and ignored.
                if (filename != null  &&  filename.equals (loadingFileName)) {
                    broadcastCancelled (filename);
                    loadingFileName = "";
                }

            } else if (AUDIOCACHELOADER_NOT_FOUND_BROADCAST.equals (action)) {
                final String filename =
                    intent.getStringExtra (EXTRA_FILENAME);
                boolean mergeAndDelete =
                    intent.getBooleanExtra (EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    // A missing merge source is only recorded as not found; no error is broadcast.
                    markNotFound (AudioCacheService.this, filename);
                } else if (filename != null  &&  filename.equals (loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }

            } else if (AUDIOCACHELOADER_ERROR_BROADCAST.equals (action)) {
                final String filename =
                    intent.getStringExtra (EXTRA_FILENAME);
                boolean mergeAndDelete =
                    intent.getBooleanExtra (EXTRA_MERGE_AND_DELETE, false);
                // Errors while loading a merge source are not reported.
                if (!mergeAndDelete  &&  filename != null  &&  filename.equals (loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    // Listens for AudioCacheSaver broadcasts.
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (AUDIOCACHESAVER_SAVED_BROADCAST.equals (action)) {
                final String filename =
                    intent.getStringExtra (EXTRA_FILENAME);
                if (filename != null  &&  filename.equals (savingFileName)) {
                    // lastSaveMillis takes the time the save was started, so a change made while it
                    // ran still counts as unsaved.
                    lastSaveMillis = saveStartMillis;
                    broadcastSaved (filename);
                    savingFileName = "";
                    // Whatever the outcome of the save, a load queued behind it starts now.
                    if (queuedLoadFileName != null  &&  queuedLoadFileName.length() > 0) {
                        loadFile (queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }

            } else if (AUDIOCACHESAVER_CANCELLED_BROADCAST.equals (action)) {
                final String filename =
                    intent.getStringExtra (EXTRA_FILENAME);
                if (filename != null  &&  filename.equals (savingFileName)) {
                    broadcastCancelled (filename);
                    savingFileName = "";
                    if (queuedLoadFileName != null  &&  queuedLoadFileName.length() > 0) {
                        loadFile (queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }

            } else if (AUDIOCACHESAVER_ERROR_BROADCAST.equals (action)) {
                final String filename =
                    intent.getStringExtra (EXTRA_FILENAME);
                if (filename != null  &&  filename.equals (savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedLoadFileName != null  &&  queuedLoadFileName.length() > 0) {
                        loadFile (queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }

    // Listens for AudioCacheUpdater broadcasts.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (AUDIOCACHEUPDATER_SAVED_BROADCAST.equals (action)) {

                // These replies come from AudioCacheUpdater, which the DOWNLOADED handler starts
                // for downloads of another cache file. Requested autoplay fires here.
                final String fromUri = intent.getStringExtra (EXTRA_KEY);
                if (fromUri != null  &&  fromUri.length() > 0) {
                    final String localPath = intent.getStringExtra (EXTRA_PATH);

                    // Execute the autoplay intent, if any.
                    boolean autoplay =
                        intent.getBooleanExtra (EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                            (PendingIntent) intent.getParcelableExtra (EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch(PendingIntent.CanceledException exc) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast whether or not the URI was pending. Only pending
                    // URIs count the active downloads down.
                    if (isPending (fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove (fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded (fromUri, localPath);

                        // Manage the "activeDownloads" counter.
                        activeDownloads -= 1;
                        // The counter never goes below zero. At zero the current cache is saved
                        // without a reload, and the foreground notification is removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();                      // save but do not reload the current cache!
                            stopForeground (true);
                        }

                    } else {
                       broadcastDownloaded (fromUri, localPath);
                    }
                }

            } else if (AUDIOCACHEUPDATER_CANCELLED_BROADCAST.equals (action)) {
                final String fromUri = intent.getStringExtra (EXTRA_KEY);
                if (fromUri != null  &&  fromUri.length() > 0  &&  isPending (fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove (fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();                      // save but do not reload the current cache!
                        stopForeground (true);
                    }
                }

            } else if (AUDIOCACHEUPDATER_ERROR_BROADCAST.equals (action)) {
                final String fromUri = intent.getStringExtra (EXTRA_KEY);
                if (fromUri != null  &&  fromUri.length() > 0  &&  isPending (fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove (fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();                      // save but do not reload the current cache!
                        stopForeground (true);
                    }
                }
            }
        }
    }

    // Listens for FileDownloader broadcasts.
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String filename =
                intent.getStringExtra (EXTRA_AUDIO_CACHE_FILENAME);
            // Replies for other files are still applied to the current cache when it has an item
            // for the URI. Every handler below dereferences currentCache, which is null after
            // onDestroy; this receiver is unregistered before that happens.
            boolean isCurrentFile = (filename != null  &&  filename.equals (currentFileName));

            // DOWNLOADING
            if (FILEDOWNLOADER_DOWNLOADING_BROADCAST.equals (action)) {
                final String fromUri = intent.getStringExtra (EXTRA_FROM_URI);
                if (fromUri != null  &&  fromUri.length() > 0  &&
                    (isCurrentFile  ||  currentCache.hasItem (fromUri))) {
                     final String localPath = intent.getStringExtra (EXTRA_TO_PATH);
                    currentCache.setStatus (fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // A download seen here becomes pending even if this instance did not start it,
                    // so its end reply counts the active downloads down.
                    addPendingUrl (fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction (AUDIOCACHE_DOWNLOADING_BROADCAST);
                    downloadingIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra (EXTRA_FROM_URI, fromUri);
                    downloadingIntent.putExtra (EXTRA_TO_PATH, localPath);
                    broadcastManager.sendBroadcast (downloadingIntent);
                }

            // DOWNLOADED
            } else if (FILEDOWNLOADER_DOWNLOADED_BROADCAST.equals (action)) {
                final String fromUri = intent.getStringExtra (EXTRA_FROM_URI);
                if (fromUri != null  &&  fromUri.length() > 0) {
                    if (isCurrentFile  ||  currentCache.hasItem (fromUri)) {
                        final String localPath = intent.getStringExtra (EXTRA_TO_PATH);
                        currentCache.setDownloaded (fromUri, true);
                        currentCache.setStatus (fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay =
                            intent.getBooleanExtra (EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                (PendingIntent) intent.getParcelableExtra (EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch(PendingIntent.CanceledException exc) {
                                }
                            }
                        }

                        // Was this download counted as active?
                        boolean countedAsActive = isCurrentFile  ||  isPending (fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove (fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded (fromUri, localPath);

                        // Manage the "activeDownloads" counter.
                        if (countedAsActive) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();                      // save but do not reload the current cache!
                                stopForeground (true);
                            }
                        }
                    }

                    // Update the "downloaded" value for the applicable file within the
                    // applicable cache, regardless of which cache is active.
                    if (!isCurrentFile) {
                        // For another cache file, AudioCacheUpdater writes the downloaded flag
                        // into that file, with the downloader's extras copied over. This can run
                        // in addition to the update above when the current cache also holds the
                        // URI.
                        String localPath = intent.getStringExtra (EXTRA_TO_PATH);
                        if (filename != null  &&  !filename.isEmpty()  &&
                            fromUri != null  &&  !fromUri.isEmpty()  &&
                            localPath != null  &&  !localPath.isEmpty()) {
                            Intent setIntent =
                                new Intent (AUDIOCACHEUPDATER_SET_DOWNLOADED_ACTION,
                                            null,
                                            AudioCacheService.this.getApplicationContext(),
                                            AudioCacheUpdater.class);
                            if (intent != null) {
                                setIntent.putExtras (intent.getExtras());
                            }
                            setIntent.putExtra (EXTRA_AUDIO_CACHE_FILENAME, filename);
                            setIntent.putExtra (EXTRA_KEY, fromUri);
                            setIntent.putExtra (EXTRA_PATH, localPath);
                            ContextCompat.startForegroundService (AudioCacheService.this, setIntent);
                        }
                    }
                }

            // PROGRESS
            } else if (FILEDOWNLOADER_PROGRESS_BROADCAST.equals (action)) {
                final String fromUri = intent.getStringExtra (EXTRA_FROM_URI);
                if (fromUri != null  &&  fromUri.length() > 0  &&
                    (isCurrentFile  ||  currentCache.hasItem (fromUri))) {
                    long progress = intent.getLongExtra (EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra (EXTRA_TOTAL_BYTES, 0);
                    String localPath = intent.getStringExtra (EXTRA_TO_PATH);
                    String filenameDisplay = "";
                    if (localPath != null) {
                        filenameDisplay = localPath;
                        // The display name is the part after the last '/', or after the last
                        // backslash when there is no '/'. For example, /data/cache/song.mp3 shows
                        // song.mp3, and a path with neither separator shows whole.
                        int separator = localPath.lastIndexOf ('/');
                        if (separator < 0) {
                            separator = localPath.lastIndexOf ('\\');
                        }
                        if (separator >= 0) {
                            separator += 1;
                            filenameDisplay = localPath.substring (separator);
                        }
                    }

                    // Update the notification builder with the current progress.
                    Notification notification =
                        getNotificationBuilder()
                            .setContentText (filenameDisplay)
                            .setProgress ((int) total, (int) progress, false)
                            .build();
                    // This uses the same id as the foreground notice, so it replaces that notice.
                    notificationManager.notify (R.id.audio_download_notification, notification);
                }

            // CANCELLED
            } else if (FILEDOWNLOADER_CANCELLED_BROADCAST.equals (action)) {
                final String fromUri = intent.getStringExtra (EXTRA_FROM_URI);
                if (fromUri != null  &&  fromUri.length() > 0  &&
                    (isCurrentFile  ||  currentCache.hasItem (fromUri))) {
                    currentCache.setStatus (fromUri, CacheItem.CacheStatus.CANCELLED);

                    if (isCurrentFile  ||  isPending (fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove (fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();                      // save but do not reload the current cache!
                            stopForeground (true);
                        }
                    }
                }

            // ERROR
            } else if (FILEDOWNLOADER_ERROR_BROADCAST.equals (action)) {
                final String fromUri = intent.getStringExtra (EXTRA_FROM_URI);
                if (fromUri != null  &&  fromUri.length() > 0  &&
                    (isCurrentFile  ||  currentCache.hasItem (fromUri))) {
                    // The downloader's message is forwarded with the URI, as broadcastErrorFor sends
                    // it. Without a message, a generic ERROR with an empty EXTRA_FILE is sent.
                    currentCache.setStatus (fromUri, CacheItem.CacheStatus.ERROR);

                    // Try to broadcast a specific message.
                    String errorMessage = intent.getStringExtra (EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null  &&  errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction (AUDIOCACHE_ERROR_BROADCAST);
                        errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra (EXTRA_ERROR_MESSAGE, errorMessage);
                        errorIntent.putExtra (EXTRA_FILE, fromUri);
                        broadcastManager.sendBroadcast (errorIntent);

                    // Send a generic message.
                    } else {
                        broadcastError();
                    }

                    if (isCurrentFile  ||  isPending (fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove (fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();                      // save but do not reload the current cache!
                            stopForeground (true);
                        }
                    }
                }
            }
        }
    }

}
