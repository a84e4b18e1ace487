/*
 * Runs playlist loading, expanding and saving on a background worker thread. Each job is chosen by
 * an intent action built from ACTION_PREFIX, and each step stores its status in shared preferences
 * so that the static is* helpers can read it from any context. Results go out as local broadcasts.
 * A loaded or expanded playlist is kept in a static field that the expand and save actions read,
 * so a load or setCurrentPlaylist must come before them. Cancel intents are caught in
 * onStartCommand on the main thread, which sets flags that the worker checks.
 */
package com.mivorio.dev756127.app887496;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev756127.app887496.Playlist.PlaylistExpander;
import com.mivorio.dev756127.app887496.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460221_PlaylistManager extends IntentService {
	private final static String ACTION_PREFIX = "com.mivorio.dev756127.app887496.Audio460221.PlaylistManager.";
	private final static String PREF_NAME = "com.mivorio.dev756127.app887496.Audio460221.PlaylistManager";
	private final static String PREF_STATUS = "STATUS";

	public final static String EXTRA_FILENAME = "com.mivorio.dev756127.app887496.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev756127.app887496.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev756127.app887496.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev756127.app887496.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev756127.app887496.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev756127.app887496.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev756127.app887496.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev756127.app887496.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS = "com.mivorio.dev756127.app887496.PlaylistManager.extra.STATUS";

	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it, so the error status must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it lasts for the process and not just one service instance. The playlist
	 * therefore carries over between separate LOAD, EXPAND and SAVE intents.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand on the main thread changes its state while the worker thread
	 * may be using it.
	 */
	private volatile PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted preference, not the instance field, so it works while the service is
	 * stopped. A status such as LOADING stays stored until a later step overwrites it.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the file is read whatever its
	 * timestamp is. Without this extra, onHandleIntent would use its one-day default.
	 */
	static Intent createLoadIntent(Context context, String fname) {
		Intent intent = new Intent(Audio460221_PlaylistManager.ACTION_PREFIX + "action.LOAD", null, context, Audio460221_PlaylistManager.class);
		intent.putExtra(Audio460221_PlaylistManager.EXTRA_FILENAME, fname);
		intent.putExtra(Audio460221_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/** Creates an IntentService. The name is used for the worker thread. */
	public Audio460221_PlaylistManager() {
		super("Audio460221_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio460221_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private volatile PlaylistExpander expander;

	/**
	 * Returns null on cancel, failure, missing file or stale file, and sets the matching status in
	 * each case except cancel. On cancel the status stays LOADING and the caller sets
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String fname, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		// The loader is stored in the field before open, so a cancel arriving through
		// onStartCommand during open can mark it CANCELLED. That mark is checked straight after.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				if (loader != null) {
					loader.open(this, fname);
				}
				if (loader == null) {
					loadedPlaylist = null;
				} else if (loader.isCancelled()) {
					loadedPlaylist = null;
				} else if (loader.hasFailed()) {
					loadedPlaylist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
					// fileAge exceeds the limit and the result is STALE. A timestamp in the future
					// gives a negative age, which is also stale unless maxAgeMillis is 0 or less.
					long fileAge = now - loader.timestamp;
					if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
						loadedPlaylist = loader.read(this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it in
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(loadedPlaylist);

					} else {
						loadedPlaylist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				loadedPlaylist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				loadedPlaylist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename reports ERROR_SAVING and sends an error
	 * broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. onDestroy skips cancelling the loader while the status is
			// SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent result = new Intent();
				result.setAction(Audio460221_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(result);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Updates both the field and the preference. commit writes synchronously on the calling worker
	 * thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the current status field, which is why every caller sets an error
	 * status first.
	 */
	private void broadcastError(String filename, String id) {
		Intent result = new Intent();
		result.setAction(Audio460221_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(result);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Set only by a CANCEL in onStartCommand and never reset. Later LOAD and EXPAND intents
	 * handled by this same instance are therefore reported as cancelled.
	 */
	private volatile boolean cancelled;

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist loadedPlaylist = null;
				final String fname = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the age limit defaults to one day in milliseconds.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);
				if (fname == null || "".equals(fname)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fname, null);
				} else {
					loadedPlaylist = loadPlaylist(fname, maxAgeMillis);
					// Cancellation takes priority over the result, so a playlist that was read is
					// discarded and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fname, null);
					} else {
						// The broadcast carries the status left by loadPlaylist, such as
						// NOT_FOUND, STALE or ERROR_LOADING.
						if (loadedPlaylist == null) {
							Intent result = new Intent();
							result.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							result.putExtra(EXTRA_STATUS, status.name());
							result.putExtra(EXTRA_FILENAME, fname);
							broadcastManager.sendBroadcast(result);
						} else {
							Intent result = new Intent();
							result.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so that receivers can fetch it through
							// getCurrentPlaylist.
							currentPlaylist = loadedPlaylist;
							result.putExtra(EXTRA_FILENAME, fname);
							result.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(result);
						}
					}
				}

			} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				// EXPAND adds tracks from four string-array resources, named by ids in the extras,
				// to the current playlist. A missing id defaults to 0, and
				// Resources.getStringArray throws Resources.NotFoundException for that.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String id = null;
				Playlist expandedPlaylist = null;
				String fname = "";
				boolean saveAfterExpanding = false;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				} else {
					id = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fname = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the caller asked for it and the filename is not empty. A
					// null filename passes, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(fname)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.description = playlist.description;
								expander.album = playlist.album;
								expander.artist = playlist.artist;
								expander.artwork = playlist.artwork;
								// The playlist folder becomes the resource prefix the expander
								// uses for track files.
								expander.resourcePrefix = playlist.folder;

								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander may have been cancelled from the main thread while addTracks
					// ran. In that case the built playlist is ignored.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent result = new Intent();
							result.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before receivers are
							// told.
							currentPlaylist = expandedPlaylist;
							result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(result);
						}
						// Saving comes after the expanded broadcast, so the status moves from
						// EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fname);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
				}
			} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can reach the job the
	 * worker is running. super still queues the CANCEL intent, which onHandleIntent ignores.
	 * stopSelf with no id asks the service to stop, which leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev756127.app887496.Audio460221.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
