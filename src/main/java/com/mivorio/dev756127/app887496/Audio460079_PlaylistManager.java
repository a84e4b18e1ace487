/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, driven by LOAD, EXPAND
 * and SAVE intents. A CANCEL intent is caught earlier, in onStartCommand on the main thread. Every
 * status change goes into a field and is also committed to SharedPreferences under "STATUS", so
 * the static query methods can read it from other components. Results go out as local broadcasts
 * carrying the filename, playlist id or status. The static current playlist is replaced by a
 * successful load or expand and is written by SAVE. EXPAND works on whatever it holds, so a load
 * or setCurrentPlaylist must come first.
 */
package com.mivorio.dev756127.app887496;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460079_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives each service instance and is shared with callers of getCurrentPlaylist
   * and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
   * Nothing in this class resets it, so once set it makes later LOAD and EXPAND intents in the
   * same instance report cancellation.
   */
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Mirrors the last status passed to setStatus; broadcasts report it as their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio460079_PlaylistManager()
  {
    super("Audio460079_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
   * gets the one-day default in onHandleIntent instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent loadIntent = new Intent("com.mivorio.dev756127.app887496.Audio460079.PlaylistManager.action.LOAD", null, context, Audio460079_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.FILENAME", filename);
    loadIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }
  
  /**
   * Returns null when the saved playlist is stale, missing, unreadable or cancelled; a non-null
   * result has already been passed to AudioService.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus failedStatus;
      try
      {
        // The time is taken before open, so the time spent opening is not counted in the age.
        // Example: with maxAgeMillis 86400000, an age of 90000000 gives STALE.
        long now = System.currentTimeMillis();
        this.loader.open(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age = now - this.loader.timestamp;
          // A positive maximum age rejects saved playlists that are too old or dated in the future.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        // A cancelled loader changes no status here. The status stays LOADING until onHandleIntent
        // sets CANCELLED_LOADING.
        if (this.loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        failedStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failedStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Both failure kinds record their status and still return null. A cancelled loader also
      // returns null without setting any status.
      setStatus(failedStatus);
    }
    return playlist;
  }
  
  /**
   * Reads the persisted status, so any component can query it without binding to the service. A
   * stored name that matches no constant makes valueOf throw.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev756127.app887496.Audio460079.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return PlaylistStatus.UNKNOWN;
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.dev756127.app887496.Audio460079.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
   * error broadcast. Only a successful save sends PLAYLIST_SAVED with the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.mivorio.dev756127.app887496.Audio460079.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(savedIntent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * commit writes synchronously, so the status is stored before any broadcast that follows, and a
   * receiver calling getStatus sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev756127.app887496.Audio460079.PlaylistManager", Context.MODE_PRIVATE);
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
   * Sends the current status field, so callers must call setStatus first to report the right
   * failure.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.mivorio.dev756127.app887496.Audio460079.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      errorIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(errorIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading here, and also as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast depends on this manager. onCreate runs before any onHandleIntent, so it is
    // set in time.
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish; a pending or running load or expansion is cancelled
    // when the service is destroyed.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev756127.app887496.Audio460079.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.FILENAME");
        // Without this extra a playlist older than 86,400,000 ms, 24 hours, is rejected;
        // createLoadIntent passes 0 instead.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Any cancel signal, from the service flag, the loader or the expander, wins over the
          // result. Otherwise a null playlist sends PLAYLIST_NOT_LOADED with the status
          // loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.mivorio.dev756127.app887496.Audio460079.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced before the broadcast, so receivers that call
                // getCurrentPlaylist get the new one.
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
              return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.mivorio.dev756127.app887496.Audio460079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Reached when the filename extra is missing or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.mivorio.dev756127.app887496.Audio460079.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          boolean saveAfterExpanding = false;
          // The four resource ids default to 0, and getStringArray throws
          // Resources.NotFoundException for 0, so the sender must supply all four.
          int filesResId = intent.getIntExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.FILENAME");
          // A null filename passes this check; savePlaylist then rejects it with ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expandedPlaylist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander copies the current playlist's metadata, with its folder as the
              // resource prefix, and builds a new playlist from the four arrays.
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander currentExpander = this.expander;
                currentExpander.description = playlist.description;
                currentExpander.artwork = playlist.artwork;
                currentExpander.artist = playlist.artist;
                currentExpander.album = playlist.album;
                currentExpander.resourcePrefix = playlist.folder;
                expandedPlaylist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Checked after build, so a cancel that arrives during addTracks is reported as
          // CANCELLED_EXPANDING even when a playlist was produced.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev756127.app887496.Audio460079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
            {
              // Saving runs on the same worker thread, so the status moves EXPANDED, then SAVING,
              // then SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, filename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // No playlist has been loaded or set, so there is nothing to expand.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev756127.app887496.Audio460079.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves whatever the shared playlist currently holds; savePlaylist reports an error if it
        // is null.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.FILENAME"));
        return;
      }
      "com.mivorio.dev756127.app887496.Audio460079.PlaylistManager.action.CANCEL".equals(action);
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
    // at once instead of waiting behind queued work. The intent still reaches onHandleIntent,
    // where it does nothing.
    if ((intent != null) && ("com.mivorio.dev756127.app887496.Audio460079.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
