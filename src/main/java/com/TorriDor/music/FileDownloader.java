/*
 * Downloads a URI to a file on the service's worker thread, one request at a time. It reports each
 * stage as a local broadcast (downloading, progress, downloaded, cancelled, error), and every
 * broadcast starts from the request's extras. Cancel intents are read on the main thread in
 * onStartCommand. A cancel for the running download sets the volatile flags, and ProgressReporter
 * hands the flag back to Downloader on its next progress call. Any other cancel is kept in
 * cancelledUris and checked when its request is taken off the queue. A Wi-Fi lock is held for the
 * whole transfer.
 */
package com.TorriDor.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
    /**
     * URI of the request the worker thread is handling; the main thread reads it to match incoming
     * cancels.
     */
    private volatile String fromUri;
    /**
     * Timestamp of the current request; 0 means the request carried none.
     */
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after the download
     * returns.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate; every broadcast goes through it, so all of them stay inside the app's
     * process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Reporter of the latest download, replaced for each one, so that cancels can flag it.
     */
    volatile ProgressReporter progressReporter;
    /** Cancels for queued downloads: URI to the cancel's timestamp. */
    private final Map<String, Long> cancelledUris = new ConcurrentHashMap<String, Long>();

    /**
     * Progress listener given to Downloader. It forwards progress as broadcasts tagged with the
     * URI and a copy of the request.
     */
    private final class ProgressReporter implements Downloader.ProgressListener {
        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressReporter(final String fromUri, final Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getProgressInterval() {
            // Sets the report step to 5% of the total, but never less than 2 MiB. For a 100 MiB
            // total the step is 5,242,880 bytes. For 10 MiB, 5% is 524,288, so the step becomes
            // 2,097,152. Before setTotalBytes is called the total is 0, which also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Stops broadcasting once cancelled; returning the flag is how the cancel reaches
            // Downloader.
            if (!cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
            return cancelled;
        }
    }

    public FileDownloader() {
        // This name is given to the worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The flags are raised before super.onDestroy so that a download still in progress sees
        // the cancel.
        cancelled = true;
        if (progressReporter != null)
            progressReporter.cancelled = true;

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand.
        if ("com.example.music.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Kept in shared fields so onStartCommand can compare cancels against the running request.
        fromUri = intent.getStringExtra("com.example.music.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.example.music.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.example.music.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.example.music.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.music.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.example.music.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // A cancel that came while this request was queued stops it under the same timestamp rule.
        Long cancelledAt = cancelledUris.remove(fromUri);
        // Either timestamp being 0 counts as a match. Example: a cancel at 500 stops a request
        // stamped 400, but a cancel at 300 lets it run. The remove call means a stored cancel is
        // used only once.
        if (cancelledAt != null && (cancelledAt == 0 || timestamp == 0 || cancelledAt >= timestamp)) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // Returns null after an error broadcast. If overwrite is false and the file already
        // exists, it returns the existing file without downloading.
        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the success case, so a download cancelled partway through reports
        // cancelled rather than downloaded.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        if (downloadedFile != null)
            broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.example.music.FileDownloader.action.CANCEL")) {
                // onStartCommand() is called on the UI thread
                String uri = intent.getStringExtra("com.example.music.extra.FROM_URI");
                long triggerTimestamp = intent.getLongExtra("com.example.music.extra.TIMESTAMP", 0);
                boolean freshTimestamp = triggerTimestamp == 0 || timestamp == 0 || triggerTimestamp >= timestamp;
                // A null URI cancels whatever is running. A matching URI cancels only when its
                // timestamp is not older than the running request's. An empty URI is ignored.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && freshTimestamp)) {
                    // we can do this because cancelled is volatile
                    cancelled = true;
                    if (progressReporter != null)
                        progressReporter.cancelled = true;
                    // broadcast to UI thread
                    broadcastCancelled(fromUri, intent);
                    // stopSelf with no start id stops the whole service, so requests still queued
                    // are not run.
                    stopSelf();
                } else if (uri.length() > 0) {
                    // Kept for a request that is queued, or that arrives later, with this URI.
                    cancelledUris.put(uri, triggerTimestamp);
                }
            }
        }

        // Cancel intents are queued here as well; onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * An IllegalArgumentException for an unguessable name is thrown through onHandleIntent and is
     * not broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toPath == null)
            return null;

        File file = new File(toPath);
        if (file.isDirectory()) {
            String name = URLUtil.guessFileName(fromUri, null, null);
            if (name == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, name);
        }
        if (!overwrite && file.exists())
            return file;

        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A full-mode lock keeps Wi-Fi running while the transfer lasts.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting, a single release frees the lock however many
                    // times it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // If acquire fails, the error is logged and the download goes ahead
                        // without the lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException ex) {
                        ex.printStackTrace();
                    }
                }

                broadcastDownloading(fromUri, file.getAbsolutePath(), requestIntent);
                // A copy of the request goes to the new reporter; publishing it in the field is
                // what lets onStartCommand and onDestroy cancel it.
                progressReporter = new ProgressReporter(fromUri, new Intent(requestIntent));
                Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressReporter);

                return file;
            } catch (IOException e) {
                e.printStackTrace();
                // The exception message becomes the error text, and null tells onHandleIntent not
                // to report success.
                broadcastError(fromUri, e.getMessage(), requestIntent);
                return null;
            }
        } finally {
            // Runs on every exit; the isHeld check covers an acquire that failed.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
    }

    /**
     * Each broadcast helper copies the request extras first, so its own keys, such as FROM_URI and
     * TO_PATH, replace any extras of the same name.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
        Intent i = new Intent();
        i.setAction("com.example.music.FileDownloader.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            i.putExtras(requestIntent.getExtras());
        i.putExtra("com.example.music.extra.FROM_URI", fromUri);
        i.putExtra("com.example.music.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The progress broadcast carries both byte counts, so a listener can work out the percentage
     * itself.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
        Intent i = new Intent();
        i.setAction("com.example.music.FileDownloader.broadcast.PROGRESS");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            i.putExtras(requestIntent.getExtras());
        i.putExtra("com.example.music.extra.FROM_URI", fromUri);
        i.putExtra("com.example.music.extra.PROGRESS_BYTES", progressBytes);
        i.putExtra("com.example.music.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
        Intent i = new Intent();
        i.setAction("com.example.music.FileDownloader.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            i.putExtras(requestIntent.getExtras());
        i.putExtra("com.example.music.extra.FROM_URI", fromUri);
        i.putExtra("com.example.music.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent i = new Intent();
        i.setAction("com.example.music.FileDownloader.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            i.putExtras(requestIntent.getExtras());
        i.putExtra("com.example.music.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * fromUri may be null here when the request lacked its parameters.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent i = new Intent();
        i.setAction("com.example.music.FileDownloader.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            i.putExtras(requestIntent.getExtras());
        i.putExtra("com.example.music.extra.FROM_URI", fromUri);
        i.putExtra("com.example.music.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(i);
    }
}
