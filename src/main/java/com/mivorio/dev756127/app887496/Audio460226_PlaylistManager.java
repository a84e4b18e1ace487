/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread, chosen by the intent action in onHandleIntent. Each step records a PlaylistStatus both
 * in a field and in private shared preferences, so static helpers such as readStatus, isLoading
 * and isSaving can query progress from other components without a service instance. Outcomes are
 * announced as local broadcasts: loaded, not loaded, expanded, saved, or an error carrying the
 * status name. A loaded or expanded playlist becomes the static current playlist, which later
 * expand and save requests read, so one must be set by a load, an expansion or setCurrentPlaylist
 * first. Cancel is handled in onStartCommand, which sets a flag and cancels the live loader and
 * expander while the worker thread is still busy.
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

public class Audio460226_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.mivorio.dev756127.app887496.Audio460226.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public static final String ACTION_LOAD = "com.mivorio.dev756127.app887496.Audio460226.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev756127.app887496.Audio460226.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev756127.app887496.Audio460226.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev756127.app887496.Audio460226.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev756127.app887496.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev756127.app887496.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev756127.app887496.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev756127.app887496.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev756127.app887496.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev756127.app887496.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev756127.app887496.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev756127.app887496.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev756127.app887496.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev756127.app887496.Audio460226.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev756127.app887496.Audio460226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev756127.app887496.Audio460226.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev756127.app887496.Audio460226.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev756127.app887496.Audio460226.PlaylistManager.broadcast.ERROR";

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy and
     * onStartCommand read it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recent loader, whether it was built for loading or for saving, so cancel and
     * onDestroy can reach it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set only by a cancel request and not reset here, so every later load or expand handled by
     * this instance is reported as cancelled.
     */
    private volatile boolean cancelRequested;

    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Static so it outlives a single service instance and can be read and replaced through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
	
    public Audio460226_PlaylistManager() {
        super("Audio460226_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static Intent createLoadIntent(final Context context, final String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio460226_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// no age limit
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
    
    /**
     * Loads the playlist from the given file.
     * 
     * @param filename			the name of the file that contains
     * 							the playlist
     * @param maxAgeMillisecs	the maximum age in milliseconds of
     * 							the file that is considered fresh.
     * 							If this parameter is <ul>
     * 							<li>zero or negative, the playlist is loaded
     * 							from a file of any age</li>
     * 							<li>positive, the playlist is loaded from
     * 							a file no more than maxAgeMillisecs old</li></ul> 
     */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before opening the file, so the age is measured from the start of the
				// request rather than after the open finishes.
				long loadStart = System.currentTimeMillis();
				
                loader.open(this, filename);
                
                if (!(loader.isCancelled() || loader.hasFailed())) {
    				// Example: with maxAgeMillisecs of 86,400,000 and a file stamped 90,000,000 ms
    				// before loadStart, loadAge exceeds the limit and the status becomes STALE; a
    				// timestamp later than loadStart gives a negative age, which is also rejected
    				// whenever the limit is positive.
    				long loadAge = loadStart - loader.timestamp;

    				if (maxAgeMillisecs <= 0
    						|| (loadAge >= 0 && loadAge <= maxAgeMillisecs)) {
    					// The file is read only after the open succeeded and its age was accepted.
    					playlist = loader.read(this);
    					setStatus(PlaylistStatus.FRESH);
    					
    					// AudioService is notified here, before onHandleIntent stores the playlist
    					// and sends the loaded broadcast.
    					AudioService.onPlaylistLoaded(playlist);
    				} else {
    					// the file is too old to use
    					setStatus(PlaylistStatus.STALE);
    					playlist = null;
    				}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one, since FileNotFoundException is
				// a subclass and would otherwise be unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored text comes only from setStatus
	 * via name(), so valueOf receives a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ( prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }

    public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio460226_PlaylistManager.currentPlaylist = playlist;
	}
    
	/**
	 * Every path sets a final status: SAVED with a saved broadcast, or ERROR_SAVING with an error
	 * broadcast when the input is rejected or writing throws.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// playlist must not be null 
		// and filename must not be null or empty
    	if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees this saving loader but leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
	
		            Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    		localBroadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
    	} else {
    		// nothing to save
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
		
	}

	private void setStatus(final PlaylistStatus status) {
		// The field is set first because broadcastError reads it; callers therefore call setStatus
		// before broadcastError.
		this.status = status;
		final SharedPreferences prefs = this
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so the new status is stored before the next step
				// and before any broadcast reaches another component.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcastIntent);
		
	}

	static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
    	return (readStatus(contextWrapper)== PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoading(final ContextWrapper contextWrapper) {
    	final PlaylistStatus current = readStatus(contextWrapper);
    	// Also true during EXPANDING, so callers treat an expansion as a load in progress.
    	return (current==PlaylistStatus.LOADING 
    			|| current== PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
    	final PlaylistStatus current = readStatus(contextWrapper);
    	// Also true during EXPANDING, since an expansion may finish with a save on the same
    	// thread.
    	return (current==PlaylistStatus.SAVING 
    			|| current== PlaylistStatus.EXPANDING);
    }
    
	@Override
    public void onDestroy() {
    	// A running save is never cancelled on destroy; only a pending or running load or expansion
    	// is marked cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null 
    			&& (loader.isRunning() || loader.isPending())) {
    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	// Unlike the loader, the expander is cancelled whatever the current status is.
    	if (expander != null 
    			&& (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Set before the filename is checked, so an empty or missing filename still moves
            	// from LOADING to ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // without an explicit limit, the current file 
                // is considered stale if it is more than a day old
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);
                if (filename != null && !"".equals(filename)) {
                	final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        			// Cancellation is tested before the result, so a playlist that finished
        			// loading after a cancel is still reported as cancelled and is not made
        			// current.
        			if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
        			} else if (playlist != null) {
        				if (playlist != null ) {
        					Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // Stored before the broadcast is sent, so receivers calling
				            // getCurrentPlaylist see the new playlist.
				            Audio460226_PlaylistManager.currentPlaylist = playlist;
				            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    		localBroadcastManager.sendBroadcast(broadcastIntent);
        				}
        			} else {
    		        	// Covers STALE, NOT_FOUND and ERROR_LOADING, and a cancelled loader that
    		        	// was not caught above; the status extra tells receivers which one.
    		        	Intent broadcastIntent = new Intent();
    		            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    		            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    		        	localBroadcastManager.sendBroadcast(broadcastIntent);
        			}
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
        		String expandPlaylistId = null;
        		
            	Playlist source = Audio460226_PlaylistManager.currentPlaylist;
            	Playlist expanded = null;
            	if (source != null) {
            		expandPlaylistId = source.id;
                	// Callers must supply all four array resource ids; an absent extra becomes 0,
                	// which is not a valid resource id for getStringArray.
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A null filename passes this test because "".equals(null) is false;
                	// savePlaylist then rejects it and reports ERROR_SAVING.
                	final boolean saveAfterExpanding = (!"".equals(filename)
                			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                	
        			if (cancelRequested) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, source.id);
        				return;
        			} else if (source != null) {
        				Resources resources = getResources();
        				if (resources != null) {
        					// Kept in a field so a cancel in onStartCommand or onDestroy can stop
        					// it while build runs.
        					expander = new Playlist.PlaylistExpander(source.id, source.title);
        					if (expander != null) {
        	            		final String[] files = resources.getStringArray(filesResId);
        		    			final String[] titles = resources.getStringArray(titlesResId);
        		    			final String[] descriptions = resources.getStringArray(descriptionsResId);
        		    			final String[] trackTypes = resources.getStringArray(trackTypesResId);
        		    			
        		    			// The expanded playlist keeps the source's metadata; only the
        		    			// track list comes from the resource arrays.
        		    			expander.description = source.description;
        		    			expander.artist = source.artist;
        		    			expander.genre = source.genre;
        		    			expander.artwork = source.artwork;
        		    			expander.resourcePrefix = source.folder;
        		    			
                				// build the expanded playlist from the resource arrays
                        		expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
        					}
        				}
        			}

        			// A cancellation wins over a built result, matching the load path.
        			if (expander != null && expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, expandPlaylistId);
                	} else if (expanded != null) {
        				setStatus(PlaylistStatus.EXPANDED);
        				
        				AudioService.onPlaylistExpanded(expanded);
        		            
        				if (expanded != null) {
        					Intent broadcastIntent = new Intent();
        					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					// Replaces the current playlist, so a later save request writes the
        					// expanded version.
        					Audio460226_PlaylistManager.currentPlaylist = expanded;
        		        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
        		        	localBroadcastManager.sendBroadcast(broadcastIntent);
        				}
        		        // Runs on the same worker thread after the expanded broadcast, moving the
        		        // status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
        		        if (saveAfterExpanding) savePlaylist(expanded, filename);
                	} else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, expandPlaylistId);
                	}
            	} else {
                   	// With no current playlist there is no id to report, so the error carries
                   	// neither filename nor playlist id.
                   	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}
            	
            } else if (ACTION_SAVE.equals(action)) {    	
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist is current at this moment, which may be the loaded or
            	// the expanded one.
            	final Playlist playlist = Audio460226_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// The intent can be null when the system restarts the service, so the action is read
    	// defensively.
    	final String action = intent == null ? null : intent.getAction();
    	// cancel any load or expansion in progress
    	if (ACTION_CANCEL.equals(action)) {
        	// Runs on the main thread as soon as the cancel intent arrives, instead of waiting
        	// behind a load or expansion queued on the worker thread.
        	cancelRequested = true;
        	if (loader != null) {
        		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}
        	
        	stopSelf();
        }
        // The intent still goes to the superclass, which queues it for onHandleIntent, where a
        // cancel action does nothing further.
        return super.onStartCommand(intent, flags, startId);
    }

}
