/*
 * Robolectric tests of the download cache, driven through the activity's context menu against a
 * local HTTP server that serves the playlist's remote tracks. Each test builds the harness
 * services with a six-track playlist under the activity's playlist id, then launches the activity.
 * Every cache broadcast is logged as an action, track and status line so the order of events can
 * be asserted. Started intents reach their services through AppHarness.deliver or by hand. The
 * slow track holds its response on a latch so a test can act while a download is in progress.
 * Cache indexes written as JSON beforehand drive the loading, merging and stale-state cases.
 */
package com.TorriDor.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The download cache: context items 11-13, 18, 19 on remote tracks served here. */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest
{
    private static final String ID = "Audio588441/playlist_1027597_872899_588441";
    /**
     * Track indexes are used across the tests. Tracks 0 and 1 download normally, 2 is served as
     * text/html, 3 stalls mid-body, 4 answers 404 and 5 redirects to a.ogg with a 302.
     */
    private static final String[] NAMES = {"a.ogg", "b.ogg", "page.mp3", "slow.ogg", "gone.ogg", "moved.ogg"};
    /**
     * 40,000 zero bytes, sent as the first 1000 and then the rest, so a partial download and a
     * full one differ in length.
     */
    private static final byte[] BODY = new byte[40000];
    /**
     * requested opens once slow.ogg has sent its first 1000 bytes, and release lets it send the
     * rest. tearDown opens release so no server thread is left waiting out its 10 s.
     */
    private final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
    /**
     * Cache broadcasts as lines of action, track name and detail, appended on the main thread by
     * the receiver that launch() registers.
     */
    private final List<String> log = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;
    private AppHarness h;
    private Audio588441 activity;

    @Before
    public void setUp() throws Exception
    {
        AppHarness.newProcess();
        // An SD card is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs synchronously on the calling thread, so a task's background part has
        // ended before its result is posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 picks a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Both paths answer with no body (-1) and a Location header. The 404 must still fail,
            // while the 302 is followed to a.ogg.
            if (path.equals("/gone.ogg") || path.equals("/moved.ogg")) {
                ex.getResponseHeaders().set("Location", "/a.ogg");
                ex.sendResponseHeaders(path.equals("/gone.ogg") ? 404 : 302, -1);
                ex.close();
                return;
            }
            // Paths ending in .mp3 get text/html, which the cache refuses; all other paths get
            // audio/ogg.
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "text/html" : "audio/ogg");
            // The full length is declared up front, so a client that stops early has read fewer
            // bytes than Content-Length.
            ex.sendResponseHeaders(200, BODY.length);
            OutputStream out = ex.getResponseBody();
            // The first 1000 bytes are flushed before slow.ogg pauses, so its download has visibly
            // begun while the handler waits.
            out.write(BODY, 0, 1000);
            out.flush();
            if (path.equals("/slow.ogg")) {
                requested.countDown();
                try {
                    // The wait is bounded so that a test which never releases cannot hold a server
                    // thread forever.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            out.write(BODY, 1000, BODY.length - 1000);
            out.close();
        });
        // A cached pool lets the slow handler block without holding up requests for other tracks.
        server.setExecutor(pool);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The harness needs base, so it is built only after the server has a port.
        h = harness();
    }

    @After
    public void tearDown()
    {
        AppHarness.newProcess();
        release.countDown();
        server.stop(0);
        pool.shutdownNow();
    }

    /** Services whose playlist holds the remote tracks under the activity's playlist id. */
    private AppHarness harness()
    {
        AppHarness harness = new AppHarness();
        // Titles are the file names, and the assertions on getCurrentItem().title rely on that.
        String[] uris = new String[NAMES.length], types = new String[NAMES.length];
        for (int i = 0; i < NAMES.length; i++) {
            uris[i] = base + NAMES[i];
            types[i] = "file";
        }
        harness.audio.setPlaylist(new Playlist.PlaylistExpander(ID, "Remote").setTracks(uris, NAMES, null, types).build());
        return harness;
    }

    /** The activity adopts the service's playlist, which has its id; the cache's broadcasts are logged. */
    private void launch()
    {
        activity = h.launch();
        IntentFilter filter = filter();
        // Every cache broadcast action is added to the filter.
        for (String a : "STATUS_CHANGE DOWNLOADING DOWNLOADED ERROR ALREADY_IN_CACHE CANCELLED DELETED".split(" "))
            filter.addAction("com.example.music.AudioCache.broadcast." + a);
        LocalBroadcastManager.getInstance(h.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent i)
            {
                // A broadcast names its track by FROM_URI or else FILE, and its detail by STATUS
                // or else ERROR_MESSAGE.
                String uri = i.hasExtra("com.example.music.extra.FROM_URI") ? i.getStringExtra("com.example.music.extra.FROM_URI")
                        : i.getStringExtra("com.example.music.extra.FILE");
                String status = i.hasExtra("com.example.music.extra.STATUS") ? i.getStringExtra("com.example.music.extra.STATUS")
                        : i.getStringExtra("com.example.music.extra.ERROR_MESSAGE");
                // The 39-character prefix is cut from the action and base from the URI. For
                // example, com.example.music.AudioCache.broadcast.DOWNLOADED for base plus a.ogg
                // logs as "DOWNLOADED a.ogg".
                log.add(i.getAction().substring(39) + " " + uri.replace(base, "") + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private static IntentFilter filter(String... actions)
    {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // Every category of an intent must be in the filter, so this lets intents carrying
        // CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** Android hands a chosen context item to the activity: group = action, item id = track. */
    private void select(int group, int track)
    {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        // The activity must report the chosen item as handled.
        assertTrue(activity.onContextItemSelected(item));
    }

    private CacheItem item(int track)
    {
        // Cache items are keyed by the full remote URI, while cached file paths use the bare name.
        return h.cache.getItem(base + NAMES[track]);
    }

    private File cached(int track)
    {
        return new File(h.cache.getFilePath(NAMES[track]));
    }

    /** Writes a cache index: per track its status, downloaded flag and stored position. */
    private void writeIndex(String fileName, Object... rows) throws Exception
    {
        JSONObject items = new JSONObject();
        // Rows come in fours: track index, status name, downloaded flag and progress. For example,
        // writeIndex(f, 0, "DOWNLOADED", true, 700) stores a.ogg as downloaded at position 700.
        for (int i = 0; i < rows.length; i += 4) {
            int track = (Integer) rows[i];
            items.put(base + NAMES[track], new JSONObject().put("fileName", NAMES[track]).put("localPath", cached(track).getPath())
                    .put("status", rows[i + 1]).put("downloaded", rows[i + 2]).put("progress", rows[i + 3]));
        }
        // The index goes to the app's private files under the given name, shaped as items mapping
        // each URI to its item.
        try (OutputStream out = h.app.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(new JSONObject().put("items", items).toString().getBytes("UTF-8"));
        }
    }

    private void storeFile(int track) throws Exception
    {
        cached(track).getParentFile().mkdirs();
        // Places the full body at the cached path, so an index marking the track downloaded
        // matches a real file.
        Files.write(cached(track).toPath(), BODY);
    }

    private MediaPlayer player()
    {
        // The service's player field is read by reflection to check which data source it plays.
        return ReflectionHelpers.getField(h.audio, "player");
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheWithProgressNotice() throws Exception
    {
        launch();
        // A one-slot array, so the anonymous receiver can store the notification it sees.
        final Notification[] shown = new Notification[1];
        final NotificationManager manager = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        LocalBroadcastManager.getInstance(h.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The notice is captured at each FileDownloader progress broadcast, so shown holds
                // the last one after delivery.
                shown[0] = shadowOf(manager).getNotification(R.id.audio_download_notification);
            }
        }, filter("com.example.music.FileDownloader.broadcast.PROGRESS"));
        // Group 12 on track 0 asks for a plain download of a.ogg.
        select(12, 0);
        h.deliver();

        // The order is fixed: queued, then downloading, then downloaded, with the last two each
        // followed by their own broadcast.
        assertEquals(Arrays.asList("STATUS_CHANGE a.ogg QUEUED", "STATUS_CHANGE a.ogg DOWNLOADING", "DOWNLOADING a.ogg",
                "STATUS_CHANGE a.ogg DOWNLOADED", "DOWNLOADED a.ogg"), log);
        assertArrayEquals(BODY, Files.readAllBytes(cached(0).toPath()));
        assertTrue(item(0).downloaded);
        assertEquals("a.ogg", shown[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(BODY.length, shown[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Progress equal to its maximum shows that the last notice covered the whole 40,000 bytes.
        assertEquals(BODY.length, shown[0].extras.getInt(Notification.EXTRA_PROGRESS));

        log.clear();
        // A second request for the same track finds it cached: it reports READY and
        // ALREADY_IN_CACHE, and the progress notice is gone.
        select(12, 0);
        h.deliver();
        assertEquals(Arrays.asList("STATUS_CHANGE a.ogg READY", "ALREADY_IN_CACHE a.ogg"), log);
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
        // A request without a URI downloads nothing and leaves no notice.
        assertFalse(h.cache.download("", false, false, null));
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile()
    {
        launch();
        // Group 11 downloads b.ogg and then plays it.
        select(11, 1);
        h.deliver();

        assertTrue(log.contains("DOWNLOADED b.ogg"));
        assertEquals(AudioService.State.Playing, h.audio.getState());
        assertEquals("b.ogg", h.audio.getCurrentItem().title);
        assertFalse(h.audio.isStreaming());
        // Playback must use the cached file, not the remote URI.
        assertEquals(DataSource.toDataSource(cached(1).getPath()), shadowOf(player()).getDataSource());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndDeleteRemovesTheFile() throws Exception
    {
        launch();
        // select only queues the start intent. It is taken off the started list below rather than
        // run by deliver, because idling the worker there would wait on the held slow.ogg.
        select(12, 3);
        // FileDownloader works on its worker thread while the cancel reaches it on the main thread.
        Intent download = shadowOf(h.app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        downloader.get().onStartCommand(download, 0, 1);
        // The server has sent the first 1000 bytes, so the download is underway; idling the main
        // looper lets its status broadcasts land.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        AppHarness.idle();
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, item(3).status);
        // Group 13 cancels track 3. Its intent goes to the same FileDownloader instance as a
        // second start, with start id 2.
        select(13, 3);
        downloader.get().onStartCommand(shadowOf(h.app).getNextStartedService(), 0, 2);
        AppHarness.idle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, item(3).status);
        // The service stopped itself: Android destroys it; the download then ends.
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
        // Destroying the IntentService quits its worker looper. release then lets the server
        // finish, so the worker thread can end and join returns.
        downloader.destroy();
        release.countDown();
        worker.getThread().join(10000);
        h.deliver();
        // The rest of slow.ogg arrives after the cancel, yet no DOWNLOADED is logged and no file
        // is left behind.
        assertFalse(log.toString(), log.contains("DOWNLOADED slow.ogg"));
        assertFalse(cached(3).exists());

        select(12, 1);
        h.deliver();
        // Group 19 deletes b.ogg, which group 12 had just downloaded.
        select(19, 1);
        h.deliver();
        assertTrue(log.contains("DELETED b.ogg"));
        assertFalse(cached(1).exists());
        assertFalse(item(1).downloaded);

        // The cache service is destroyed before the delete reports back.
        select(12, 0);
        h.deliver();
        // The cache map is held before onDestroy so it can still be checked after the service is
        // gone.
        AudioCacheMap cache = h.cache.currentCache;
        File file = cached(0);
        select(19, 0);
        // The delete intent is still pending when the service is destroyed. deliver then runs it,
        // and both the file and the held map must show the deletion.
        h.cache.onDestroy();
        h.deliver();
        assertFalse(file.exists());
        assertFalse(cache.getItem(base + "a.ogg").downloaded);
    }

    @Test
    public void cancelOfAQueuedDownloadStopsItBeforeItRuns() throws Exception
    {
        launch();
        // slow.ogg occupies the downloader's worker, so a.ogg, requested next, waits in its queue.
        select(12, 3);
        Intent download = shadowOf(h.app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        downloader.onStartCommand(download, 0, 1);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        AppHarness.idle();
        select(12, 0);
        downloader.onStartCommand(shadowOf(h.app).getNextStartedService(), 0, 2);
        AppHarness.idle();
        // a.ogg is cancelled while still queued, before release lets slow.ogg finish.
        select(13, 0);
        downloader.onStartCommand(shadowOf(h.app).getNextStartedService(), 0, 3);
        release.countDown();
        // Idling the worker lets slow.ogg finish and then handles the intents queued behind it.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        h.deliver();
        assertTrue(log.toString(), log.contains("DOWNLOADED slow.ogg"));
        // a.ogg must neither download nor fail, and its item stays CANCELLED.
        assertFalse(log.toString(), log.contains("DOWNLOADED a.ogg") || log.toString().contains("ERROR"));
        assertEquals(CacheItem.CacheStatus.CANCELLED, item(0).status);
    }

    @Test
    public void indexIsSavedAndLoadedAndTheOldFileMergedOnce() throws Exception
    {
        storeFile(0);
        // An index under the old file name marks a.ogg downloaded at position 700. Launching must
        // merge it and remove that file.
        writeIndex("Audio588441_cache.dat", 0, "DOWNLOADED", true, 700);
        launch();
        assertFalse(h.app.getFileStreamPath("Audio588441_cache.dat").exists());
        select(12, 1);
        h.deliver();
        // The index now on disk holds both the merged a.ogg and the newly downloaded b.ogg.
        AudioCacheMap saved = AudioCacheMap.readFile(h.app, "audio_cache.dat");
        assertTrue(saved.isCached(base + "a.ogg"));
        assertTrue(saved.isCached(base + "b.ogg"));

        // A change made while a save is running is written by the next save.
        h.cache.onStartCommand(new Intent("com.example.music.AudioCache.action.SAVE_CACHE"), 0, 1);
        // The save intent is taken and run by hand, so that b.ogg can be changed right after it
        // runs.
        Intent save = shadowOf(h.app).getNextStartedService();
        SystemClock.sleep(1000);
        h.runIntentService(AudioCacheSaver.class.getName(), save);
        h.cache.setStatus(base + "b.ogg", CacheItem.CacheStatus.PAUSED);
        AppHarness.idle();
        // ONLY_IF_CHANGED must still save here, because b.ogg became PAUSED after the last save.
        h.cache.onStartCommand(new Intent("com.example.music.AudioCache.action.SAVE_CACHE").putExtra("com.example.music.extra.ONLY_IF_CHANGED", true), 0, 1);
        h.deliver();
        assertEquals(CacheItem.CacheStatus.PAUSED, AudioCacheMap.readFile(h.app, "audio_cache.dat").getItem(base + "b.ogg").status);
        // A load of another file ends, so that file can be loaded again.
        writeIndex("other.dat", 1, "DOWNLOADED", true, 0);
        Intent load = new Intent("com.example.music.AudioCache.action.LOAD_CACHE").putExtra("com.example.music.extra.FILENAME", "other.dat");
        // The first load runs through deliver. A second start of the same load must again start
        // AudioCacheLoader, which shows the first load was marked as ended.
        h.cache.onStartCommand(load, 0, 1);
        h.deliver();
        h.cache.onStartCommand(load, 0, 1);
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(h.app).getNextStartedService().getComponent().getClassName());
        h.deliver();

        // The process is started again: a new activity binds the cache service and loads the index.
        h.controller.pause().stop().destroy();
        AppHarness.newProcess();
        // The old-named file is written again, now holding moved.ogg. Since the merge already
        // happened, that file must be left in place and moved.ogg must never enter the cache.
        writeIndex("Audio588441_cache.dat", 5, "DOWNLOADED", true, 0);
        h = harness();
        launch();
        assertTrue(h.cache.isLocallyCached(base + "a.ogg"));
        // a.ogg keeps the position 700 it took from the first merge.
        assertEquals(700, item(0).progress);
        assertTrue(h.cache.isLocallyCached(base + "b.ogg"));
        assertFalse(h.cache.hasItem(base + "moved.ogg"));
        assertTrue(h.app.getFileStreamPath("Audio588441_cache.dat").exists());
    }

    @Test
    public void rewindAndStoredPositions() throws Exception
    {
        storeFile(0);
        storeFile(1);
        // Positions 1200 and 900 are stored for a.ogg and b.ogg.
        writeIndex("audio_cache.dat", 0, "DOWNLOADED", true, 1200, 1, "DOWNLOADED", true, 900);
        launch();
        ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
        h.deliver();
        assertEquals(DataSource.toDataSource(cached(0).getPath()), shadowOf(player()).getDataSource());
        // Playback resumes at the stored 1200 ms, within 100 ms.
        assertEquals(1200, h.audio.getPosition(), 100);

        // Group 18 rewinds track 0: playback and its stored position go to 0, while b.ogg keeps
        // 900.
        select(18, 0);
        h.deliver();
        assertEquals(0, h.audio.getPosition());
        assertEquals(0, item(0).progress);
        assertEquals(900, item(1).progress);
        select(18, 1);
        // Rewinding a track that is not playing resets its stored position at once, without
        // deliver.
        assertEquals(0, item(1).progress);
    }

    @Test
    public void cacheSyncClearsStaleMarksWhenTheCacheServiceConnects() throws Exception
    {
        storeFile(2);
        // Stale marks from a past run: b.ogg PLAYING and gone.ogg STREAMING. page.mp3 is
        // downloaded with its file present; slow.ogg is marked downloaded but has no file.
        writeIndex("audio_cache.dat", 1, "PLAYING", false, 0, 4, "STREAMING", false, 0,
                2, "DOWNLOADED", true, 0, 3, "DOWNLOADED", true, 0);
        launch();
        // Right after launch, the stale PLAYING mark is still there.
        assertEquals(CacheItem.CacheStatus.PLAYING, item(1).status);
        // The user leaves the app and comes back.
        h.controller.pause().stop();
        h.controller.restart().resume();
        // Coming back runs the sync. Play marks become STOPPED, page.mp3 stays DOWNLOADED with its
        // file, and slow.ogg, whose file is missing, drops to NONE.
        h.deliver();
        assertEquals(CacheItem.CacheStatus.STOPPED, item(1).status);
        assertEquals(CacheItem.CacheStatus.STOPPED, item(4).status);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item(2).status);
        assertEquals(CacheItem.CacheStatus.NONE, item(3).status);
    }

    @Test
    public void refusedAndRedirectedAnswers()
    {
        launch();
        // Three downloads are queued before a single deliver: page.mp3, gone.ogg and moved.ogg.
        select(12, 2);
        select(12, 4);
        select(12, 5);
        h.deliver();
        // text/html is refused with the content type in the message, and no file is kept.
        assertTrue(log.toString(), log.contains("ERROR page.mp3 Unacceptable content type: text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, item(2).status);
        assertFalse(cached(2).exists());
        assertEquals(CacheItem.CacheStatus.ERROR, item(4).status);
        // The 302 is followed to a.ogg's body, so moved.ogg is stored as downloaded.
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item(5).status);
        assertTrue(cached(5).exists());
    }

    @Test
    public void aTrackMarkedCachedWhoseFileIsGoneStreams() throws Exception
    {
        // The index marks a.ogg downloaded, but no file is stored for it.
        writeIndex("audio_cache.dat", 0, "DOWNLOADED", true, 0);
        launch();
        ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
        h.deliver();
        assertEquals(AudioService.State.Playing, h.audio.getState());
        // With the file missing, the service streams the remote URI instead.
        assertTrue(h.audio.isStreaming());
        assertEquals(DataSource.toDataSource(base + "a.ogg"), shadowOf(player()).getDataSource());
    }

    @Test
    public void theActivityStartsTheCacheService()
    {
        // An activity built apart from the harness launch must still record a START intent for the
        // cache service.
        Robolectric.buildActivity(Audio588441.class).setup();
        assertTrue(shadowOf(h.app).getAllStartedServices().stream().anyMatch(i ->
                "com.example.music.AudioCache.action.START".equals(i.getAction())));
    }
}
