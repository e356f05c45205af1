/*
 * Robolectric tests that drive the activity's track context menu to set a track as ringtone,
 * notification or alarm sound. They check the copied file under public external storage, the media
 * store insert that Robolectric records, the local broadcast reply and the new default sound URI.
 * setUp mounts storage, grants storage writes and collects every reply broadcast into replies,
 * which the tests index by the order of their selections. Tests that need other tracks call tracks
 * before h.launch. select, answer, writeSettings and click stand in for the user's taps and the
 * system's permission screens.
 */
package com.TorriDor.music;

import static com.TorriDor.music.SetRingtoneService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A track set as ringtone, notification or alarm sound from its context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    /**
     * Asset folder of the shipped playlist; it is read for the expected file bytes and used as the
     * playlist id in tracks.
     */
    private static final String FOLDER = "Audio588441/playlist_1027597_872899_588441";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    // Menu group g: 1 ringtone, 2 notification, 3 alarm.
    private static final int[] TYPES = {0, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    /**
     * Indexed by menu group like TYPES, with slot 0 unused, so DIRS[2] is the notifications
     * directory.
     */
    private static final String[] DIRS = {null, Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    /**
     * Media store flag per group; a row must have only the chosen group's flag true.
     */
    private static final String[] FLAGS = {null, Media.IS_RINGTONE, Media.IS_NOTIFICATION, Media.IS_ALARM};

    /**
     * JUnit makes a new instance for each test, so each test starts with its own harness and an
     * empty replies list.
     */
    private final AppHarness h = new AppHarness();
    private final List<Intent> replies = new ArrayList<>();
    private Audio588441 a;

    @Before
    public void setUp()
    {
        // The service refuses without mounted storage; refusesWithToasts changes this state and
        // restores it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's FakeMediaProvider refuses _data as for scoped storage; this app targets 28,
        // so the media store rows are read from the inserts Robolectric records.
        ShadowContentResolver.registerProviderInternal("media", null);
        // With the grant in place, selections save at once with no permission dialog;
        // asksForStorage takes it back.
        shadowOf(h.app).grantPermissions(STORAGE);
        IntentFilter filter = new IntentFilter(RINGTONE_SET_BROADCAST);
        filter.addAction(ERROR_BROADCAST);
        // An intent that carries a category matches only a filter that lists it, so this lets
        // replies sent with the default category arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(h.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Replies are kept in arrival order, so the n-th selection's reply is
                // replies.get(n - 1).
                replies.add(intent);
            }
        }, filter);
    }

    @Test
    public void setsEachSoundTypeFromTheMenu() throws Exception
    {
        a = h.launch();
        // Row 1's menu lists groups in this order; 1, 2 and 3 are the three sound types.
        assertEquals("[6, 1, 2, 3, 4]", groups(1).toString());
        // The shipped bytes that each copy must match exactly.
        byte[] tone = Files.readAllBytes(new File("src/main/assets/" + FOLDER + "/evening_tone.ogg").toPath());
        // g runs ringtone, notification, alarm, always on track 1, so every pass adds one insert
        // and one reply.
        for (int g = 1; g <= 3; g++)
        {
            select(g, 1);
            File file = file(g, "evening_tone.ogg");
            assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
            List<ShadowContentResolver.InsertStatement> rows = shadowOf(a.getContentResolver()).getInsertStatements();
            // Inserts accumulate across passes: for g = 2 the notification row is rows.get(1).
            ContentValues row = rows.get(g - 1).getContentValues();
            assertEquals(file.getPath(), row.getAsString(Media.DATA));
            Uri table = Media.getContentUriForPath(file.getPath());
            assertEquals(table, rows.get(g - 1).getUri());
            // For g = 2, IS_NOTIFICATION must be true while IS_RINGTONE and IS_ALARM are false.
            for (int k = 1; k <= 3; k++)
                assertEquals(k == g, row.getAsBoolean(FLAGS[k]));
            Intent reply = replies.get(g - 1);
            assertEquals(RINGTONE_SET_BROADCAST, reply.getAction());
            assertEquals(TYPES[g], reply.getIntExtra(EXTRA_RINGTONE_TYPE, 0));
            Uri uri = reply.getParcelableExtra(EXTRA_RINGTONE_URI);
            // The reply names a row inside the table chosen by the file's path.
            assertTrue(uri.toString().startsWith(table + "/"));
            // The system default for this type now points at the new row.
            assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(a, TYPES[g]));
        }
    }

    @Test
    public void asksForWriteSettingsFirst()
    {
        a = h.launch();
        // With the app op errored, the selection first shows the write settings request dialog.
        writeSettings(false);
        select(2, 0);
        click(R.string.write_settings_permission_request, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        assertEquals("package:com.TorriDor.music", asked.intent.getDataString());
        // Nothing is set while the settings screen is still open.
        assertTrue(replies.isEmpty());
        writeSettings(true);
        // The grant is switched on before the result comes back, as if the user allowed it on that
        // screen.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null);
        h.deliver();
        assertTrue(file(2, "morning_tone.ogg").exists());
        // Cancel, Back, or a return without the grant drop the request: a later return sets nothing.
        for (int way = 0; way < 3; way++)
        {
            writeSettings(false);
            select(3, 0);
            if (way == 1)
                ShadowDialog.getLatestDialog().onBackPressed();
            else
                click(R.string.write_settings_permission_request, way == 0 ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE);
            AppHarness.idle();
            if (way == 2)
                shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            // No second settings screen is started for any of the three ways.
            assertNull(shadowOf(a).getNextStartedActivityForResult());
            writeSettings(true);
            // Replaying the first request's result with the grant now on must not set the alarm,
            // because the request was dropped.
            shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null);
            h.deliver();
        }
        // Only the first, granted selection produced a reply.
        assertEquals(1, replies.size());
    }

    @Test
    public void asksForStorage()
    {
        a = h.launch();
        shadowOf(h.app).denyPermissions(STORAGE);
        // With no rationale due, the selection goes straight to the system permission request.
        select(2, 0);
        answer(PackageManager.PERMISSION_DENIED);
        assertTrue(replies.isEmpty());
        // With a rationale due, the request follows the user's OK.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(3, 0);
        click(R.string.file_save_permission_request, AlertDialog.BUTTON_POSITIVE);
        answer(PackageManager.PERMISSION_GRANTED);
        // The denied notification request left no reply, so the first reply is the alarm one.
        assertEquals(RingtoneManager.TYPE_ALARM, replies.get(0).getIntExtra(EXTRA_RINGTONE_TYPE, 0));
        assertTrue(file(3, "morning_tone.ogg").exists());
    }

    @Test
    public void refusesWithToasts()
    {
        // Track 0 is a missing local file and track 1 a stream; the selections below need only
        // refusal toasts, not reads.
        tracks(new String[]{"missing.ogg", "http://127.0.0.1:9/live"}, "file", "stream");
        a = h.launch();
        select(2, 1);
        assertToast(R.string.unable_to_set_live_stream, R.string.notification_sound);
        // With storage removed, even the local track is refused; the toast names the alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(3, 0);
        assertToast(R.string.unable_to_set_no_external_storage, R.string.alarm_sound);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without a phone, row 0's menu drops the ringtone group, and selecting group 1 anyway is
        // refused with its own toast.
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(groups(0).contains(1));
        select(1, 0);
        assertEquals(a.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // None of the refusals sends a broadcast.
        assertTrue(replies.isEmpty());
    }

    @Test
    public void unreadableTrackBroadcastsError()
    {
        tracks(new String[]{"missing.ogg"}, "file");
        a = h.launch();
        select(2, 0);
        // A track that cannot be read gets an error reply naming the file.
        assertEquals(ERROR_BROADCAST, replies.get(0).getAction());
        assertTrue(replies.get(0).getStringExtra(EXTRA_ERROR_MESSAGE).contains("missing.ogg"));
        // No partial copy is left behind.
        assertFalse(file(2, "missing.ogg").exists());
    }

    /** A remote track is fetched from its URL. */
    @Test
    public void fetchesRemoteTrack() throws Exception
    {
        byte[] body = "remote tone".getBytes();
        // Port 0 lets the system pick a free port, read back when building the track URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            // The saved file takes the URL's last path segment, remote.ogg.
            tracks(new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/tones/remote.ogg"}, "file");
            a = h.launch();
            select(2, 0);
            assertEquals(RINGTONE_SET_BROADCAST, replies.get(0).getAction());
            assertArrayEquals(body, Files.readAllBytes(file(2, "remote.ogg").toPath()));
        }
        finally
        {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    /** The service holds a playlist of the activity's id, which the activity takes on binding. */
    private void tracks(String[] files, String... types)
    {
        // One type per file; titles and descriptions are left null.
        h.audio.setPlaylist(new Playlist.PlaylistExpander(FOLDER, "Tracks").setTracks(files, null, null, types).build());
    }

    /** The groups of the track row's context menu, built as on a long press. */
    private List<Integer> groups(int track)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(track).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
        {
            // Each item's id is the row index, which select relies on when it builds a
            // RoboMenuItem.
            assertEquals(track, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private void select(int group, int track)
    {
        // The item id carries the track row and the group id carries the chosen action.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        a.onContextItemSelected(item);
        // select calls h.deliver after the menu action returns.
        h.deliver();
    }

    /** The user's answer on the system's permission screen. */
    private void answer(int result)
    {
        // Takes the permission request the activity started and checks that it asks for storage
        // alone.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{STORAGE}, names);
        // Sends the result back as the system would, with one result per requested name.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        h.deliver();
    }

    private void writeSettings(boolean allowed)
    {
        AppOpsManager ops = (AppOpsManager) h.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED counts as no write settings grant; MODE_ALLOWED counts as granted.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void click(int message, int button)
    {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Checks that the latest dialog is the one with this message before pressing its button.
        assertEquals(a.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        AppHarness.idle();
    }

    private void assertToast(int message, int sound)
    {
        // Refusal messages take the sound's name as their format argument.
        assertEquals(a.getString(message, a.getString(sound)), ShadowToast.getTextOfLatestToast());
    }

    private static File file(int group, String name)
    {
        // Group 0 has no directory, so only groups 1 to 3 are valid here.
        return new File(Environment.getExternalStoragePublicDirectory(DIRS[group]), name);
    }
}
