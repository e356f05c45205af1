/*
 * Keeps one download record per URI. A write to an unknown URI creates its record, and a read of
 * one returns an empty record. Records round-trip through a JSON file in app-private storage via
 * readFile and writeFile. mergeFrom folds a freshly read map into the one already registered. The
 * static helpers send LocalBroadcastManager replies and put a cache service in the foreground.
 */
package com.TorriDor.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The index URI → CacheItem of one cache file. Methods are synchronized because the cache
 * services' worker threads and CacheSyncTask use a map while the main thread does; the status
 * listener is called outside the lock. Also holds the file and broadcast helpers that
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater share.
 */
public class AudioCacheMap {
    /**
     * Receives the source URI, the local file path and whether deleting that file succeeded.
     */
    public interface DeleteCallback {
        void onDeleteResult(String fromUri, String localPath, boolean success);
    }

    /**
     * Shared map with no delete callback.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Insertion order is kept, so write emits items in the order they were first added and
     * mergeFrom appends new URIs at the end. Guarded by this map's monitor.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Both callbacks are volatile so a value set on one thread is seen by another without taking
     * the lock, as setStatus does when it reads the listener.
     */
    volatile AudioCacheController.StatusListener statusListener;
    volatile DeleteCallback deleteCallback;

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    // The item for a URI, created when absent. Callers hold the lock.
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * A null URI simply counts as absent.
     */
    public synchronized boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // Unknown or null URIs get CacheItem.empty() rather than null, so callers can read its
        // fields directly.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // Cached means marked downloaded with a non-empty path. Whether the file still exists is
        // left to the caller, and AudioService checks that with File.exists.
        return item != null && item.downloaded && item.localPath != null && item.localPath.length() > 0;
    }

    public synchronized String getLocalPath(String uri) {
        // getItem never returns null here, and a null path becomes an empty string.
        String path = getItem(uri).localPath;
        return path != null ? path : "";
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        CacheItem item = item(uri);
        item.downloaded = downloaded;
        // Marking downloaded clears deleted. Marking not downloaded leaves deleted as it was.
        if (downloaded)
            item.deleted = false;
    }

    public synchronized void setProgress(String uri, int ms) {
        // Playback position in milliseconds.
        item(uri).progress = ms;
    }

    public synchronized void setPath(String uri, String path) {
        CacheItem item = item(uri);
        item.localPath = path;
        // fileName is the last path segment, e.g. /sdcard/x/song.mp3 gives song.mp3. A null path
        // leaves localPath null and fileName empty.
        item.fileName = path != null ? new File(path).getName() : "";
    }

    // Tells the status listener when the status really changes (or the item is new).
    public void setStatus(String uri, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            // The containsKey test runs before item() creates the record. So a new URI counts as a
            // change even when its default status equals the one being set.
            changed = !items.containsKey(uri) || item(uri).status != status;
            item(uri).status = status;
        }
        // Read once into a local so the null check and the call use the same listener. Calling it
        // after the lock is released means listener code never runs while the map is locked.
        AudioCacheController.StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChange(uri, status);
    }

    public String getDirectory() {
        // A fixed folder under the external storage root.
        return new File(Environment.getExternalStorageDirectory(), "com.TorriDor.music/audio_cache").getAbsolutePath();
    }

    public String buildLocalPath(String uri) {
        return getDirectory() + "/" + URLUtil.guessFileName(uri, null, null);
    }

    // Adds the other map's items this one lacks; a shared item takes the other's file when the
    // other's is downloaded.
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this)
            return;
        // The other map is copied under its own lock, then applied under this one. The two locks
        // are never held together, so merging a into b while b merges into a cannot deadlock.
        Map<String, CacheItem> theirs = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet())
                theirs.put(e.getKey(), copy(e.getValue()));
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
                CacheItem mine = items.get(e.getKey()), their = e.getValue();
                // For a URI both maps share, this map's status and deleted flag stay. Only the
                // download fields come over, and only from a downloaded item.
                if (mine == null) {
                    items.put(e.getKey(), their);
                } else if (their.downloaded) {
                    mine.downloaded = true;
                    mine.localPath = their.localPath;
                    mine.fileName = their.fileName;
                    mine.progress = their.progress;
                }
            }
        }
    }

    /**
     * Copies are taken so the merged map never shares CacheItem objects with the other map.
     */
    private static CacheItem copy(CacheItem from) {
        CacheItem item = new CacheItem();
        item.fileName = from.fileName;
        item.localPath = from.localPath;
        item.status = from.status;
        item.downloaded = from.downloaded;
        item.deleted = from.deleted;
        item.progress = from.progress;
        return item;
    }

    // File format: {"items": {uri: {fileName, localPath, status, downloaded, deleted, progress}}}
    static AudioCacheMap read(InputStream in) throws IOException, JSONException {
        // The whole stream is collected before decoding, so a multi-byte UTF-8 character split
        // across two reads still decodes correctly.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            bytes.write(buffer, 0, n);
        // A missing "items" object, or text that is not JSON, throws JSONException.
        JSONObject json = new JSONObject(bytes.toString("UTF-8")).getJSONObject("items");
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            JSONObject o = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.fileName = o.optString("fileName", "");
            item.localPath = o.optString("localPath", "");
            // A status name that is not a CacheStatus constant throws IllegalArgumentException out
            // of read.
            item.status = CacheItem.CacheStatus.valueOf(o.optString("status", "NONE"));
            // Missing flags read as false, and missing progress as 0.
            item.downloaded = o.optBoolean("downloaded");
            item.deleted = o.optBoolean("deleted");
            item.progress = o.optInt("progress");
            // The items map is filled without the lock because the new map is not yet visible to
            // any other thread.
            map.items.put(uri, item);
        }
        return map;
    }

    synchronized void write(OutputStream out) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            // A null fileName or localPath leaves that key out, since JSONObject.put with null
            // removes it. read then restores it as an empty string.
            json.put(e.getKey(), new JSONObject()
                    .put("fileName", item.fileName)
                    .put("localPath", item.localPath)
                    .put("status", item.status.name())
                    .put("downloaded", item.downloaded)
                    .put("deleted", item.deleted)
                    .put("progress", item.progress));
        }
        // Encoded as UTF-8 to match how read decodes.
        out.write(new JSONObject().put("items", json).toString().getBytes("UTF-8"));
    }

    // Reads an app-private cache file (FileNotFoundException when absent).
    static AudioCacheMap readFile(Context context, String fileName) throws IOException, JSONException {
        // AudioCacheLoader and AudioCacheUpdater treat the FileNotFoundException thrown for an
        // absent file as "no file yet", not as an error.
        InputStream in = context.openFileInput(fileName);
        try {
            return read(in);
        } finally {
            in.close();
        }
    }

    void writeFile(Context context, String fileName) throws IOException, JSONException {
        // MODE_PRIVATE replaces the whole file with the new contents.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            // write holds this map's lock while serializing, so the file reflects one consistent
            // moment.
            write(out);
        } finally {
            out.close();
        }
    }

    // Sends a cache service's reply, echoing the request's extras.
    static void reply(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied so the receiver can tell which file or key the reply is
        // about.
        if (request.getExtras() != null)
            intent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // The notice of a service started with startForegroundService (id per service class).
    static void startForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when absent. The getNotificationChannel call needs API
            // 26, hence the version check.
            if (manager.getNotificationChannel("audio_cache") == null)
                manager.createNotificationChannel(new NotificationChannel("audio_cache",
                        service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The channel id is passed on every version. NotificationCompat uses it only from Android
        // O.
        Notification notice = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.app_name))
                .build();
        // The id comes from the class name's hash, so each service class gets its own notice.
        service.startForeground(service.getClass().getName().hashCode(), notice);
    }
}
