/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through app-local broadcasts. onHandleIntent picks the operation from
 * the intent action. Loading goes through loadPlaylist, which opens a saved file with a
 * PlaylistLoader, checks its age and reads it. Expanding builds a new playlist from string-array
 * resources with a PlaylistExpander, and saving writes a playlist through savePlaylist. All three
 * share the static currentPlaylist, so expand and save only have something to work on after a
 * load, an expand or setCurrentPlaylist has filled it. Each status change is kept in a volatile
 * field and also committed to SharedPreferences, which is what the static isLoading, isSaving and
 * isExpanding queries read. Cancel requests are handled in onStartCommand on the main thread,
 * where they flag and cancel the loader or expander the worker is using at that moment.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio460223_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any one service instance. A successful load or expand sets it, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read in onDestroy and broadcastError, hence volatile.
     * readStatus sees the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by a cancel intent on the main thread and read by the worker after a load
     * or before an expand. A new service instance starts with false.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the most recent load or save so that onStartCommand and onDestroy can
     * cancel it while the worker is still using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Preferences file in which setStatus stores the status name under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.mivorio.dev756127.app887496.Audio460223.PlaylistManager";

    private static final String ACTION_LOAD = "com.mivorio.dev756127.app887496.Audio460223.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev756127.app887496.Audio460223.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev756127.app887496.Audio460223.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev756127.app887496.Audio460223.PlaylistManager.action.CANCEL";

    private static final String BC_PLAYLIST_LOADED = "com.mivorio.dev756127.app887496.Audio460223.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BC_PLAYLIST_NOT_LOADED = "com.mivorio.dev756127.app887496.Audio460223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BC_PLAYLIST_EXPANDED = "com.mivorio.dev756127.app887496.Audio460223.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BC_PLAYLIST_SAVED = "com.mivorio.dev756127.app887496.Audio460223.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BC_ERROR = "com.mivorio.dev756127.app887496.Audio460223.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev756127.app887496.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev756127.app887496.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev756127.app887496.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev756127.app887496.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev756127.app887496.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev756127.app887496.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev756127.app887496.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev756127.app887496.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev756127.app887496.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The name given to super names the worker thread that runs onHandleIntent.
     */
    public Audio460223_PlaylistManager()
    {
        super("Audio460223_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist inCurrentPlaylist)
    {
        currentPlaylist = inCurrentPlaylist;
    }

    /**
     * Sets the maximum age to 0, which loadPlaylist treats as "no age limit" because its stale
     * test requires a positive maximum. An intent without this extra gets the one-day default in
     * onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String inFilename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460223_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, inFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns the status last committed by setStatus, or UNKNOWN when none has been stored.
     * valueOf throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving here, and it also counts as loading in isLoading below.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Updates the field and then commits the name synchronously. Once this returns, readStatus in
     * another component sees the new value.
     */
    private void setStatus(PlaylistStatus inStatus)
    {
        status = inStatus;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor)
            {
                editor.putString("STATUS", inStatus.name());
                editor.commit();
            }
        }
    }

    public static String getActionPrefix()
    {
        return "com.mivorio.dev756127.app887496.Audio460223.PlaylistManager.";
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Broadcasts from this manager are delivered only within the app's own process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is left alone while the status is SAVING, so a save in progress is not
        // interrupted by destruction. A pending or running load is cancelled by setting its state
        // directly.
        if (status != PlaylistStatus.SAVING && null != playlistLoader)
        {
            if (playlistLoader.isRunning() || playlistLoader.isPending())
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (null != playlistExpander)
        {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
            {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * onHandleIntent processes queued intents one after another on the worker, but this method
     * runs on the main thread as soon as the intent arrives. Handling cancel here lets it reach
     * the operation already in progress. The cancel intent is still passed to super, and its
     * branch in onHandleIntent does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (null != intent)
        {
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;

                if (null != playlistLoader)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (null != playlistExpander)
                {
                    playlistExpander.cancel();
                }

                // onDestroy then cancels any loader or expander that is still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Serves save, load and expand failures; the status is set first because broadcastError reads
     * the status field.
     */
    private void setStatusAndBroadcastError(PlaylistStatus inStatus, String inFilename)
    {
        setStatus(inStatus);
        broadcastError(inFilename, null);
    }

    /**
     * The status name lets receivers tell which operation failed. The filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String inFilename, String inPlaylistId)
    {
        Intent returnIntent = new Intent();
        returnIntent.setAction(BC_ERROR);
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        returnIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != inFilename)
        {
            returnIntent.putExtra(EXTRA_FILENAME, inFilename);
        }

        if (null != inPlaylistId)
        {
            returnIntent.putExtra(EXTRA_PLAYLIST_ID, inPlaylistId);
        }

        broadcastManager.sendBroadcast(returnIntent);
    }

    /**
     * Returns the read playlist, or null when the file is stale, missing, failed or cancelled; the
     * status then records which case applied. A cancelled loader that has not failed leaves the
     * status unchanged.
     */
    private Playlist loadPlaylist(String inFilename, final long inMaxAgeMillisecs)
    {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (null != playlistLoader)
        {
            try
            {
                // The time is taken before open. The age therefore runs from the saved timestamp
                // to the start of this load.
                final long now = System.currentTimeMillis();

                playlistLoader.open(this, inFilename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // Example: with a maximum of 86,400,000 ms and a timestamp two days old, age
                    // is 172,800,000, which is greater than the maximum, so the status becomes
                    // STALE and nothing is read. A timestamp in the future gives a negative age
                    // and is also stale.
                    long age = now - playlistLoader.timestamp;
                    if (inMaxAgeMillisecs > 0 &&
                        (age < 0 || age > inMaxAgeMillisecs))
                    {
                        // Saved playlist is deemed to be stale.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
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
        }

        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, reports ERROR_SAVING without creating a
     * loader. On success the status becomes SAVED and the filename is broadcast.
     */
    private void savePlaylist(Playlist inPlaylist, String inFilename)
    {
        if (null == inPlaylist ||
            null == inFilename || "".equals(inFilename))
        {
            setStatusAndBroadcastError(PlaylistStatus.ERROR_SAVING, inFilename);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader makes this saver the target of a cancel intent. onDestroy
            // skips it while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(inPlaylist);
            if (null != playlistLoader)
            {
                try
                {
                    playlistLoader.save(this, inFilename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent returnIntent = new Intent();
                    returnIntent.setAction(BC_PLAYLIST_SAVED);
                    returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    returnIntent.putExtra(EXTRA_FILENAME, inFilename);
                    broadcastManager.sendBroadcast(returnIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatusAndBroadcastError(PlaylistStatus.ERROR_SAVING, inFilename);
                }
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String inFilename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 × 60 × 60 × 1000 = 86,400,000 ms. This default applies only when the intent
                // has no max-age extra.
                final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day
                final long inMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (null == inFilename || "".equals(inFilename))
                {
                    setStatusAndBroadcastError(PlaylistStatus.ERROR_LOADING, inFilename);
                }
                else
                {
                    Playlist playlist = loadPlaylist(inFilename, inMaxAgeMillisecs);
                    // Even if a playlist was read, a cancel flag or a cancelled loader or expander
                    // turns the result into CANCELLED_LOADING, and currentPlaylist keeps its old
                    // value.
                    if (cancelled || (null != playlistLoader && playlistLoader.isCancelled()) || (null != playlistExpander && playlistExpander.isCancelled()))
                    {
                        setStatusAndBroadcastError(PlaylistStatus.CANCELLED_LOADING, inFilename);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (null != playlist)
                            {
                                Intent returnIntent = new Intent();
                                returnIntent.setAction(BC_PLAYLIST_LOADED);
                                returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is set before the broadcast, so receivers
                                // calling getCurrentPlaylist get the new one.
                                setCurrentPlaylist(playlist);
                                returnIntent.putExtra(EXTRA_FILENAME, inFilename);
                                returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(returnIntent);
                            }
                        }
                        else
                        {
                            // The status included here is the one loadPlaylist set, for example
                            // STALE or NOT_FOUND, and tells the receiver why nothing was loaded.
                            Intent returnIntent = new Intent();
                            returnIntent.setAction(BC_PLAYLIST_NOT_LOADED);
                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            returnIntent.putExtra(EXTRA_STATUS, status.name());
                            returnIntent.putExtra(EXTRA_FILENAME, inFilename);
                            broadcastManager.sendBroadcast(returnIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist inPlaylist = Audio460223_PlaylistManager.getCurrentPlaylist();
                if (null != inPlaylist)
                {
                    final String playlistId = inPlaylist.id;
                    // Each id must name a string-array resource, because getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String inFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save after expanding needs the extra set to true and a filename that is
                    // not empty. A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean inSaveAfterExpanding = !("".equals(inFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // When a cancel arrived before expansion began, the error broadcast carries
                    // the playlist id and no expander is built.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inPlaylist.id);
                        return;
                    }
                    else if (null != inPlaylist)
                    {
                        Resources inResources = getResources();
                        if (null != inResources)
                        {
                            // The expander copies the current playlist's id, title and metadata
                            // and uses its folder as the resource prefix. The four arrays are
                            // handed to addTracks together.
                            playlistExpander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.title);
                            if (null != playlistExpander)
                            {
                                String[] files = inResources.getStringArray(filesResId);
                                String[] titles = inResources.getStringArray(titlesResId);
                                String[] descriptions = inResources.getStringArray(descriptionsResId);
                                String[] trackTypes = inResources.getStringArray(trackTypesResId);
                                playlistExpander.artist = inPlaylist.artist;
                                playlistExpander.genre = inPlaylist.genre;
                                playlistExpander.album = inPlaylist.album;
                                playlistExpander.artwork = inPlaylist.artwork;
                                playlistExpander.resourcePrefix = inPlaylist.folder;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation during building wins over a built playlist.
                    if (null != playlistExpander && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (null != expandedPlaylist)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The order is: notify AudioService, replace the current playlist,
                        // broadcast, then save if requested. After a save the status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (null != expandedPlaylist)
                        {
                            Intent returnIntent = new Intent();
                            returnIntent.setAction(BC_PLAYLIST_EXPANDED);
                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            returnIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(returnIntent);
                        }

                        if (inSaveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, inFilename);
                        }
                    }
                    else
                    {
                        // Building produced nothing, for example because getResources returned
                        // null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // Without a current playlist there is nothing to expand, and the error carries
                    // neither a filename nor an id.
                    setStatusAndBroadcastError(PlaylistStatus.ERROR_EXPANDING, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // The save writes the static current playlist. If no load or expand has set one,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist inPlaylist = Audio460223_PlaylistManager.getCurrentPlaylist();
                String inFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(inPlaylist, inFilename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }
}
