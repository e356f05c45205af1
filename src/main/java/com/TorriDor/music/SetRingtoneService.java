/*
 * Runs on IntentService's worker thread, one intent at a time. It checks the extras, maps the
 * sound type to a public directory, and copies the track into that directory under the last path
 * segment of its URI. The track comes from the shared download cache, an asset or the network. It
 * then replaces the file's media store row and makes that row's content URI the default sound of
 * the type. Failures end in an ERROR broadcast, and success in a RINGTONE_SET broadcast.
 */
package com.TorriDor.music;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type. Answers with RINGTONE_SET (type and content
 * URI) or ERROR (message) as local broadcasts.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The prefix namespaces the action and extra keys; senders and receivers must use these
     * constants.
     */
    private static final String PREFIX = "com.TorriDor.music.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String RINGTONE_SET_BROADCAST = PREFIX + "RINGTONE_SET";
    static final String ERROR_BROADCAST = PREFIX + "ERROR";

    /**
     * The name under which AudioCacheService holds the shared cache that openSource consults.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    /**
     * Applies to both the connect and each read, so a stalled download ends in an IOException and
     * an ERROR broadcast.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // The default -1 matches none of the three types, so a missing extra makes directoryFor
        // return null and gives the invalid-parameters error.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        String directoryType = directoryFor(type);

        if (item == null || item.uri == null || directoryType == null) {
            broadcastError(getString(R.string.error_invalid_parameters));
            return;
        }
        // A live stream has no end to copy, so it is refused before any file is created.
        if (item.type != null && item.type.isLiveStream()) {
            broadcastError(getString(R.string.unable_to_set_live_stream, getString(soundNameFor(type))));
            return;
        }
        // A URI ending in /music/song.mp3 gives "song.mp3"; a file of that name already in the
        // folder is overwritten.
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null || fileName.length() == 0) {
            broadcastError(getString(R.string.unable_to_determine_filename));
            return;
        }
        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        // The result of mkdirs is ignored; isDirectory covers a folder that is newly made, one
        // that already existed, and storage that is absent.
        directory.mkdirs();
        if (!directory.isDirectory()) {
            broadcastError(getString(R.string.unable_to_set_no_external_storage, getString(soundNameFor(type))));
            return;
        }

        try {
            File file = new File(directory, fileName);
            // openSource runs first, so if it throws, no file has been created; copy closes the
            // source stream itself.
            copy(openSource(item, folder), file);
            // The file must be in the media store before it is set as the default, because the
            // default is the row's content URI, not the file path.
            Uri ringtoneUri = addToMediaStore(item, file, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);

            Intent i = new Intent(RINGTONE_SET_BROADCAST);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_RINGTONE_TYPE, type);
            i.putExtra(EXTRA_RINGTONE_URI, ringtoneUri);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers e.g. a SecurityException without WRITE_SETTINGS
            e.printStackTrace();
            // Some exceptions, such as a NullPointerException, have a null message, so toString
            // supplies at least the class name.
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** The downloaded copy when the shared cache has one, else the asset, else the URL. */
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE_NAME);
        // A null cache is treated as having no cached copy.
        if (cache != null && cache.isCached(item.uri))
            return new FileInputStream(cache.getLocalPath(item.uri));
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        URLConnection connection = new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection.getInputStream();
    }

    /** Writes the whole stream to the file and closes the stream; a partial file is removed. */
    private static void copy(InputStream in, File file) throws IOException {
        // done becomes true only after out has closed without error, so a failed read, write or
        // close deletes the partial file.
        boolean done = false;
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
            } finally {
                // out is closed before done is set, so an error while closing counts as a failed
                // copy.
                out.close();
            }
            done = true;
        } finally {
            in.close();
            if (!done)
                file.delete();
        }
    }

    /** Replaces any row for the same file and returns the new row's URI. */
    private Uri addToMediaStore(AudioItem item, File file, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.Audio.Media.MIME_TYPE, mimeTypeOf(file.getName()));
        values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        // The path decides whether the internal or the external audio table is used.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // Removing earlier rows for the same path keeps repeated settings of one file from piling
        // up duplicate rows.
        resolver.delete(contentUri, MediaStore.Audio.Media.DATA + "=?", new String[]{path});
        Uri newUri = resolver.insert(contentUri, values);
        // The null insert result is turned into an IOException so that it reaches the catch in
        // onHandleIntent and ends in an ERROR broadcast.
        if (newUri == null)
            throw new IOException("The media store did not add " + path);
        return newUri;
    }

    private static String mimeTypeOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String mimeType = dot >= 0
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US))
                : null;
        return mimeType != null ? mimeType : "audio/*";
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * The default branch covers TYPE_RINGTONE and any other value, so the error messages always
     * get a sound name.
     */
    private static int soundNameFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;
            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;
            default:
                return R.string.ringtone;
        }
    }

    private void broadcastError(String message) {
        Intent i = new Intent(ERROR_BROADCAST);
        // A receiver's filter must list CATEGORY_DEFAULT, because every category on an intent has
        // to appear in the filter for it to match.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
