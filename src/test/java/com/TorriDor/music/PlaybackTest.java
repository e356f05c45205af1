/*
 * Robolectric tests that play the stock list (Morning Tone, Evening Tone and Night Tone at
 * positions 0 to 2) by clicking the activity's controls, rows, options and context items. Each
 * test then checks both the screen and the service that the harness exposes as h.audio. Every
 * action helper ends with h.deliver(), so the assertion after it sees the outcome on both sides.
 * The wait helper moves the main looper's clock instead of sleeping, which is how progress
 * updates, track ends and retries happen within a test. The final test checks Playlist's cursor
 * rules directly, with no screen involved.
 */
package com.TorriDor.music;

import static android.media.AudioManager.AUDIOFOCUS_GAIN;
import static android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.TorriDor.music.Playlist.AdvanceReason.COMPLETED;
import static com.TorriDor.music.Playlist.AdvanceReason.MANUAL;

/** Playback through AudioService and the player controls, driven from the screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    /**
     * JUnit makes a new instance for each test, so each test starts with its own harness and a
     * freshly launched activity; modesCycleAreShownAndStored reassigns both to act out a second
     * start.
     */
    private AppHarness h = new AppHarness();
    private Audio588441 a = h.launch();

    private String text(int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean shown(int id)
    {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id)
    {
        click(a.findViewById(id));
    }

    private void click(View v)
    {
        // performClick only runs the listener; deliver then runs the harness's pending work so the
        // caller's assertions see what the click set off.
        v.performClick();
        h.deliver();
    }

    private void menu(int id)
    {
        // The item carries only its id, which is all the options dispatch in these tests relies
        // on.
        a.onOptionsItemSelected(new RoboMenuItem(id));
        h.deliver();
    }

    private void context(int group, int track)
    {
        // Context items name the action by group id and the track by item id; for example,
        // context(14, 1) plays Evening Tone and context(17, 1) stops it, as the tests below show.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        a.onContextItemSelected(item);
        h.deliver();
    }

    private void wait(int ms)
    {
        // idleFor advances the main looper's clock by ms and runs every task that falls due in
        // that span, so wait(3100) lets a 3000 ms track reach its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        h.deliver();
    }

    private RecyclerView list()
    {
        return (RecyclerView) a.findViewById(R.id.recycler);
    }

    /** The track's row, laid out afresh. */
    private View row(int i)
    {
        RecyclerView rv = list();
        // findViewHolderForAdapterPosition answers as of the latest layout pass, so measuring and
        // laying out first makes the row show changes made since, such as a moved playing
        // indicator; position i must be one the layout reaches.
        rv.measure(MeasureSpec.makeMeasureSpec(rv.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(rv.getHeight(), MeasureSpec.EXACTLY));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private boolean marked(int i)
    {
        return row(i).findViewById(R.id.playing_indicator).getVisibility() == View.VISIBLE;
    }

    private String playing()
    {
        // Null when nothing plays, so comparing it to a title also checks that playback is
        // running.
        return h.audio.isPlaying() ? h.audio.getCurrentItem().title : null;
    }

    private String shared()
    {
        // getNextStartedActivity removes the intent it returns, so successive calls check
        // successive shares.
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingARowPlaysItsTrack()
    {
        // Row 1 is Evening Tone, a three-second track, so the total reads 0:03 and only row 1 is
        // marked.
        click(row(1));
        assertEquals("Evening Tone", playing());
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(marked(1));
        assertFalse(marked(0));
        // After one second of looper time, the seek bar's maximum is the duration in milliseconds,
        // its progress tracks the service's position within 100 ms, and the clock reads 0:01.
        wait(1000);
        SeekBar seek = (SeekBar) a.findViewById(R.id.seekbar);
        assertEquals(3000, seek.getMax());
        assertEquals(h.audio.getPosition(), seek.getProgress(), 100);
        assertEquals("0:01", text(R.id.time_current));
        // The service runs in the foreground; its notification reopens this activity with the
        // fromNotification extra set to true.
        Notification n = shadowOf(h.audio).getLastForegroundNotification();
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Audio588441.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void playPausesResumesAndStops()
    {
        click(R.id.play);
        assertEquals("Morning Tone", playing());
        assertEquals("Morning Tone", text(R.id.track_title));
        // At 1200 ms, pausing freezes the position: 600 more ms leave it unchanged, and the
        // current time is hidden while paused.
        wait(1200);
        click(R.id.pause);
        int at = h.audio.getPosition();
        assertTrue(h.audio.isPaused());
        assertTrue(shown(R.id.play));
        wait(600);
        assertEquals(at, h.audio.getPosition());
        assertFalse(shown(R.id.time_current));
        // Play resumes from the paused position rather than restarting, so the position is at
        // least what it was.
        click(R.id.play);
        assertEquals("Morning Tone", playing());
        assertTrue(h.audio.getPosition() >= at);
        assertTrue(shown(R.id.time_current));
        assertTrue(shown(R.id.pause));
        // Stop from the menu clears the track: the title falls back to no_track and the clock to
        // 0:00.
        menu(R.id.stop);
        assertTrue(h.audio.isStopped());
        assertEquals(a.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void nextPreviousAndTheEndOfATrack()
    {
        click(R.id.play);
        click(R.id.next);
        assertEquals("Evening Tone", playing());
        assertEquals("Evening Tone", text(R.id.track_title));
        assertTrue(marked(1));
        click(R.id.prev);
        assertEquals("Morning Tone", playing());

        // With repeat off, Night Tone is the last row, so 3100 ms later the list has ended and the
        // service is stopped.
        click(row(2));
        wait(3100);
        assertTrue(h.audio.isStopped());
        // One click on repeat selects repeat one track, so Night Tone starts over instead of
        // ending.
        click(R.id.indicator_repeat);
        click(row(2));
        wait(3100);
        assertEquals("Night Tone", playing());
        // A second click selects repeat all: Night Tone ends after 3000 ms and playback wraps to
        // Morning Tone.
        click(R.id.indicator_repeat);
        wait(3000);
        assertEquals("Morning Tone", playing());
        // With shuffle on and the order fixed at [0, 2, 1], the track after Morning Tone (0) is
        // Night Tone (2).
        click(R.id.indicator_shuffle);
        List<Integer> order = Arrays.asList(0, 2, 1);
        h.audio.getPlaylist().shuffleOrder = order;
        wait(3000);
        assertEquals("Night Tone", playing());

        // The service plays another list: next and previous move only this list's cursor.
        AudioItem current = h.audio.getCurrentItem();
        h.audio.setPlaylist(new Playlist.PlaylistExpander("other", "Other").setTracks(new String[] {"x.ogg"}, null, null, null).build());
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        int cursor = adapter.playlist.getCurrentIndex();
        click(R.id.prev);
        // Previous steps one back in the shuffle order with wrap-around: if the cursor is 2, at
        // order position 1, then (1 + 2) % 3 = 0 gives track 0.
        assertEquals((int) order.get((order.indexOf(cursor) + 2) % 3), adapter.playlist.getCurrentIndex());
        click(R.id.next);
        click(R.id.next);
        // Two nexts go one step forward in total: from track 0 at position 0 to 2, then to 1, and
        // (1 + 1) % 3 = 2 gives order.get(2) = 1.
        assertEquals((int) order.get((order.indexOf(cursor) + 1) % 3), adapter.playlist.getCurrentIndex());
        // The service keeps the item it was playing while the screen's cursor moves.
        assertSame(current, h.audio.getCurrentItem());
    }

    @Test
    public void draggingTheSeekBarMovesPlayback()
    {
        click(R.id.play);
        SeekBar seek = (SeekBar) a.findViewById(R.id.seekbar);
        seek.setProgress(2000);
        // setProgress from code reports fromUser false, so the listener is called directly with
        // fromUser true, as a drag would be reported.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 2000, true);
        h.deliver();
        assertEquals(2000, h.audio.getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void modesCycleAreShownAndStored()
    {
        ImageView shuffle = (ImageView) a.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) a.findViewById(R.id.indicator_repeat);
        // The filter at launch is the dimmed, inactive look; enabling shuffle changes it, and the
        // same active filter then marks repeat.
        ColorFilter inactive = shuffle.getColorFilter();
        click(shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.getShuffleMode());
        ColorFilter active = shuffle.getColorFilter();
        assertNotEquals(inactive, active);
        // Repeat cycles from off to one track, then all tracks, then off again, with a toast at
        // each step; both repeating modes use the active filter.
        click(repeat);
        assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(repeat);
        assertEquals(a.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.audio.getRepeatMode());
        assertEquals(active, repeat.getColorFilter());
        click(repeat);
        assertEquals(a.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(inactive, repeat.getColorFilter());
        click(shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(inactive, shuffle.getColorFilter());

        // The options menu sets the modes as well, and the relaunch below must find them active on
        // both indicators.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audio.getRepeatMode());
        // A new start (new service too) reads the stored modes.
        h = new AppHarness();
        a = h.launch();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audio.getRepeatMode());
        assertEquals(active, ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(active, ((ImageView) a.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void shareSendsWhatPlaysOrTheChosenTrack() throws Exception
    {
        // With nothing played yet, sharing from the menu sends the current item, track 0, and adds
        // the artist in parentheses once one is set.
        h.audio.getPlaylist().items.get(0).artist = "Band";
        menu(R.id.share);
        assertEquals("Listening to Morning Tone (Band)", shared());
        // Context group 4 shares the chosen row instead; Evening Tone has no artist, so nothing
        // follows its title.
        context(4, 1);
        assertEquals("Listening to Evening Tone", shared());

        // A loopback server on a free port answers any path with a one-byte body, so the remote
        // item's URI is reachable.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.sendResponseHeaders(200, 1);
            x.getResponseBody().write(1);
            x.close();
        });
        server.start();
        try
        {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.ogg";
            // The added item takes position 3, after the three stock tracks, which is why
            // context(14, 3) plays it.
            h.audio.getPlaylist().items.add(new AudioItem(uri, "Remote Tone", "", AudioItem.Type.FILE));
            context(14, 3);
            assertEquals("Remote Tone", playing());
            menu(R.id.share);
            // For a remote item, the share text ends with the item's URI.
            assertEquals("Listening to Remote Tone " + uri, shared());
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void aFailingTrackIsRetriedThenReported()
    {
        int[] players = {0};
        // The create listener counts each MediaPlayer the service makes, and every source reports
        // an error 10 ms into playback.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            info.scheduleErrorAtOffset(10, 1, 0);
            return info;
        });
        click(R.id.play);
        wait(100);
        // Four players for one track: the first attempt and three retries, after which the service
        // stops and the title reports the failure.
        assertEquals(4, players[0]);
        assertTrue(h.audio.isStopped());
        assertEquals("Unable to play Morning Tone", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void eachFailingTrackGetsItsOwnRetries()
    {
        int[] players = {0};
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            // The first track fails three times, the second once.
            if (players[0] <= 3 || players[0] == 5)
                info.scheduleErrorAtOffset(10, 1, 0);
            return info;
        });
        // The provider sees the count after each creation: players 1 to 3 fail on Morning Tone,
        // player 4 plays it for 3000 ms, player 5 fails on Evening Tone and player 6 plays it, so
        // the second track gets fresh retries.
        click(R.id.play);
        wait(3200);
        assertEquals(6, players[0]);
        assertEquals("Evening Tone", playing());
    }

    @Test
    public void playAfterTheListHasEndedStartsItAgain()
    {
        // Once Night Tone, the last row, ends with repeat off, play starts the list again from
        // Morning Tone.
        click(row(2));
        wait(3100);
        assertTrue(h.audio.isStopped());
        click(R.id.play);
        assertEquals("Morning Tone", playing());
    }

    @Test
    public void comingBackShowsTheServiceAndTakesItsPlaylist()
    {
        click(R.id.play);
        // The activity goes to the background while the service keeps playing.
        h.controller.pause().stop();
        // Meanwhile the manager reloads the list, and the service is told to move on and pause.
        String[] files = a.getResources().getStringArray(R.array.Audio588441_track_files);
        String[] titles = a.getResources().getStringArray(R.array.Audio588441_track_titles);
        Playlist reloaded = new Playlist.PlaylistExpander(h.audio.getPlaylist().id, "Music").setTracks(files, titles, null, null).build();
        // The service adopts the reloaded list, and its own next and pause actions then leave it
        // paused on Evening Tone.
        AudioService.onPlaylistLoaded(reloaded);
        h.audio.onStartCommand(new Intent(h.audio.getNextAction()), 0, 1);
        h.audio.onStartCommand(new Intent(h.audio.getPauseAction()), 0, 1);
        h.deliver();
        assertSame(reloaded, h.audio.getPlaylist());
        // On return, the screen takes the service's list, title, paused state and row mark, and
        // play resumes Evening Tone.
        h.controller.restart().start().resume();
        h.deliver();
        assertSame(reloaded, ((PlaylistAdapter) list().getAdapter()).playlist);
        assertEquals("Evening Tone", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertTrue(marked(1));
        click(R.id.play);
        assertEquals("Evening Tone", playing());
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void transientFocusLossPausesUntilRegained()
    {
        click(R.id.play);
        // The focus listener is read back from the shadow AudioManager so the test can report
        // focus changes as the system would.
        AudioManager manager = (AudioManager) h.audio.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(manager).getLastAudioFocusRequest().listener;
        // A transient loss pauses; regaining focus resumes the same track.
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT);
        h.deliver();
        assertTrue(h.audio.isPaused());
        assertTrue(shown(R.id.play));
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN);
        h.deliver();
        assertEquals("Morning Tone", playing());
        assertTrue(shown(R.id.pause));
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT);
        // With auto-resume off, the same gain leaves playback paused.
        h.audio.setAutoResume(false);
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN);
        h.deliver();
        assertTrue(h.audio.isPaused());
    }

    @Test
    public void contextGroupsPlayPauseAndStop()
    {
        // Group 14 plays the row's track; group 16 on row 0 leaves Evening Tone playing, while on
        // row 1, the playing row, it pauses; group 15 resumes and group 17 stops.
        context(14, 1);
        assertEquals("Evening Tone", playing());
        context(16, 0);
        assertTrue(h.audio.isPlaying());
        context(16, 1);
        assertTrue(h.audio.isPaused());
        assertTrue(shown(R.id.play));
        context(15, 1);
        assertEquals("Evening Tone", playing());
        context(17, 1);
        assertTrue(h.audio.isStopped());
    }

    @Test
    public void playlistOrderRules()
    {
        // Both modes start off here: previous wraps from the first track to 2, and next wraps from
        // 2 back to 0.
        Playlist p = new Playlist.PlaylistExpander("id", "n").setTracks(new String[] {"a", "b", "c"}, null, null, null).build();
        assertEquals(2, p.previous());
        assertEquals(0, p.next(MANUAL));
        p.setCurrentIndex(2);
        // With repeat off, completing the last track returns -1 and resets the cursor to 0.
        assertEquals(-1, p.next(COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        // Repeat one track repeats only on completion: COMPLETED keeps 1, while MANUAL and
        // previous still move.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        assertEquals(1, p.next(COMPLETED));
        assertEquals(2, p.next(MANUAL));
        assertEquals(1, p.previous());
        // In order [2, 0, 1], next from track 1 (last in the order) wraps to 2, then goes to 0;
        // previous from 0 gives 2, and previous from 2 wraps to 1.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        assertEquals(2, p.next(COMPLETED));
        assertEquals(0, p.next(MANUAL));
        assertEquals(2, p.previous());
        assertEquals(1, p.previous());
        // An order that does not hold every track once is replaced by a new one.
        p.shuffleOrder = Arrays.asList(0, 0, 1);
        // The repeated 0 forces a new order holding 0, 1 and 2 once each, and next from track 1 is
        // its successor in that order.
        int next = p.next(MANUAL);
        assertEquals(3, new HashSet<>(p.shuffleOrder).size());
        assertEquals(p.shuffleOrder.get((p.shuffleOrder.indexOf(1) + 1) % 3), (Integer) next);
        // An empty list has no next track and returns -1.
        assertEquals(-1, new Playlist.PlaylistExpander("e", "e").build().next(MANUAL));
    }
}
