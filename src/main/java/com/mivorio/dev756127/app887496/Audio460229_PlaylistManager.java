package com.mivorio.dev756127.app887496;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460229_PlaylistManager extends IntentService {
	
	/**
	 * Get the action prefix for this service. Each action of this service is this prefix
	 * followed by one of the following: <p/>
	 * <ul>
	 * <li>action.LOAD</li>
	 * <li>action.EXPAND</li>
	 * <li>action.SAVE</li>
	 * <li>action.CANCEL</li>
	 * </ul>
	 * <p/>
	 * To specify the file as input to the task, set it as the value of the
	 * EXTRA_FILENAME extra in the Intent.
	 * <p/>
	 * @see #EXTRA_FILENAME
	 */
	public static String getActionPrefix() { return "com.mivorio.dev756127.app887496.Audio460229.PlaylistManager."; }
	
	/** Name of the shared preferences holding the current status */
	private static final String PREFS_NAME = "com.mivorio.dev756127.app887496.Audio460229.PlaylistManager";
	
	/** Action to start loading a file */
	private static final String ACTION_LOAD = "com.mivorio.dev756127.app887496.Audio460229.PlaylistManager.action.LOAD";
	/** Action to start expanding the current Playlist */
	private static final String ACTION_EXPAND = "com.mivorio.dev756127.app887496.Audio460229.PlaylistManager.action.EXPAND";
	/** Action to start saving a file */
	private static final String ACTION_SAVE = "com.mivorio.dev756127.app887496.Audio460229.PlaylistManager.action.SAVE";
	/** Action to cancel the current task */
	private static final String ACTION_CANCEL = "com.mivorio.dev756127.app887496.Audio460229.PlaylistManager.action.CANCEL";
	
	/** Broadcast sent after a playlist was loaded */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev756127.app887496.Audio460229.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast sent when no playlist could be loaded */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev756127.app887496.Audio460229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast sent after the current playlist was expanded */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev756127.app887496.Audio460229.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Broadcast sent after a playlist was saved */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev756127.app887496.Audio460229.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Broadcast sent when a task failed or was cancelled */
	private static final String BROADCAST_ERROR = "com.mivorio.dev756127.app887496.Audio460229.PlaylistManager.broadcast.ERROR";
	
	/** Intent extra containing the filename of the current task */
	private static final String EXTRA_FILENAME = "com.mivorio.dev756127.app887496.PlaylistManager.extra.FILENAME";
	/** Intent extra specifying whether to save the playlist after expanding */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev756127.app887496.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Intent extra specifying the maximum age of the playlist to load */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev756127.app887496.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Intent extra containing the current status */
	private static final String EXTRA_STATUS = "com.mivorio.dev756127.app887496.PlaylistManager.extra.STATUS";
	/** Intent extra containing the ID of the playlist */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev756127.app887496.PlaylistManager.extra.PLAYLIST_ID";
	/** Intent extra containing the resource ID of an array of filenames to expand */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev756127.app887496.PlaylistManager.extra.FILES_RES_ID";
	/** Intent extra containing the resource ID of an array of titles to expand */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev756127.app887496.PlaylistManager.extra.TITLES_RES_ID";
	/** Intent extra containing the resource ID of an array of descriptions to expand */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev756127.app887496.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Intent extra containing the resource ID of an array of track types to expand */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev756127.app887496.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	
	/**
	 * Written by the worker thread and read by onStartCommand and onDestroy on the main thread;
	 * volatile keeps the main thread from seeing a stale reference.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent, so
	 * it must stay volatile. It is never reset, so once cancelled, every later intent handled by
	 * this instance takes the cancelled path.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared across all instances and across the static accessors. It is written by the worker
	 * thread without locking, so readers may briefly see the previous playlist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio460229_PlaylistManager()
	{
		super("Audio460229_PlaylistManager");
	}

	
	/**
	 * Create an intent for loading a playlist
	 * @param context the context where this intent will be used
	 * @param filename the name of the playlist file
	 * @return the intent
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// The filename is required. The max age of 0 means a load from this intent is never
		// rejected as stale.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460229_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Load the current playlist
	 * @param filename the name of the playlist file
	 * @param maxAge the maximum number of milliseconds which can have elapsed before considering
	 * the playlist out-of-date. If <=0, this criterion is ignored.
	 * @return the new Playlist, or null if the file was stale, not found, or an error occurred
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		
		try
		{
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			// A cancel from onStartCommand may land during open. Returning null here skips the
			// status write, so onHandleIntent reports CANCELLED_LOADING, not an error.
			if (loader.isCancelled() || loader.hasFailed()) return null;
			
			// Check to see whether the playlist is newer than <maxAge> milliseconds
			long dt = now - loader.timestamp;
			// Negative time intervals are treated as stale as well.
			if ((maxAge > 0) && ((dt < 0) || (dt > maxAge)))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * The status is persisted so that other components and later processes can query it without
	 * binding to the service. With no stored value, the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}
	
	/**
	 * Set the current playlist, which is shared through a static field.
	 *
	 * @param playlist the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Save loaded playlist to disk. There are two ways to save a playlist:
	 * <ol>
	 * <li> Call this service with the ACTION_SAVE action. The current playlist
	 * is accessed from a static field. </li>
	 * <li> Save the playlist directly by calling an instance of the PlaylistLoader,
	 * as follows: <br/>
	 * 		PlaylistLoader loader = new PlaylistLoader(playlist);
	 * 		loader.save(context, filename);
	 *</li>
	 *</ol>
	 * @param playlist the playlist to save
	 * @param filename the name of the file to write
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename, or no current playlist, is reported as ERROR_SAVING with no
		// attempt to write.
		if ((playlist != null)
				&& (filename != null) && !("".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field and the preferences are kept in step. commit() writes synchronously, so readStatus
	 * sees the new value as soon as this returns. This runs on the worker thread, which keeps the
	 * disk write off the main thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistID)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling this, so receivers get the reason for the failure.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/** Get the most-recent Playlist for this application, or null if unable to find a Playlist */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is not cancelled on destroy, so an interrupted save cannot leave
		// the file half-written because of this path.
		if ((status != PlaylistStatus.SAVING) && (loader != null))
		{
			if (loader.isRunning() || loader.isPending())
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 1000 * 3600 * 24 = 86,400,000 ms (one day) applies only when the
			// extra is absent. createLoadIntent always puts 0L, which turns the age check off.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 3600 * 24);
			
			if ((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// The cancel check comes before the null check. Otherwise a load cut short by a cancel
			// would be reported as PLAYLIST_NOT_LOADED instead of an error with CANCELLED_LOADING.
			if (cancelled
					|| ((loader != null) && loader.isCancelled())
					|| ((expander != null) && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist == null) // Error or stale playlist
			{
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
				// ERROR_LOADING, as set in loadPlaylist.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			if (playlist != null)
			{
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist currentPlaylist = Audio460229_PlaylistManager.currentPlaylist;
			Playlist playlist = null;
			if (currentPlaylist != null)
			{
				String playlistID = currentPlaylist.id;
				// A missing extra gives 0, and getStringArray(0) throws
				// Resources.NotFoundException. All four IDs must be supplied.
				int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test. In that case savePlaylist rejects it and
				// reports ERROR_SAVING.
				boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if (currentPlaylist != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (expander != null)
						{
							String[] files = res.getStringArray(filesID);
							String[] titles = res.getStringArray(titlesID);
							String[] descriptions = res.getStringArray(descriptionsID);
							String[] trackTypes = res.getStringArray(typesID);
							expander.artist = currentPlaylist.artist;
							expander.genre = currentPlaylist.genre;
							expander.album = currentPlaylist.album;
							expander.artwork = currentPlaylist.artwork;
							expander.resourcePrefix = currentPlaylist.folder;
							playlist = expander.addTracks(
									files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio460229_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// The save runs only after the EXPANDED broadcast has gone out. Its outcome is
					// reported separately as SAVED or ERROR_SAVING.
					if (save)
					{
						savePlaylist(playlist, filename);
					}
					return;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// The status is set here and set to SAVING again inside savePlaylist. The early write
			// makes isSavingOrExpanding true before the argument checks run.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// The cancelled field was already set in onStartCommand(), so
			// nothing needs to be done here.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here, not in onHandleIntent, because IntentService runs intents one at
		// a time on a worker thread; a queued CANCEL would only run after the current task
		// finished. Setting the flag and the loader and expander states from the main thread lets
		// the running task see the cancel while it is still working.
		if ((intent != null)
				&& ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
