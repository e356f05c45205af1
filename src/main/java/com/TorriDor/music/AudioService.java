/*
 * Runs playback for one playlist. Start commands and the bound activity drive play, pause, resume,
 * stop and track moves. Each State change is broadcast locally, along with track, text, position
 * and error broadcasts. A play request for a playlist the service does not hold is parked until
 * the playlist manager delivers it through the static hooks, which post to the main thread.
 * Sources come from the download cache, the package assets or the network. Cached tracks remember
 * their position in the registered cache map. A failed track is retried a few times before the
 * service stops and reports an error.
 */
package com.TorriDor.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Started with the action intents below and
 * bound by the activity through a LocalBinder. All player calls run on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Paused can hold an unprepared player: a pause during preparation stays Paused until resume
     * and onPrepared finish the job.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_START = "com.TorriDor.music.audio.action.START";
    private static final String ACTION_PLAY = "com.TorriDor.music.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.TorriDor.music.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.TorriDor.music.audio.action.STOP";
    private static final String ACTION_NEXT = "com.TorriDor.music.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.TorriDor.music.audio.action.PREVIOUS";

    /**
     * In a PLAY request, -1 means the playlist's current index. TRACK_CHANGED carries the index of
     * the new track.
     */
    static final String EXTRA_TRACK_INDEX = "com.TorriDor.music.extra.TRACK_INDEX";
    /**
     * Sent as 0 in every STATE_CHANGED.
     */
    static final String EXTRA_PLAYER_TYPE = "com.TorriDor.music.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.TorriDor.music.extra.PLAYLIST_ID";
    /**
     * A PendingIntent the service sends to have a playlist loaded when the requested id is not the
     * one held.
     */
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.TorriDor.music.extra.PLAYLIST_LOAD_INTENT";
    /**
     * Carries State.name(), e.g. "Paused".
     */
    static final String EXTRA_STATE = "com.TorriDor.music.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.TorriDor.music.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.TorriDor.music.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.TorriDor.music.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.TorriDor.music.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.TorriDor.music.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.TorriDor.music.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.TorriDor.music.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_ERROR = "com.TorriDor.music.broadcast.ERROR";

    /**
     * Name of the registered cache map that holds local paths and saved positions of downloaded
     * tracks.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String NOTIFICATION_CHANNEL = "audio_player";
    /**
     * Playing and Paused share one id, so each startForeground replaces the previous notice.
     */
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Counted after the first failure, so a track is tried up to four times in all.
     */
    private static final int MAX_RETRIES = 3;

    /** The running instance, for the playlist manager's static hooks. Main thread only. */
    private static AudioService instance;

    /** Counts retries of a failing track: 0 again before each user action and each move on by itself. */
    public int retryCount;

    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer. Duration, position, seeking and progress
     * saving all depend on it.
     */
    private boolean prepared;
    /**
     * True only when the source was handed over as a URI, not a cached file or an asset.
     */
    private boolean streaming;
    /**
     * Set when a transient focus loss paused playback, so the next focus gain resumes. A stop or a
     * permanent loss clears it.
     */
    private boolean autoResume;
    private State state = State.Stopped;
    private Playlist playlist;
    /** The track the player holds (or last held). */
    private AudioItem currentItem;
    /** A PLAY request waiting for its playlist to be loaded. */
    private String wantedPlaylistId;
    /**
     * -1 means the delivered playlist's own current index.
     */
    private int wantedIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The static hooks find the service through this field when their posted runnable runs.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as carrying no action.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // Next and previous always restart the chosen track, even a paused one, because
            // mayResume is false.
            if (playlist != null)
                play(playlist.next(Playlist.AdvanceReason.MANUAL), false);
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null)
                play(playlist.previous(), false);
        }
        // ACTION_START only brings the service up.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Progress is saved before the player is released, since saveProgress reads the live
        // player's position.
        saveProgress();
        releasePlayer();
        if (audioManager != null)
            audioManager.abandonAudioFocus(this);
        // Cleared only when it still points at this service.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    /**
     * Lets the activity build intents for onStartCommand without access to the private constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    // Hooks of the playlist manager, called on its worker thread.

    static void onPlaylistLoaded(Playlist loaded) {
        deliverPlaylist(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        deliverPlaylist(expanded);
    }

    private static void deliverPlaylist(final Playlist newPlaylist) {
        // A null playlist is dropped before anything is posted.
        if (newPlaylist == null)
            return;
        // Posting to the main looper keeps playlist and player state on the main thread. instance
        // is read when the runnable runs, so a service destroyed in between is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null)
                    service.takePlaylist(newPlaylist);
            }
        });
    }

    /** Plays a playlist a PLAY request waited for, or refreshes the held one of the same id. */
    private void takePlaylist(Playlist newPlaylist) {
        // A playlist a PLAY request waited for starts playing at the requested index, or at its
        // own current index for -1. mayResume lets a paused identical track resume instead of
        // restarting.
        if (wantedPlaylistId != null && wantedPlaylistId.equals(newPlaylist.id)) {
            int index = (wantedIndex >= 0) ? wantedIndex : newPlaylist.getCurrentIndex();
            wantedPlaylistId = null;
            wantedIndex = -1;
            playlist = newPlaylist;
            play(index, true);
        } else if (playlist != null && playlist != newPlaylist && playlist.isSamePlaylist(newPlaylist)) {
            AudioItem current = getCurrentItem();
            if (current != null && newPlaylist.items != null) {
                for (int i = 0; i < newPlaylist.items.size(); i++) {
                    if (AudioItem.isSame(current, newPlaylist.items.get(i))) {
                        newPlaylist.setCurrentIndex(i);
                        // The first matching position wins.
                        break;
                    }
                }
            }
            newPlaylist.playerState = playlist.playerState;
            playlist = newPlaylist;
        }
    }

    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A missing id means the held playlist. An id matching the held playlist plays at once.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            // Not the held playlist: have it loaded and play it when it arrives.
            wantedPlaylistId = id;
            wantedIndex = index;
            // Without a load intent the request stays parked until some other load delivers a
            // playlist with that id.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // With no playlist held and no id given, the request does nothing.
        if (playlist != null)
            play((index >= 0) ? index : playlist.getCurrentIndex(), true);
    }

    /** Plays a track of the playlist; with mayResume, a paused track that is the same resumes. */
    private void play(int index, boolean mayResume) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        // A request that yields no item leaves index, player and state unchanged.
        if (item == null)
            return;
        // Set before the resume check, so the playlist's current index follows the request even
        // when the track only resumes.
        playlist.setCurrentIndex(index);
        // isSame compares URIs, so the same track reached through a reloaded playlist resumes
        // rather than restarts.
        if (mayResume && state == State.Paused && player != null && AudioItem.isSame(item, currentItem)) {
            resume();
            return;
        }
        // The old track's position is saved while its player is still prepared, and that player is
        // released before the new one is made.
        saveProgress();
        releasePlayer();
        currentItem = item;
        // Track and text broadcasts go out before preparation starts, so the activity updates
        // without waiting for the player.
        Intent trackChanged = newBroadcast(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(trackChanged);
        Intent textChanged = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(textChanged);
        startPlayer();
    }

    /** Opens the current item in a new player and prepares it. */
    private void startPlayer() {
        // Focus is requested on every start, retries included.
        requestFocus();
        player = new MediaPlayer();
        // PARTIAL_WAKE_LOCK keeps the CPU running during playback with the screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is broadcast before the source is opened. A failure thrown here then takes the
        // same retry path as a later onError.
        setState(State.Preparing);
        try {
            setSource(player, currentItem);
            // Preparing asynchronously keeps network sources from blocking the main thread.
            // onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            playbackFailed();
        }
    }

    /** The downloaded file when cached and there, else the playlist's asset, else the URI (streaming). */
    private void setSource(MediaPlayer mp, AudioItem item) throws IOException {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        streaming = false;
        // The cached file is used only when its record says downloaded and the file is still on
        // disk. A file deleted meanwhile falls through to the asset or network branch.
        if (item.uri != null && cache != null && cache.isCached(item.uri)
                && new File(cache.getLocalPath(item.uri)).exists()) {
            mp.setDataSource(cache.getLocalPath(item.uri));
        } else if (item.isAsset()) {
            String folder = (playlist != null) ? playlist.folder : null;
            // Asset paths are relative to the playlist folder, e.g. folder "music" and uri "a.mp3"
            // open "music/a.mp3".
            String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
            // openFd only works for assets stored uncompressed. Otherwise it throws, and
            // startPlayer sends that to playbackFailed.
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // Closing is fine once setDataSource has returned, because the player holds its
                // own reference to the descriptor.
                afd.close();
            }
        } else {
            // Everything else, including URIs with schemes other than http and https, goes to the
            // player as a URI.
            streaming = true;
            mp.setDataSource(item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player already released or replaced are ignored, and onCompletion and
        // onError check the same.
        if (mp != player)
            return;
        prepared = true;
        // A cached track picks up where it was left, e.g. 90000 saved ms seeks to 1:30 before
        // starting.
        int position = storedProgress(currentItem);
        if (position > 0)
            mp.seekTo(position);
        // A pause while preparing leaves the prepared track paused.
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player)
            return;
        releasePlayer();
        // A finished track starts from the beginning next time.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (cache != null && currentItem != null && currentItem.uri != null && cache.isCached(currentItem.uri))
            cache.setProgress(currentItem.uri, 0);
        // A track that finished clears the retry count for the next one.
        retryCount = 0;
        // A negative index, or one with no item, stops playback.
        int next = (playlist != null) ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
        if (next < 0 || playlist.getItem(next) == null)
            stop();
        else
            play(next, false);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player)
            playbackFailed();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /** Retries the current track up to MAX_RETRIES times, then reports the error and stops. */
    private void playbackFailed() {
        // The failed player is released before a retry builds a fresh one.
        releasePlayer();
        if (retryCount < MAX_RETRIES && currentItem != null) {
            retryCount++;
            startPlayer();
        } else {
            // The message names the track by title, or by URI when there is no title.
            String message = getString(R.string.unable_to_play, getNowPlayingText());
            stop();
            // Sent after STATE_CHANGED Stopped, so the message stays on the activity's title.
            Intent error = newBroadcast(BROADCAST_ERROR);
            error.putExtra(EXTRA_ERROR_MESSAGE, message);
            broadcastManager.sendBroadcast(error);
        }
    }

    private void pause() {
        if (state == State.Playing && player != null) {
            // The position is saved at pause, so a later stop or track change still has it.
            player.pause();
            saveProgress();
            setState(State.Paused);
        } else if (state == State.Preparing && player != null) {
            // Nothing can be paused before preparation ends. Paused makes onPrepared leave the
            // player unstarted.
            setState(State.Paused);
        }
    }

    private void resume() {
        if (state != State.Paused || player == null)
            return;
        // Focus is requested again, since it may have been lost while paused.
        requestFocus();
        if (prepared) {
            player.start();
            setState(State.Playing);
        } else {
            // Still preparing: onPrepared starts it.
            setState(State.Preparing);
        }
    }

    private void stop() {
        // Stopping also drops a parked PLAY request and any pending auto-resume.
        wantedPlaylistId = null;
        autoResume = false;
        saveProgress();
        releasePlayer();
        if (audioManager != null)
            audioManager.abandonAudioFocus(this);
        // Removes the notice as well as leaving the foreground.
        stopForeground(true);
        setState(State.Stopped);
        // Nothing plays now: an empty text makes the activity show no_track.
        Intent textChanged = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, "");
        broadcastManager.sendBroadcast(textChanged);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there is no player, so prepared never outlives one.
        prepared = false;
    }

    /** Keeps the position of a cached track in its cache item. */
    private void saveProgress() {
        // Only a prepared player has a meaningful position. Positions are kept only for tracks
        // whose record is marked downloaded with a path.
        if (player == null || !prepared || currentItem == null || currentItem.uri == null)
            return;
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (cache != null && cache.isCached(currentItem.uri))
            cache.setProgress(currentItem.uri, player.getCurrentPosition());
    }

    private int storedProgress(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (cache == null || item == null || item.uri == null || !cache.isCached(item.uri))
            return 0;
        CacheItem cacheItem = cache.getItem(item.uri);
        return (cacheItem != null) ? cacheItem.progress : 0;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        // Only Playing and Paused enter the foreground, each with a fresh notice. Preparing leaves
        // the foreground status as it was, and stop() leaves the foreground before broadcasting
        // Stopped.
        if (newState == State.Playing || newState == State.Paused)
            startForeground(NOTIFICATION_ID, buildNotification());
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
                manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                        getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW));
            }
        }
        // Opens Audio588441 by default, or the class named by the playlist when it sets one.
        Intent open = new Intent(this, Audio588441.class);
        String className = (playlist != null) ? playlist.activityClassName : null;
        if (className != null && className.length() > 0)
            open.setClassName(this, className);
        open.putExtra("fromNotification", true);
        // SINGLE_TOP reuses the activity when it is already on top. The fromNotification extra
        // tells it where it was opened from.
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras are
        // refreshed on each build.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, flags);
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(contentIntent)
                .build();
    }

    private void requestFocus() {
        if (audioManager != null)
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // A transient loss, ducking included, pauses only a playing track and marks it to
            // resume on the next gain.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (state == State.Playing) {
                    pause();
                    autoResume = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (autoResume) {
                    autoResume = false;
                    resume();
                }
                break;
            // A permanent loss pauses without auto-resume, so playback waits for the user.
            case AudioManager.AUDIOFOCUS_LOSS:
                pause();
                autoResume = false;
                break;
            default:
                break;
        }
    }

    /**
     * Lets the activity arm or cancel resuming on the next focus gain.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    // State and track queries of the activity.

    public boolean isPrepared() {
        return player != null && prepared;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public State getState() {
        return state;
    }

    /**
     * -1 while no prepared player exists.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (!isPrepared())
            return;
        // The player seeks asynchronously. POSITION_CHANGED reports the requested position right
        // away.
        player.seekTo(ms);
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, ms);
        broadcastManager.sendBroadcast(intent);
    }

    /** The track the player holds, else the playlist's current track. */
    public AudioItem getCurrentItem() {
        // currentItem survives stop and release, so the last track stays current after stopping.
        if (currentItem != null)
            return currentItem;
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null)
            return "";
        // Falls back from title to URI to an empty string.
        if (item.title != null && item.title.length() > 0)
            return item.title;
        return (item.uri != null) ? item.uri : "";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds the playlist; the track playing goes on. */
    public void setPlaylist(Playlist playlist) {
        // Unlike takePlaylist, this neither moves the current index to the playing track nor
        // copies the player state.
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setShuffleMode(Playlist.ShuffleMode mode) {
        if (playlist == null)
            return;
        // The order is reshuffled only when switching into SHUFFLE. Setting SHUFFLE again keeps
        // the existing order.
        if (mode == Playlist.ShuffleMode.SHUFFLE && playlist.shuffleMode != Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
        playlist.shuffleMode = mode;
    }
}
