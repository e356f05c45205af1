/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. LOAD reads a playlist file and rejects it if it is too old. EXPAND builds a fuller
 * playlist from four string-array resources plus the current playlist's settings, and can save the
 * result. SAVE writes the current playlist to an app-private file. Each step records its status
 * both in a volatile field and in SharedPreferences, so other components can poll it through the
 * static helpers. Results go out as local broadcasts, and the static currentPlaylist is the
 * playlist that EXPAND and SAVE work on. A CANCEL intent is acted on in onStartCommand on the main
 * thread, while earlier work may still be running.
 */
package com.TorriDor.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio588441_PlaylistManager
  extends IntentService
{
  /**
   * These are volatile because the worker thread replaces them while onStartCommand and onDestroy
   * read them on the main thread to cancel work.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * This is static, so it outlives each service instance and is shared with callers of
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  
  public Audio588441_PlaylistManager()
  {
    super("Audio588441_PlaylistManager");
  }
  
  /**
   * Once set, nothing in this class clears it, so every later LOAD or EXPAND handled by this
   * instance reports itself as cancelled.
   */
  private volatile boolean cancelled = false;
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A read or write in progress is marked cancelled when the service is destroyed, except while
    // status is SAVING, so a save that has started is left to finish.
    if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && ((playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.READING) || (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.WRITING))) {
      playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
    }
    if ((playlistExpander != null) && ((playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.PENDING) || (playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.RUNNING))) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This check runs before the intent is queued, so a cancel reaches the running file or
    // expander at once instead of waiting behind it; the intent is still queued and is then
    // ignored in onHandleIntent.
    if ((intent != null) && ("com.example.music.Audio588441.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (playlistFile != null) {
        playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.example.music.Audio588441.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.example.music.PlaylistManager.extra.FILENAME");
      // When the extra is absent, a playlist older than 86400000 ms (24 hours) is treated as
      // stale.
      long maxAge = intent.getLongExtra("com.example.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAge);
      // Cancellation is checked after the load and takes priority over any result, so a playlist
      // read just before a cancel is dropped.
      if ((cancelled) || ((playlistFile != null) && (playlistFile.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // The extra carries the status set inside loadPlaylist, such as STALE, NOT_FOUND or
      // ERROR_LOADING, so receivers can tell why nothing was loaded.
      if (playlist == null)
      {
        Intent result = new Intent();
        result.setAction("com.example.music.Audio588441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.music.PlaylistManager.extra.STATUS", status.name());
        result.putExtra("com.example.music.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(result);
        return;
      }
      if (playlist != null)
      {
        Intent result = new Intent();
        result.setAction("com.example.music.Audio588441.PlaylistManager.broadcast.PLAYLIST_LOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before the broadcast, so receivers calling getCurrentPlaylist
        // already see the new playlist.
        currentPlaylist = playlist;
        result.putExtra("com.example.music.PlaylistManager.extra.FILENAME", fileName);
        result.putExtra("com.example.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(result);
      }
    }
    else if ("com.example.music.Audio588441.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist current = currentPlaylist;
      if (current == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = current.id;
      // Callers must supply all four resource ids; each one is passed directly to getStringArray
      // below.
      int filesResId = intent.getIntExtra("com.example.music.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.example.music.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.example.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.example.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.example.music.PlaylistManager.extra.FILENAME");
      boolean saveAfterExpanding;
      // Saving requires the flag; a null file name with the flag set still reaches savePlaylist,
      // which rejects it and broadcasts ERROR_SAVING.
      if (("".equals(fileName)) || (!intent.getBooleanExtra("com.example.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = false;
      } else {
        saveAfterExpanding = true;
      }
      Playlist expanded = null;
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, current.id);
        return;
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // The expander is stored in the field so that onStartCommand or onDestroy can cancel it
          // while expand runs.
          playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
          if (playlistExpander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander expander = playlistExpander;
            // These are copied from the current playlist so the expanded playlist keeps its flags,
            // options, settings and extras.
            expander.flags = current.flags;
            expander.options = current.options;
            expander.settings = current.settings;
            expander.extras = current.extras;
            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // A cancel during expansion discards the expanded result and reports the id captured before
      // expanding.
      if ((playlistExpander != null) && (playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is told before the broadcast, and currentPlaylist is replaced before
        // receivers are notified.
        AudioService.onPlaylistExpanded(expanded);
        if (expanded != null)
        {
          Intent result = new Intent();
          result.setAction("com.example.music.Audio588441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          result.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expanded;
          result.putExtra("com.example.music.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          broadcastManager.sendBroadcast(result);
        }
        // The save runs on this same worker call, so the EXPANDED broadcast is followed by either
        // SAVED or an ERROR broadcast.
        if (saveAfterExpanding) {
          savePlaylist(expanded, fileName);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    }
    else if ("com.example.music.Audio588441.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // The playlist is read from the static field when this intent is handled, not when it was
      // sent.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.example.music.PlaylistManager.extra.FILENAME"));
    }
    else if ("com.example.music.Audio588441.PlaylistManager.action.CANCEL".equals(action))
    {
      // Cancellation is handled in onStartCommand
    }
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so playlists loaded through this
   * intent are accepted at any age.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.example.music.Audio588441.PlaylistManager.action.LOAD", null, context, Audio588441_PlaylistManager.class);
    intent.putExtra("com.example.music.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.example.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the file is stale, cancelled or failed, or when reading throws, and sets a
   * matching status in each case except cancellation. On success it sets FRESH and notifies
   * AudioService.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    playlistFile = new Playlist.PlaylistFile();
    Playlist.PlaylistFile file = playlistFile;
    Playlist playlist = null;
    if (file != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before loading, so the age is measured from when the request started.
        // For example, with maxAge 86400000 and a timestamp 25 hours earlier, the age is 90000000,
        // so the status becomes STALE. A timestamp in the future also counts as stale.
        long now = System.currentTimeMillis();
        playlistFile.load(this, fileName);
        if ((!playlistFile.isCancelled()) && (playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.FAILED))
        {
          long age = now - playlistFile.timestamp;
          // A max age of zero or less accepts a playlist of any age
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = new Playlist(playlistFile, this, (byte) 0);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        // A cancelled file returns null and leaves the status unchanged; a FAILED one is an error.
        if (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.FAILED) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  /**
   * The status is kept in both places: the field feeds the broadcasts from this instance, and the
   * preference feeds the static getters.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    // commit writes synchronously, so getStatus right after this call sees the new value.
    SharedPreferences preferences = getSharedPreferences("com.example.music.Audio588441.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The stored string is only ever written by setStatus as an enum name, so valueOf maps it back;
   * UNKNOWN is returned before any status has been stored.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.example.music.Audio588441.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return defaultStatus;
  }
  
  /**
   * These helpers read the persisted status, so they work from any context without a reference to
   * a running service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }
  
  /**
   * A null playlist or a null or empty name skips the write and goes straight to ERROR_SAVING.
   * Setting SAVING first also stops onDestroy from cancelling the write.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistFile(playlist);
      if (playlistFile == null) {
        return;
      }
      try
      {
        Playlist.PlaylistFile file = playlistFile;
        file.state = Playlist.PlaylistFile.PlaylistFileState.WRITING;
        DataOutputStream stream = null;
        try
        {
          // MODE_PRIVATE replaces any existing app-private file of this name.
          stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
          file.write(stream);
          file.state = Playlist.PlaylistFile.PlaylistFileState.FINISHED;
        }
        catch (IOException e)
        {
          file.state = Playlist.PlaylistFile.PlaylistFileState.FAILED;
          // The exception is rethrown after the state is marked FAILED, so the outer catch reports
          // ERROR_SAVING instead of SAVED.
          throw e;
        }
        finally
        {
          if (stream != null)
          {
            try
            {
              // Closing happens in an inner finally, so the stream is closed even if flush throws.
              stream.flush();
            }
            finally
            {
              stream.close();
            }
          }
        }
        setStatus(PlaylistStatus.SAVED);
        Intent result = new Intent();
        result.setAction("com.example.music.Audio588441.PlaylistManager.broadcast.PLAYLIST_SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.music.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(result);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * The status extra uses the field as it is at the time of the call, so callers set the error
   * status before broadcasting.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.example.music.Audio588441.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.example.music.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      errorIntent.putExtra("com.example.music.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.example.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * This is the shared prefix of the action strings used for intents and broadcasts in this class.
   */
  public static String getActionPrefix()
  {
    return "com.example.music.Audio588441.PlaylistManager.";
  }
}
