/*
 * Runs playlist jobs (load, expand, save, cancel) as an IntentService, so load, expand and save
 * run one at a time on a worker thread, in the order their intents arrive. Each job moves a
 * PlaylistStatus through setStatus, which also writes it to SharedPreferences so that other
 * components can poll it with readStatus, isLoading, isSaving or isExpanding. Results are sent as
 * local broadcasts whose actions are built from getActionPrefix(). A loaded or expanded playlist
 * is kept in a static field that expand and save read later. A cancel intent is handled in
 * onStartCommand on the main thread and sets flags that the worker checks after each step.
 */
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

public class Audio460219_PlaylistManager extends IntentService {

	// Action and broadcast names are appended to getActionPrefix().
	private static final String ACTION_CANCEL = "action.CANCEL";
	private static final String ACTION_EXPAND = "action.EXPAND";
	private static final String ACTION_LOAD   = "action.LOAD";
	private static final String ACTION_SAVE   = "action.SAVE";
	private static final String PLAYLIST_SAVED_INTENT = "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_LOADED_INTENT = "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED_INTENT = "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED_INTENT = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR_INTENT = "broadcast.ERROR";
	/**
	 * Extra keys shared by the request intents and the result broadcasts; receivers must read
	 * extras with these same names.
	 */
	private static final String FILENAME = "com.mivorio.dev756127.app887496.PlaylistManager.extra.FILENAME";
	private static final String STATUS = "com.mivorio.dev756127.app887496.PlaylistManager.extra.STATUS";
	private static final String MAX_AGE_MILLISECS = "com.mivorio.dev756127.app887496.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev756127.app887496.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_ID = "com.mivorio.dev756127.app887496.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID = "com.mivorio.dev756127.app887496.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.mivorio.dev756127.app887496.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev756127.app887496.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev756127.app887496.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * 86,400,000 ms, the maximum age used for a load intent that has no MAX_AGE_MILLISECS extra.
	 */
	private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;
	/**
	 * Used both as the preferences file name and as the base of every action string.
	 */
	private static final String PLAYLIST_PREF_NAME = "com.mivorio.dev756127.app887496.Audio460219.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Held here so broadcastError and the not-loaded broadcast can put the latest status in their
	 * STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives any one service instance and is visible through getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Assigned in onCreate, which Android runs before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio460219_PlaylistManager() {
		super("Audio460219_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read however
	 * old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Audio460219_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on stale, missing, failed or cancelled loads and records the cause in status.
	 * Example: maxAge 86,400,000 with a timestamp 25 hours old gives an age of 90,000,000, which
	 * is more than maxAge, so the status is STALE. A timestamp in the future gives a negative age,
	 * which is also STALE when maxAge is above 0. The loader is kept in a field so onStartCommand
	 * and onDestroy can cancel it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so time spent opening the file does not add to
				// the age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// If the loader was cancelled, no status is set here; onHandleIntent sees
				// loader.isCancelled() and reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMilliseconds = now - loader.timestamp;
					if (maxAge <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAge)) {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				result = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Gives UNKNOWN when no status has been written yet; any ContextWrapper reaches the same
	 * private preferences file.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PLAYLIST_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * The trailing dot makes, for example, prefix + ACTION_LOAD end in ".action.LOAD".
	 */
	public static String getActionPrefix() {
		return PLAYLIST_PREF_NAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio460219_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty filename, or a null playlist, ends as ERROR_SAVING plus an error broadcast;
	 * success ends as SAVED plus a PLAYLIST_SAVED broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);				
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + PLAYLIST_SAVED_INTENT);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_KEY, status.name());
				editor.commit(); 
			}
		}
	}
	
	/**
	 * The STATUS extra tells receivers which failure or cancellation happened; filename and id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + ERROR_INTENT);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so destroying the service does not
		// stop a save that is underway.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		// Dispatches on the full action string; an action with no match falls through and does
		// nothing.
		final String action = intent.getAction();
		if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
			// LOADING is written before validation, so an empty filename moves the status from
			// LOADING to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(FILENAME);
			final long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS, Audio460219_PlaylistManager.ONE_DAY_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
			// Checked after the load, so a cancel that arrives mid-read discards even a good
			// result and leaves currentPlaylist as it was.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (null != playlist) {
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(getActionPrefix() + PLAYLIST_LOADED_INTENT);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so that receivers calling getCurrentPlaylist see
					// the new playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(FILENAME, filename);
					loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
				return;
			} else {
				// The STATUS extra carries the reason recorded by loadPlaylist, such as STALE or
				// NOT_FOUND.
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(getActionPrefix() + PLAYLIST_NOT_LOADED_INTENT);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(STATUS, status.name());
				notLoadedIntent.putExtra(FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
				return;
			}
		} else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
            // Expanding works on the playlist already held in currentPlaylist; with none, the job
            // ends as ERROR_EXPANDING with no id.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            String oldId = null;
            Playlist result = null;
            if (playlist != null) {
                oldId = playlist.id;
                int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                String destinationFileName = intent.getStringExtra(FILENAME);
                // Saving needs the flag set and a filename that is not the empty string; a null
                // filename passes this check and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(destinationFileName) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    result = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    result = null;
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                        	// The expander keeps the current playlist's id, title and metadata,
                        	// and uses its folder as the resource prefix for the added tracks.
                        	expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        	if (expander != null) {
                        		String[] files = resources.getStringArray(filesResId);
	                            String[] titles = resources.getStringArray(titlesResId);
	                            String[] descriptions = resources.getStringArray(descriptionsResId);
	                            String[] trackTypes = resources.getStringArray(trackTypesResId);
	                            expander.artist = playlist.artist;
	                            expander.genre = playlist.genre;
	                            expander.album = playlist.album;
	                            expander.artwork = playlist.artwork;
	                            expander.resourcePrefix = playlist.folder;
	                            result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        	}
                        }
                    }
                }
                // Catches a cancel that came from onStartCommand while addTracks or build was
                // running.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldId);
                    return;
                }
                if (null != result) {
                	setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(result);
                    if (result != null) {
                        Intent expandedIntent = new Intent();
                                expandedIntent.setAction(getActionPrefix() + PLAYLIST_EXPANDED_INTENT);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = result;
                                expandedIntent.putExtra(PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                    	savePlaylist(result, destinationFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldId);
                }
                return;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        } else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
			// Saves whatever playlist is current; a null playlist or filename ends as
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
			return;
		} else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
			// The cancel work was already done in onStartCommand when this intent was queued.
			return;
		}
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
