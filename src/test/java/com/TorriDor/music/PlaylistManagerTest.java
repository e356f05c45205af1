/*
 * Robolectric tests for the playlist manager service and for the activity's expandable list. Setup
 * serves an M3U and a PLS list from a loopback HTTP server and puts two entries pointing at them
 * into the app's track arrays. It also records each local broadcast the manager sends, as its
 * action suffix plus an optional status, in heard. Tests start the manager with intents built from
 * the ACT and EX prefixes, then check its status, the broadcasts, the current playlist and the
 * saved JSON file. Two latches let one test hold a server response open until a cancel has been
 * sent.
 */
package com.TorriDor.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The playlist manager started with the activity's intents, and the activity's expandable playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * ACT prefixes both actions, as in action.LOAD, and broadcasts, as in
     * broadcast.PLAYLIST_LOADED; EX prefixes every extra name.
     */
    static final String ACT = "com.example.music.Audio588441.PlaylistManager.", EX = "com.example.music.PlaylistManager.extra.";
    static final String FILE = "Audio588441_playlist.json";
    /**
     * One day in milliseconds, the maximum age that LOAD accepts.
     */
    static final long DAY = 86400000L;
    AppHarness harness;
    Application app;
    HttpServer server;
    String url;
    /**
     * Counts M3U fetches; each fetch titles its live entry Live n, so the title shows how many
     * fetches there have been.
     */
    final AtomicInteger hits = new AtomicInteger();
    /**
     * gate stays null unless a test sets it; when set, every response waits on it, and arrived
     * opens once the first request has reached the server. Both are read on server threads, hence
     * volatile.
     */
    volatile CountDownLatch gate, arrived = new CountDownLatch(1);
    /**
     * The broadcasts heard, in delivery order, as strings such as PLAYLIST_NOT_LOADED:STALE.
     */
    final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws IOException
    {
        harness = new AppHarness();
        app = harness.app;
        // The manager's current playlist is set through a static method, so it is cleared to keep
        // one test's list out of the next.
        Audio588441_PlaylistManager.setCurrentPlaylist(null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        // Each M3U fetch returns a titled live entry and an untitled relative one, rel; as the
        // expected tracks show, rel is resolved against the server and keeps the row's own title.
        server.createContext("/list.m3u", x -> answer(x, "#EXTM3U\n#EXTINF:-1,Live " + hits.incrementAndGet() + "\n" + url + "/live\nrel\n"));
        // The PLS list holds one titled entry.
        server.createContext("/list.pls", x -> answer(x, "[playlist]\nFile1=" + url + "/p1\nTitle1=PLS One\nNumberOfEntries=1\n"));
        server.start();
        // The activity's track arrays with two playlist entries: the app's resources (which the
        // activity and the manager share) answer them in place of the shipped ones.
        final Map<Integer, String[]> arrays = new HashMap<>();
        arrays.put(R.array.Audio588441_track_files, new String[]{"morning_tone.ogg", url + "/list.m3u", url + "/list.pls"});
        arrays.put(R.array.Audio588441_track_titles, new String[]{"Morning Tone", "Radio M3U", "Radio PLS"});
        arrays.put(R.array.Audio588441_track_descriptions, new String[]{"Tone", "M3U", "PLS"});
        arrays.put(R.array.Audio588441_track_types, new String[]{"file", "playlist", "playlist"});
        Resources resources = new Resources(getClass().getClassLoader())
        {
            @Override
            public String[] getStringArray(int id)
            {
                return arrays.containsKey(id) ? arrays.get(id) : super.getStringArray(id);
            }
        };
        // Every other resource comes from the app's own implementation; only these four arrays
        // differ.
        resources.setImpl(app.getResources().getImpl());
        ReflectionHelpers.setField(app.getBaseContext(), "mResources", resources);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these five broadcast actions are recorded.
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(ACT + "broadcast." + b);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent i)
            {
                String status = i.getStringExtra(EX + "STATUS");
                // Strips the prefix and the ten characters of broadcast., so the ERROR broadcast
                // with status CANCELLED_LOADING becomes ERROR:CANCELLED_LOADING.
                heard.add(i.getAction().substring(ACT.length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        // Opening the gate frees any server thread still waiting in answer before the server
        // stops.
        if (gate != null)
            gate.countDown();
        server.stop(0);
    }

    private void answer(HttpExchange x, String body) throws IOException
    {
        try {
            if (gate != null) {
                arrived.countDown();
                // Blocks this server thread until the test counts the gate down; the handler may
                // throw only IOException, so an interrupt is wrapped in one.
                gate.await();
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        byte[] bytes = body.getBytes("UTF-8");
        // The length is the byte count of the UTF-8 body, not its character count.
        x.sendResponseHeaders(200, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    private Intent intent(String action, String file)
    {
        // An explicit intent to the manager class; the filename is the one saved() resolves with
        // getFileStreamPath.
        return new Intent(ACT + "action." + action, null, app, Audio588441_PlaylistManager.class).putExtra(EX + "FILENAME", file);
    }

    private Intent load(String file)
    {
        // Loads accept a saved list up to one day old.
        return intent("LOAD", file).putExtra(EX + "MAX_AGE_MILLISECS", DAY);
    }

    /** As the activity's expandPlaylist: the placeholder playlist, then the intent. */
    private Intent expand(boolean save)
    {
        Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(app);
        placeholder.path = "Audio588441/playlist_1027597_872899_588441";
        Audio588441_PlaylistManager.setCurrentPlaylist(placeholder.build());
        // The four resource ids tell the manager which arrays hold the tracks, and
        // SAVE_AFTER_EXPANDING decides whether a save follows.
        return intent("EXPAND", FILE).putExtra(EX + "FILES_RES_ID", R.array.Audio588441_track_files)
                .putExtra(EX + "TITLES_RES_ID", R.array.Audio588441_track_titles)
                .putExtra(EX + "DESCRIPTIONS_RES_ID", R.array.Audio588441_track_descriptions)
                .putExtra(EX + "TRACK_TYPES_RES_ID", R.array.Audio588441_track_types)
                .putExtra(EX + "SAVE_AFTER_EXPANDING", save);
    }

    private void start(Intent intent)
    {
        app.startService(intent);
        // deliver follows, so the checks that come next see the manager's status and broadcasts
        // after the request.
        harness.deliver();
    }

    private String status()
    {
        return Audio588441_PlaylistManager.getStatus(app).name();
    }

    private String heard()
    {
        // Returns and clears the record, so each check sees only the broadcasts since the last
        // one.
        String s = heard.toString();
        heard.clear();
        return s;
    }

    private File saved()
    {
        return app.getFileStreamPath(FILE);
    }

    /** Makes the saved playlist 25 hours old. */
    private void age() throws Exception
    {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved().toPath()), "UTF-8"));
        // 25 hours before now is one hour past the one-day limit, so a LOAD then reports STALE.
        json.put("timestamp", System.currentTimeMillis() - DAY - 3600000L);
        Files.write(saved().toPath(), json.toString().getBytes("UTF-8"));
    }

    @Test
    public void expandReplacesPlaylistEntriesAndSavesWhenAsked()
    {
        Intent intent = expand(false);
        // The service holds the placeholder before expansion, so the assertSame below shows it
        // ends up with the expanded list.
        harness.audio.setPlaylist(Audio588441_PlaylistManager.getCurrentPlaylist());
        start(intent);
        assertEquals("EXPANDED", status());
        assertEquals("[PLAYLIST_EXPANDED]", heard());
        Playlist expanded = Audio588441_PlaylistManager.getCurrentPlaylist();
        StringBuilder tracks = new StringBuilder();
        for (AudioItem item : expanded.items)
            tracks.append(item.title).append(' ').append(item.uri).append(' ').append(item.type).append(", ");
        // Expansion replaces each playlist entry with the entries it lists, as STREAM items: the
        // M3U row becomes Live 1 and rel, the PLS row becomes PLS One, and the plain file keeps
        // its place.
        assertEquals(("Morning Tone morning_tone.ogg FILE, Live 1 ~/live STREAM, Radio M3U ~/rel STREAM, "
                + "PLS One ~/p1 STREAM, ").replace("~", url), tracks.toString());
        assertSame(expanded, harness.audio.getPlaylist());
        // Without SAVE_AFTER_EXPANDING, nothing is written.
        assertFalse(saved().exists());

        // With it, the manager saves after expanding and broadcasts both steps in that order.
        start(expand(true));
        assertEquals("SAVED", status());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard());
        assertTrue(saved().exists());
    }

    @Test
    public void saveAndLoadKeepTracksModesAndIndexRefusingStaleMissingAndUnnamedFiles() throws Exception
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Resources res = app.getResources();
        // Built from the app's arrays with set modes and index 2, so the round trip below can
        // compare each field.
        Playlist playlist = expander.setTracks(res.getStringArray(R.array.Audio588441_track_files), res.getStringArray(R.array.Audio588441_track_titles),
                res.getStringArray(R.array.Audio588441_track_descriptions), res.getStringArray(R.array.Audio588441_track_types)).build();
        playlist.setCurrentIndex(2);
        Audio588441_PlaylistManager.setCurrentPlaylist(playlist);
        start(intent("SAVE", FILE));
        assertEquals("SAVED", status());
        assertEquals("[PLAYLIST_SAVED]", heard());

        Audio588441_PlaylistManager.setCurrentPlaylist(null);
        start(load(FILE));
        // A fresh file loads with status FRESH and brings back the items, the shuffle order, both
        // modes and the index.
        assertEquals("FRESH", status());
        assertEquals("[PLAYLIST_LOADED]", heard());
        Playlist loaded = Audio588441_PlaylistManager.getCurrentPlaylist();
        assertEquals(playlist.items, loaded.items);
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());

        age();
        start(load(FILE));
        // Each refusal broadcasts PLAYLIST_NOT_LOADED with a reason: STALE for the aged file,
        // NOT_FOUND for a missing one and ERROR_LOADING for text that is not JSON.
        assertEquals("[PLAYLIST_NOT_LOADED:STALE]", heard());
        start(load("missing.json"));
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]", heard());
        Files.write(saved().toPath(), "not a playlist".getBytes("UTF-8"));
        start(load(FILE));
        assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING]", heard());
        // After refused loads, the manager is left idle.
        assertFalse(Audio588441_PlaylistManager.isLoadingOrExpanding(app));
        // An empty filename is an error rather than a refusal: it sets the status and broadcasts
        // ERROR instead of PLAYLIST_NOT_LOADED.
        start(load(""));
        assertEquals("ERROR_LOADING", status());
        assertEquals("[ERROR:ERROR_LOADING]", heard());
    }

    @Test
    public void cancelStopsRunningExpansionAndQueuedLoad() throws Exception
    {
        gate = new CountDownLatch(1);
        // One manager instance: its worker runs the expansion while CANCEL arrives on the main thread.
        Audio588441_PlaylistManager manager = Robolectric.buildService(Audio588441_PlaylistManager.class).create().get();
        // The EXPAND request blocks in the server on its first fetch, while the LOAD waits its
        // turn.
        manager.onStartCommand(expand(true), 0, 1);
        manager.onStartCommand(load(FILE), 0, 2);
        // Waiting for arrived makes sure the expansion is mid-fetch when CANCEL is sent.
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        manager.onStartCommand(intent("CANCEL", null), 0, 3);
        // Releasing the gate lets the fetch return; idling the manager's own looper, read by
        // reflection, runs what remains, and AppHarness.idle runs the main side.
        gate.countDown();
        shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
        AppHarness.idle();
        assertEquals("CANCELLED_LOADING", status());
        // Both requests end as cancelled, in order, and the save the expansion asked for never
        // happens.
        assertEquals("[ERROR:CANCELLED_EXPANDING, ERROR:CANCELLED_LOADING]", heard());
        assertFalse(saved().exists());
    }

    /** The title of each row of the list, bound as the list binds it. */
    private static String rows(Audio588441 activity)
    {
        // Binding a fresh holder for each position covers every adapter item, not only the
        // attached rows.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            titles.add(((TextView) row.itemView.findViewById(R.id.track_name)).getText());
        }
        return titles.toString();
    }

    @Test
    public void activityExpandsRefreshesSavesOnStopAndLoadsListSavedWithinADay() throws Exception
    {
        Audio588441 activity = harness.launch();
        // Launch expands both playlist entries, fetching the M3U once (Live 1).
        assertEquals("[Morning Tone, Live 1, Radio M3U, PLS One]", rows(activity));
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        // While a refresh runs, the refresh item's action view stays expanded; it collapses once
        // the result is delivered, and the new fetch gives Live 2.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        harness.deliver();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("[Morning Tone, Live 2, Radio M3U, PLS One]", rows(activity));

        // Deleting the file first means its reappearance shows that stopping the activity saves.
        assertTrue(saved().delete());
        harness.controller.pause().stop();
        harness.deliver();
        assertTrue(saved().exists());
        harness.controller.destroy();
        // Saved within a day: loaded, not fetched again.
        assertEquals("[Morning Tone, Live 2, Radio M3U, PLS One]", rows(harness.launch()));
        // hits stays at 2, since the relaunch loaded the file instead of fetching.
        assertEquals(2, hits.get());

        harness.controller.pause().stop();
        harness.deliver();
        harness.controller.destroy();
        // Once the file saved at this stop is aged past a day, the next launch expands again and
        // fetches Live 3.
        age();
        assertEquals("[Morning Tone, Live 3, Radio M3U, PLS One]", rows(harness.launch()));
    }

    @Test
    public void shuffleOnPlaysTheExpandedListInAShuffleOrderOfAllTracks()
    {
        // The stored shuffle mode applies to the expanded list of four tracks.
        app.getSharedPreferences("com.TorriDor.music.AudioActivity", Context.MODE_PRIVATE).edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
        Audio588441 activity = harness.launch();
        activity.findViewById(R.id.play).performClick();
        harness.deliver();
        List<Integer> moves = new ArrayList<>();
        moves.add(harness.audio.getPlaylist().getCurrentIndex());
        // Four nexts after play give five indices, enough to visit each of the four tracks and
        // wrap once.
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.next).performClick();
            harness.deliver();
            moves.add(harness.audio.getPlaylist().getCurrentIndex());
        }
        List<Integer> order = harness.audio.getPlaylist().shuffleOrder;
        // Every track is visited, and each move follows the shuffle order with wrap-around: with
        // order [3, 1, 0, 2], for example, a start at 1 goes to 0, 2, 3 and back to 1.
        assertEquals(new HashSet<>(order), new HashSet<>(moves));
        for (int i = 1; i < moves.size(); i++)
            assertEquals(order.get((order.indexOf(moves.get(i - 1)) + 1) % 4), moves.get(i));
    }
}
