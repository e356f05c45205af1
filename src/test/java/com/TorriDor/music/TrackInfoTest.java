/*
 * Robolectric tests of the track info dialog that a row's context menu opens: tags of a shipped or
 * remote file, the status of a live stream, a cached bad status, cancelling, recreation and a
 * state restored without a track. Every started AsyncTask is held in lookups and runs only in
 * finish(), so a test can see the progress dialog before any result arrives. ManagedDialogs sends
 * showDialog and removeDialog to Activity's framework code, so managed dialogs are prepared,
 * dismissed and restored as on a device. A local HTTP server answers every request with page, or
 * 404 when page is null, and counts requests for /7.html in asked.
 */
package com.TorriDor.music;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The track info dialog: a track's context menu, Track info (group 6). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
// A sandbox of its own: an Activity shadow made in a sandbox that other classes used stays ShadowActivity.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackInfoTest
{
    /**
     * Android's own managed dialogs: ShadowActivity prepares a dialog only when creating it, does not
     * dismiss it on removeDialog and keeps none across a recreation.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity
    {
        /**
         * The activity this shadow is attached to.
         */
        @RealObject Activity real;

        @Implementation
        protected boolean showDialog(int id, Bundle args)
        {
            // The Direct call runs Activity's framework showDialog rather than ShadowActivity's
            // version.
            return reflector(Framework.class, real).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id)
        {
            // Framework removeDialog dismisses the dialog and forgets it.
            reflector(Framework.class, real).removeDialog(id);
        }
    }

    /**
     * Reflector view of Activity used to reach its framework methods past the shadow.
     */
    @ForType(Activity.class)
    interface Framework
    {
        @Direct boolean showDialog(int id, Bundle args);
        @Direct void removeDialog(int id);
    }

    static final String ID = "Audio588441/playlist_1027597_872899_588441";
    AppHarness harness;
    HttpServer server;
    String base;
    /**
     * Written by the test thread and read by the server thread.
     */
    volatile String page;
    /**
     * Incremented on the server thread for each /7.html request and read by the test thread.
     */
    volatile int asked;
    /** Started AsyncTasks wait here until finish() runs them. */
    final List<Runnable> lookups = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        harness = new AppHarness();
        // Tasks are queued here instead of running on an executor.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            if (x.getRequestURI().getPath().equals("/7.html"))
                asked++;
            byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
            // A null page answers 404, and an empty body sends length -1, which means no response
            // body.
            x.sendResponseHeaders(page == null ? 404 : 200, body.length > 0 ? body.length : -1);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    /** The service holds this app's playlist with these tracks, titled T0, T1…; the activity adopts it. */
    private Audio588441 launch(String type, String description, String... uris)
    {
        int n = uris.length;
        // Every track shares the type and description; with two URIs the titles are T0 and T1.
        String[] titles = new String[n], descriptions = new String[n], types = new String[n];
        for (int i = 0; i < n; i++)
        {
            titles[i] = "T" + i;
            descriptions[i] = description;
            types[i] = type;
        }
        harness.audio.setPlaylist(new Playlist.PlaylistExpander(ID, "List").setTracks(uris, titles, descriptions, types).build());
        return harness.launch();
    }

    /** Picks Track info in the context menu of row index. */
    private static void select(Audio588441 activity, int index)
    {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        // It does not run the main thread or lookups; callers follow with finish().
        activity.onContextItemSelected(item);
    }

    /** Runs the started lookups, then the main thread. */
    private void finish()
    {
        // FIFO order, and lookups is checked again after each run, so tasks queued by a run still
        // run.
        while (!lookups.isEmpty())
            lookups.remove(0).run();
        AppHarness.idle();
    }

    private static void tags(DataSource source)
    {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
        // The date tag appears as the year 2008 in the dialog.
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DATE, "20080101T000000.000Z");
    }

    /** The open info dialog's title, artist, album, year, status and description ("-" when hidden). */
    private static String shown()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        StringBuilder s = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text})
        {
            TextView text = dialog.findViewById(id);
            // Each field ends with '|', so a hidden artist shows as "-|".
            s.append(text.getVisibility() == View.VISIBLE ? text.getText() : "-").append('|');
        }
        return s.toString();
    }

    @Test
    public void shippedTrackShowsItsTags() throws Exception
    {
        Audio588441 activity = harness.launch();
        // The file descriptor is mapped to "asset@offset", so the tags registered below match the
        // asset the app opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor fd = activity.getAssets().openFd(ID + "/morning_tone.ogg"))
        {
            tags(DataSource.toDataSource("asset@" + fd.getStartOffset()));
        }
        select(activity, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog shows until the queued lookup runs.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        finish();
        assertFalse(progress.isShowing());
        // Title and description come from the shipped playlist rather than from the tags.
        assertEquals("Morning Tone|Artist|Album|2008|-|A bright A4 tone, three seconds long.|", shown());
    }

    @Test
    public void remoteFileShowsItsTags()
    {
        String url = base + "/song.ogg";
        // The tags are keyed by the track's URL.
        tags(DataSource.toDataSource(url));
        select(launch("file", "About", url), 0);
        finish();
        assertEquals("T0|Artist|Album|2008|-|About|", shown());
    }

    @Test
    public void liveStreamShowsItsStatus()
    {
        // Fields traced from the expected text: 5 listeners, 12 peak, 100 maximum, 4 unique, 128
        // kbps, then the song, whose own comma is kept.
        page = "<html><body>5,1,12,100,4,128,Song, Part 2</body></html>";
        select(launch("stream", "About", base + "/live"), 0);
        finish();
        assertEquals("T0\n\nSong, Part 2|-|-|-|Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 12\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps|About|", shown());
    }

    @Test
    public void badStatusShowsNoneAndIsNotAskedAgain()
    {
        page = "Not a status line";
        Audio588441 activity = launch("stream", "About", base + "/a", base + "/b");
        // i = 0 and 1 open track 0 with a bad page, and i = 2 and 3 open track 1 with a 404; asked
        // stays at 1, then at 2, so a bad result is not fetched again.
        for (int i = 0; i < 4; i++)
        {
            if (i == 2)
                page = null; // the second stream's request fails
            select(activity, i / 2);
            finish();
            assertEquals("T" + i / 2 + "|-|-|-|-|About|", shown());
            assertEquals(i / 2 + 1, asked);
        }
        harness.controller.recreate(); // LastBad7Html is kept
        harness.deliver();
        // After recreation, track 1 still shows no status and no new request is made.
        select(harness.controller.get(), 1);
        finish();
        assertEquals("T1|-|-|-|-|About|", shown());
        assertEquals(2, asked);
    }

    @Test
    public void cancelRotateAndNoTrack()
    {
        StringBuilder text = new StringBuilder();
        // Ninety-nine lines make the description tall enough to scroll to 50.
        for (int i = 0; i < 99; i++)
            text.append("Line ").append(i).append('\n');
        Audio588441 activity = launch("file", text.toString(), base + "/song.ogg");
        select(activity, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        finish();
        assertFalse(progress.isShowing());
        // The cancelled lookup, once it has run, shows no info dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());

        select(activity, 0);
        finish();
        ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 50);
        String before = shown();
        harness.controller.recreate();
        harness.deliver();
        // Recreation restores the same fields and the scroll position.
        assertEquals(before, shown());
        assertEquals(50, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());

        // A state saved with the progress dialog open but no track (the lookup had just ended).
        select(harness.controller.get(), 0);
        Bundle state = new Bundle();
        harness.controller.saveInstanceState(state);
        state.remove("GettingTrackInfo");
        // A new activity built from that state closes the progress dialog and toasts a failure.
        Robolectric.buildActivity(Audio588441.class).setup(state);
        AppHarness.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unopenableAssetShowsTrackFields()
    {
        select(launch("file", "About", "missing.ogg"), 0);
        // Only the main thread runs and no queued lookup is run, yet the dialog shows the
        // playlist's own fields.
        AppHarness.idle();
        assertEquals("T0|-|-|-|-|About|", shown());
    }
}
