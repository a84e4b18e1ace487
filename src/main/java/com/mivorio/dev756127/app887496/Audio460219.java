/*
 * Shows one playlist of audio tracks and drives playback through a bound AudioService, with a
 * second bound AudioCacheService tracking downloaded copies. The list is either built inline from
 * resource arrays in onCreate or, when expandable, loaded and expanded by the
 * Audio460219_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver; playback changes arrive the same way through AudioServiceReceiver.
 * onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters, so the two must stay paired. Shuffle and repeat modes persist in a private
 * preferences file and are pushed to both the local list and the service's list. Context menu
 * entries lead to a track info dialog, sound assignment behind permission prompts, sharing and
 * cache commands.
 */
package com.mivorio.dev756127.app887496;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control buttons, row clicks and row context menus, so
 * the adapter built in refreshAdapter and the buttons wired in onCreate all call back into the
 * methods below.
 */
public class Audio460219 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    @java.lang.Override
    protected void setContentView()
    {
        // Supplies the audio_main layout, which must hold the ids onCreate looks up: the
        // music_controls stub, the recycler and the contentAdLayout.
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no name resource has been chosen yet; onCreate fills it from AppNames.getDefault,
     * and the share paths use it for the fallback text when no track text could be built.
     */
    int defaultNameResId = -1;

    /**
     * Holds the context group id (1, 2 or 3) of a sound assignment that is waiting on a permission
     * dialog, the system settings screen or a permission result; -1 means nothing is pending, and
     * every cancel, refusal or completion resets it.
     */
    private int pendingGroup = -1;
    /**
     * Track index that goes with pendingGroup; onActivityResult only resumes the request when both
     * are not -1.
     */
    private int pendingItemId = -1;
    /**
     * The activity's own list. It is null until built in onCreate or loaded by the manager, and
     * can be swapped for the service's object in onServiceConnected when both describe the same
     * playlist, so both sides then share one index and state.
     */
    private Playlist playlist;

    /**
     * The view references are looked up lazily by their setters; onStop clears trackTitleView and
     * seekBar so they are fetched again from the current layout after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton pauseButton, playButton;

    /**
     * The trackInfo fields hold the text for the track info dialog. showTrackInfo fills them,
     * onPrepareDialog reads them, and they go through the saved-state bundle so a recreated dialog
     * shows the same content and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused, so repeated taps on the shuffle or repeat indicator replace its text
     * instead of queueing a new toast per tap.
     */
    private Toast toast = null;

    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Reads the saved repeat mode, defaulting to OFF when the key is absent. Enum valueOf returns
     * a constant or throws, so result stays null only when no preferences object came back; then
     * the local list's mode is used, then the service's, and OFF if neither exists.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result=null;
        if (prefs != null)
        {
            String repeatStr = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatStr);
        }

        if (result == null)
        {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                return Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Same lookup as getRepeatMode for the play order: saved value first with SEQUENTIAL as the
     * default, then the local list, then the service, then SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistOrder mode = null;
        if (prefs != null)
        {
            String modeStr = prefs.getString(PLAYLIST_MODE, Playlist.PlaylistOrder.SEQUENTIAL.name());
            mode = Playlist.PlaylistOrder.valueOf(modeStr);
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.order;
            else if (audioService != null)
                mode = audioService.getPlaylistOrder();
            else
                return Playlist.PlaylistOrder.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local list, the indicator icon
     * and the preferences file, the last with a synchronous commit. The menu passes null and gets
     * no toast; the indicator button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the order on the local list and reshuffles it for SHUFFLE, then sets the same order on
     * the service's list. That list is reshuffled only when there is no local list or hasSameOrder
     * reports a different order, so a list already shuffled just above, shared by both sides, is
     * not shuffled a second time.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE)
                playlist.shuffle();
        }
        Playlist svcList = null;
        if (audioService != null)
            svcList = audioService.getPlaylist();
        if (svcList != null)
        {
            svcList.order = mode;
            boolean shuffle = (mode == Playlist.PlaylistOrder.SHUFFLE);
            // With no local list to compare against, a SHUFFLE request always reshuffles the
            // service's list.
            boolean reshuffle = (playlist != null) ? !svcList.hasSameOrder(playlist) : true;
            if (shuffle && reshuffle)
                svcList.shuffle();
        }
        // The indicator and the saved value are updated even when neither list exists, so the
        // choice applies to the next list built in onCreate or loaded by the manager.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL and any other value reset the shuffle drawable in the inactive color; SHUFFLE
     * only switches the tint to the active color and keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder mode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            switch (mode)
            {
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon inactive, ONE_TRACK shows the repeat-one
     * icon active, and ALL_TRACKS shows the plain repeat icon with the active tint as the final
     * color filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this,R.attr.colorPrimary));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * serviceBound turns true once the connection callback runs; serviceBinding turns true as soon
     * as bindService is called. onStart checks both so a second bind is not issued while the first
     * is still pending, and onStop clears both.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Set from bindService's return value in onStart and again to true on connection; the
     * disconnect callback and onStop clear it.
     */
    private boolean cacheServiceBound;
    /**
     * True when the track arrays describe a list that the manager must load or expand. It is kept
     * across recreation and decides whether onStop saves the list and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    /**
     * Both service references come from ServiceBinder.serviceRef.get() in the connection
     * callbacks, so they stay null until a connection arrives; onDestroy clears audioService.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheHelper cacheHelper;
    /**
     * Last text passed to setTrackTitle, including the no_track string. Several paths compare it
     * with no_track to decide whether the shown title may be replaced, and it is saved across
     * recreation.
     */
    private String statusText;

    /**
     * Background color for the controls bar, taken from the palette swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * On connection the service is stored, the playback views are refreshed against it, and a
     * paused session on this playlist restarts the blinking time display.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @java.lang.Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackViews();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHelper != null)
                    blinkHelper.start();
            }

            // Fresh activity, but service active...
            if (playlist != null && audioService != null)
            {
                // Reconciles the two lists. An empty or missing service list receives this one; a
                // service list that is the same playlist replaces the local object, and the
                // adapter is pointed at it. A different playlist on the service is left alone.
                Playlist svcList = audioService.getPlaylist();
                if (svcList == null || svcList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(svcList))
                {
                    // Sharing the service's object keeps the current index and playback state the
                    // service changes visible to the adapter without copying.
                    playlist = svcList;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(svcList);
                }

                // A track index from the starting intent wins over the generic pending flag; both
                // are consumed here only when a list and a service exist, otherwise refreshAdapter
                // gets the chance to consume them.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Refreshed after the reconciliation, because with no saved preferences the getters
            // fall back to the list or service modes just settled.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @java.lang.Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * The cache service opens its data file first and then merges a second file into it via
     * mergeAndDelete, before the sync task is started, so the task reads the combined state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @java.lang.Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio460219_cache.dat");

            // The task keeps a reference to this activity to read its playlist and services from
            // the background thread; onStop cancels it.
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Audio460219.this;
            cacheSyncTask.execute();
        }

        @java.lang.Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Dropping cacheHelper on disconnect leaves nothing holding on to work for a service
            // that is gone.
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * autoPlayPending asks for track 0 once a list and service are present; autoPlayTrack, -1 when
     * unset, asks for a given index. onServiceConnected or refreshAdapter consumes whichever is
     * set, whichever runs with both objects available.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Keys for the saved-state bundle, except AUTO_PLAY_TRACK, which is read from the starting
     * intent, and REPEAT_MODE and PLAYLIST_MODE, which are keys in the preferences file from
     * getPrefs.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Wires the controls, restores saved state, then picks how the playlist is obtained. The order
     * matters: saved state is read before the load decision, because whether the track info dialog
     * was showing changes the maximum age passed to the load.
     */
    @java.lang.Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio460219_activity_title);

        // The controls are inflated into the stub; setting the inflated id to NO_ID makes the
        // inflated root keep the id from its own layout instead of taking the stub's.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Each control is optional; a missing view is skipped so layouts without some buttons
        // still work.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevBtn = (ImageButton)findViewById(R.id.prev);
        if (prevBtn != null)
            prevBtn.setOnClickListener(this);
        ImageButton nextBtn = (ImageButton)findViewById(R.id.next);
        if (nextBtn != null)
            nextBtn.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so notifyDataSetChanged calls elsewhere do not force a new layout pass of the parent.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultNameResId == -1)
            defaultNameResId = AppNames.getDefault(this);

        // wasShowingTrackInfo is also set when a track info request was in progress, so either
        // case counts as the dialog being on screen for the load decision below.
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // On instance recreation only
            wasShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            // A non-null item here means the progress dialog will be restored, and onPrepareDialog
            // then starts the request again for it.
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null)
                wasShowingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            // refreshSpinning records that the spinner was requested before the menu existed;
            // onCreateOptionsMenu starts it once the refresh item is found.
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable =  savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the intent has no track extra, so nothing is auto-played.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on each creation, so only an explicit track index from the intent can trigger
        // auto-play from here.
        autoPlayPending = false;

        // When the manager is not loading, an expandable list gets the refresh action and a load
        // request; otherwise the list is built inline from the four resource arrays with the saved
        // modes and shown at once.
        if (!Audio460219_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460219_track_types, R.array.Audio460219_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age is 86,400,000 ms, which is 24 hours, unless the track info
                // dialog was or is being shown, in which case 0 is passed instead.
                startPlaylistLoad(!showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.resourcePrefix = "Audio460219/playlist_887496_756127_460219";
                Playlist.PlaylistExpander prepared =
                        expander.addTracks(this, R.array.Audio460219_track_files, R.array.Audio460219_track_titles, R.array.Audio460219_track_descriptions,R.array.Audio460219_track_types);
                prepared.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                prepared.order = getShuffleMode();
                prepared.repeatMode = getRepeatMode();
                // The list id is the class name, the same id expandPlaylist gives its list.
                prepared.id = getClass().getName();
                playlist = prepared.build();
                refreshAdapter();
            }
        }
        else
        {
            // The manager is already loading, as after a recreation during a load. A fresh launch
            // recomputes the expandable flag, while a recreation keeps the value restored from the
            // bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460219_track_types, R.array.Audio460219_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The menu does not exist yet, so refreshMenuItem is null and startRefreshSpinner only
            // sets refreshSpinning; onCreateOptionsMenu then expands the refresh item.
            if (Audio460219_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Set up the android hardware volume buttons to control our music app
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is loaded here and again in onDelayedAdLoad into the same layout.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Rotation at creation time, recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyToolbarTheme to derive the icon colors from the toolbar theme attribute
        // instead of a given color.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the action bar: share is pinned as an always-visible action with an icon when
     * showShareAction is set and removed otherwise, and the refresh item exists only when
     * needRefreshAction is set.
     */
    @java.lang.Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // refreshMenuItem is kept so the spinner helpers can expand and collapse this item's
            // action view; a spinner requested before the menu existed is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpinner();
        }
        else
        {
            // Clearing the reference makes later spinner calls only record refreshSpinning instead
            // of touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument variant gets the inflater and menu with false as the
        // last flag.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks one radio item per submenu from the current modes: shuffle shows off only for
     * SEQUENTIAL and on for anything else; repeat shows single for ONE_TRACK, all for ALL_TRACKS
     * and off otherwise.
     */
    @java.lang.Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here fall through to the base class via the handled flag at the end.
     */
    @java.lang.Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // There is no jump to the playing row; this item only shows the no_current_track
            // toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position and playback state first, then starts a fresh expansion,
            // which shows the spinner until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items are only consumed when a list exists; without one they go to the
            // base class and the mode is not changed.
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Builds the share text from the most specific source available: the service's
            // now-playing text when it is prepared, else the current item of the local list, else
            // a generic line with the app name.
            case R.id.share:
            {
                String msg = "";
                // Now-playing text equal to no_track is skipped. A remote current item adds its
                // URI, so a title plus a remote item gives the formatted listening_to line, a
                // space, then the URI.
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (msg.length() > 0)
                            msg = msg + " ";
                        msg = msg + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Used only when the service is not prepared and the local list has a current
                    // index other than -1.
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Fallback when neither branch produced any text.
                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, AppNames.getName(this, defaultNameResId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items apply the mode but leave handled false, so the base class also
            // receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            // Stop goes to the service as a started-service intent with its stop action, not as a
            // direct call.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    @java.lang.Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @java.lang.Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio460219_activity_title); }
    @java.lang.Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    /**
     * Passes the "material" string to the shared checker together with this activity.
     */
    @java.lang.Override
    protected boolean isParentReachable() { return activityHelper.isReachable(this, "material"); }

    @java.lang.Override
    protected boolean isDetailActivity() { return false; }

    @java.lang.Override
    protected boolean isToolbarEnabled() { return true; }

    @java.lang.Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Parent activity class names come from the activity_000_classes string array resource.
     */
    @java.lang.Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Called by the base class for a deferred ad load; reloads the content ad into the same layout
     * as onCreate.
     */
    @java.lang.Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A fixed, named preferences file holds the repeat and shuffle modes. The list scroll position
     * and playback state use getPreferences instead, a separate file named after this activity.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev756127.app887496.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Empty or null messages are ignored. The toast is created once with empty text and reused
     * afterwards, so a new message replaces the one on screen.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Formats an item as title followed by the details in parentheses, then wraps it in
     * listening_to. Title T with artist A, album B and year Y gives "T (A, B, Y)"; with no artist,
     * "T (B, Y)"; with only a year, "T (Y)"; with none of them, just "T".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is opened only when at least one detail exists, so a bare title
                // gets no empty "()".
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                            details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // Remote items add a space and their URI after the title. Without a title, the URI
                // alone is used, with no remote check.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    private RecyclerView recyclerView;

    /**
     * Found in onCreateOptionsMenu, and null while no menu exists or when the refresh item was
     * removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when a spinner was requested while refreshMenuItem was null; saved across recreation so
     * the new menu starts it.
     */
    private boolean refreshSpinning;
    /**
     * Whether the menu keeps the refresh item; true for expandable lists.
     */
    private boolean needRefreshAction;

    private static boolean sFirstLaunch = true;

    /**
     * The list is handed over through the manager's static setCurrentPlaylist before the SAVE
     * intent is started, so the service reads it from there, not from the intent.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev756127.app887496.Audio460219.PlaylistManager.action.SAVE", null, this, Audio460219_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.FILENAME", "Audio460219_playlist.json");
        Audio460219_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The maximum age goes with the file name; onCreate passes 24 hours or 0, and onRestart passes
     * 24 hours.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent reloadIntent = new Intent("com.mivorio.dev756127.app887496.Audio460219.PlaylistManager.action.LOAD", null, this, Audio460219_PlaylistManager.class);
        reloadIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.FILENAME", "Audio460219_playlist.json");
        reloadIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(reloadIntent);
    }

    /**
     * Starts a full expansion from the four resource arrays. An empty list carrying the current
     * modes and the class-name id is installed first, and the intent asks the manager to save the
     * result once done.
     */
    private void expandPlaylist()
    {
        // The application context is used for this intent, while the load and save intents use the
        // activity.
        Intent expandIntent = new Intent("com.mivorio.dev756127.app887496.Audio460219.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460219_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.resourcePrefix = "Audio460219/playlist_887496_756127_460219";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // This list is the template the manager fills; the PLAYLIST_EXPANDED handler later reads
        // the result through getCurrentPlaylist.
        Audio460219_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460219_track_files);
        expandIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460219_track_titles);
        expandIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460219_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460219_track_types);
        expandIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.FILENAME", "Audio460219_playlist.json");
        expandIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); // auto saved after expansion

        // The spinner starts with the request, and the expanded or expand-error broadcast stops
        // it.
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventAction() { return "Audio".toLowerCase() + "_event"; }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @java.lang.Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the manager's load, expand, save and error broadcasts. It is registered in onStart
     * and unregistered in onStop, so results that arrive while the activity is stopped are not
     * received here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @java.lang.Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();
            if ("com.mivorio.dev756127.app887496.Audio460219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service list is replaced unless there is no service or it holds a different list
                boolean resetList = true;
                // resetList stays true only when a service exists and either has no list or holds
                // the same playlist as the current local one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    resetList = false;
                }

                // The saved modes are read before playlist is replaced, so the loaded list takes
                // the user's current choices instead of whatever was stored with it.
                Playlist.RepeatMode rmode = getRepeatMode();
                Playlist.PlaylistOrder smode = getShuffleMode();
                Playlist loadedPlaylist = Audio460219_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rmode;
                    playlist.order = smode;
                    // applyLoadedList first carries the service's position and state into the new
                    // list and gives it to the service when they match, then the adapter and
                    // indicators are refreshed.
                    applyLoadedList(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the loaded path saves here; expansion asks the manager to save by
                    // itself through the SAVE_AFTER_EXPANDING extra.
                    savePlaylist();

                    if (resetList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // After the swap the playback views are rechecked against the service, and a
                    // paused session restarts the blinking time display.
                    updatePlaybackViews();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            }
            else if ("com.mivorio.dev756127.app887496.Audio460219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A load that found nothing usable falls back to expanding the list from the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev756127.app887496.Audio460219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The service list is replaced unless there is no service or it holds a different list
                boolean resetList = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    resetList = false;
                }

                Playlist.RepeatMode rmode = getRepeatMode();
                Playlist.PlaylistOrder smode = getShuffleMode();
                Playlist loadedPlaylist = Audio460219_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rmode;
                    playlist.order = smode;
                    applyLoadedList(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (resetList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager returned no list.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev756127.app887496.Audio460219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev756127.app887496.Audio460219.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status arrives as an enum name string; valueOf throws for a name that is not
                // a PlaylistStatus constant.
                String statusStr = intent.getStringExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        // Only an expansion error changes the screen, by stopping the spinner;
                        // load and save errors are ignored here.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Brings the service's playback state into a freshly loaded playlist before handing it to
         * the service. It runs only when both a service and a loaded list exist. If the service
         * holds a different list (neither identical to the current one nor the same list as the
         * loaded one), the method returns early. That return comes after Playlist.prepareComparison(),
         * so the service keeps its own list and is not given the loaded one.
         */
        private void applyLoadedList(Playlist loadedPlaylist)
        {
            if (audioService != null && loadedPlaylist != null)
            {
                Playlist svcList = audioService.getPlaylist();
                if (svcList != null)
                {
                    // prepareComparison runs before the isIdentical and isSamePlaylist checks that
                    // follow.
                    Playlist.prepareComparison();
                    if (!svcList.isIdentical(playlist))
                    {
                        if (!svcList.isSamePlaylist(loadedPlaylist))
                            return;

                        // If the track index is -1 or wrong, try to get it from current audio item
                        int index = svcList.getCurrentIndex();
                        // The service's index is trusted only when it is set and its item matches
                        // the service's current item. Otherwise the current item is searched in
                        // the loaded list by object, then by URI, and the index stays -1 when
                        // neither search finds it.
                        if (index == -1 || !AudioItem.isSame(svcList.getItem(index), audioService.getCurrentItem()))
                        {
                            AudioItem currentItem = audioService.getCurrentItem();
                            index = -1;
                            if (currentItem != null)
                            {
                                index = loadedPlaylist.indexOf(currentItem);
                                if (index == -1)
                                    index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        // An index that is still invalid, such as -1, leaves the loaded list's own
                        // current index unchanged.
                        if (loadedPlaylist.isValidIndex(index))
                            loadedPlaylist.setCurrentIndex(index);
                    }
                    // The loaded list takes the service's playback state, so the adapter can mark
                    // the row as playing or paused.
                    loadedPlaylist.playbackState = audioService.getPlaybackState();
                }
                // Reached when the service has no list, or its list was identical or matched. In
                // those cases the loaded list always becomes the service list and its retry count
                // is reset.
                audioService.setPlaylist(loadedPlaylist);
                audioService.retryCount = 0;
            }
        }

    }

    /**
     * Created and registered in onStart, unregistered and cleared in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @java.lang.Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev756127.app887496.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev756127.app887496.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Set in onCreate; all three receivers are registered through this local manager, so only
     * broadcasts sent inside this app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Stores the request first, because the dialog and permission callbacks finish the work later
     * from pendingGroup and pendingItemId. The group id doubles as the permission request code, so
     * onRequestPermissionsResult can map the result back to the sound type.
     */
    private void requestSoundPermission(int ringtoneRequest, int itemId)
    {
        pendingGroup = ringtoneRequest;
        pendingItemId = itemId;

        // Without storage write permission the sound is not set now: either an explanation dialog
        // is shown first or the system prompt is opened directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rest is done once the results of the permission request are received

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Do not request the permission
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingGroup as the request code, which equals
                                // ringtoneRequest as long as nothing reset it while the dialog was
                                // open.
                                ActivityCompat.requestPermissions(Audio460219.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroup);
                                break;
                            default:
                                // Do not request the permission
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingGroup = -1;
                        pendingItemId = -1;
                    }
                });
            }
            else
            {
                // request the permission.  handle results in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneRequest);
            }
        }
        else
        {
            // permission was already granted
            switch (ringtoneRequest)
            {
                // With the permission already granted, group 1 sets a ringtone, 2 a notification
                // sound and 3 an alarm sound; any other value does nothing.
                default:
                    break;
                case ITEM_CONTEXT_GROUP_ID_RINGTONE:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ITEM_CONTEXT_GROUP_ID_NOTIFICATION:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ITEM_CONTEXT_GROUP_ID_ALARM:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The pending request is cleared right after the immediate path, since no callback
            // will follow.
            pendingGroup = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    View trackInfoView;

    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it; saved so a
     * recreated dialog is filled again.
     */
    boolean showingTrackInfo;
    /**
     * Option flags that decide which context menu entries are added and acted on.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Flips on every blink tick; the tick shows the time view when it is true and hides it when
     * false.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * touch views on that thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * The scroll offset is taken from the live dialog only while it is showing; otherwise the key
     * is not written, and onCreate restores 0 as its default.
     */
    @java.lang.Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // The track info texts are saved even when no dialog is showing, so their last values
        // survive recreation.
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @java.lang.Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @java.lang.Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Creates the adapter the first time and points an existing one at the current list, then
     * restores the scroll row saved by savePlaylistState.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed for the adapter's first three arguments, together with the
            // list and the row layout.
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio460219));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Row 0 is used when nothing was saved yet.
            int itemIndex = prefs.getInt("listIndex",0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(itemIndex);
        }

        // Consumes the auto-play requests only when both a list and a service exist, so a request
        // made before the service connects is kept for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                // The && binds before the ||, so this plays when the service is stopped, or when
                // it is paused on a different playlist. A service playing anything, or paused on
                // this same list, is left alone, and the request is still discarded.
                if (audioService.isStopped() || audioService.isPaused() && !matchesService)
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With no explicit track and no pending flag there is nothing to start, and the
                // method ends here.
                if (!autoPlayPending)
                    return;
                boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matchesService)
                {
                    playTrackAt(0);
                }
            }
            // Cleared whether or not a track was started.
            autoPlayPending = false;
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
     */
    @java.lang.Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        switch (requestCode)
        {
            case 50:
            {
                // When the settings permission is now granted and a request is pending, the
                // storage permission step runs next; otherwise the pending request is dropped.
                if (canWriteSettings())
                {
                    if (pendingGroup != -1 && pendingItemId != -1)
                    {
                        requestSoundPermission(pendingGroup, pendingItemId);
                    }
                }
                else
                {
                    pendingGroup = -1;
                    pendingItemId = -1;
                }
            }
            break;
        }

        // Every result, including code 50, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * From Android 6.0 (API 23) the write-settings grant is checked at run time; older versions
     * report true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            // Expects permission to be granted already
            return true;
        }
    }

    /**
     * Stores the request, then asks before opening the system write-settings screen for this
     * package; onActivityResult continues the flow with code 50.
     */
    private void requestWriteSettingsPermission(int group, int itemId)
    {
        pendingGroup = group;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Do not request the permission
                        pendingGroup = -1;
                        pendingItemId = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev756127.app887496"));
                        // Code 50 must match the case in onActivityResult, or the pending request
                        // would never resume.
                        startActivityForResult(intent, 50);
                    break;
                    default:
                        // Do not request the permission
                        pendingGroup = -1;
                        pendingItemId = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingGroup = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Codes 1, 2 and 3 are the context group ids used as request codes; a grant runs setAsSound
     * for the pending track with the matching sound type, and other codes go to the base class.
     */
    @java.lang.Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case ITEM_CONTEXT_GROUP_ID_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            case ITEM_CONTEXT_GROUP_ID_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            case ITEM_CONTEXT_GROUP_ID_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
            }
            break;

        }
        // The pending request is cleared after every result, whether granted, refused or passed to
        // the base class.
        pendingGroup = -1;
        pendingItemId = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the index is valid, the
     * track is not a live stream, and for ringtones that the device has telephony; each failure
     * shows its own toast. Only then is SetRingtoneService started with the item, the list folder
     * and the type.
     */
    private void setAsSound(int position, int soundType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // An out-of-range index leaves item null, which ends in the could-not-get-item
                // toast instead of a crash.
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null)
                {
                    // Live streams cannot be used
                    if (item.type.isLiveStream())
                    {
                        // Live streams are refused, and the toast names the requested sound type.
                        String toastMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones need telephony
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev756127.app887496.SetRingtoneService.AUDIO_ITEM", item);
                    // The folder travels with the item, as onPrepareDialog does when it opens
                    // assets as folder/uri.
                    intent.putExtra("com.mivorio.dev756127.app887496.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev756127.app887496.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String toastMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; otherwise the phone type must be
        // something other than PHONE_TYPE_NONE.
        return telephony == null ||  telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Updates the seek bar and current time once a second while the service plays. It reposts
     * itself only while isPlaying is true, so pausing or stopping ends the loop until
     * updatePlaybackViews schedules it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @java.lang.Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position; the time text then reads "0:00".
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * 0xdfffffff is an ARGB color: white at an alpha of 0xDF, 223 of 255 or about 87 percent
     * opacity. Both icon colors start there until applyToolbarTheme replaces them.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;

    /**
     * Picks the active color, derives the inactive one from it, and tints every control. -1 as an
     * int is 0xFFFFFFFF, so fully opaque white cannot be passed as an explicit color: it is read
     * as the request to use the theme.
     */
    private void applyToolbarTheme(int color)
    {
        if (color == -1) // see if we can use the color of the toolbar theme
        {
            // When the theme has no toolbar_theme attribute, the found id is 0 and activeIconColor
            // keeps its previous value.
            int foundThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (foundThemeId != 0)
            {
                activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, foundThemeId));
            }
        }
        else
        {
            activeIconColor = color;
        }

        // The inactive color equals the active one unless the themed context yields a secondary
        // color.
        inactiveIconColor = activeIconColor;

        // Try to acquire themed color for inactive buttons
        int foundThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (foundThemeId != 0)
        {
            inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, foundThemeId), activeIconColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(activeIconColor);
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor(activeIconColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        // Both indicators start inactive here; updateShuffleIndicator and updateRepeatIndicator
        // switch them to the active color for the modes that are on.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle); // might not be shuffle mode
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat); // might be "OFF"
        if (repeatView != null)
            repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setTextColor(activeIconColor);
    }

    /**
     * A swatch of -1 means none was found, and the bar keeps its background; the found color,
     * possibly -1, is then used for the icon tint.
     */
    @java.lang.Override
    protected void onToolbarSwatchReady(int lightVibrantSwatch, int foundColor)
    {
        if (lightVibrantSwatch != -1)
        {
            toolbarColor = lightVibrantSwatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(foundColor);
    }

    /**
     * volatile because it may be written off the main thread. It holds a stream page URI, is saved
     * across recreation, and isNewBadHtml compares against it.
     */
    volatile String lastBadHtml;
    /**
     * The item whose track info request is running or about to start. It is parcelable so it
     * survives recreation, and a restored progress dialog restarts the request from it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Set when the cache service connects; onStop cancels it and clears the field.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * Receives the result of a track info request. The task and pending item are cleared at once,
     * while the dialog work is posted to the main-thread handler, because the caller may run on
     * another thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        currentTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @java.lang.Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(DIALOG_PROGRESS) creates a fresh one.
                    removeDialog(DIALOG_PROGRESS);

                    String shoutcastText;
                    // Stream metadata counts only when it is not the shared empty instance
                    // returned by StreamInfo.empty().
                    if (streamInfo != null && streamInfo != StreamInfo.empty())
                    {
                        boolean namePresent = streamInfo.getSongTitle().length() > 0;

                        String eol = System.getProperty("line.separator");
                        // With a song title the dialog title is the item title, a blank line, then
                        // the song title; without one it is the item title alone.
                        trackInfoTitle = namePresent ? item.title + eol + eol + streamInfo.getSongTitle() : item.title;
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, separated by
                        // the platform line separator.
                        shoutcastText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    // Artist, album and year are emptied, so onPrepareDialog hides those three
                    // sections for stream results.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The scroll offset resets to the top for each new result, and
                    // showingTrackInfo is set before showDialog so onPrepareDialog fills the view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The running info task of any kind; cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    TrackInfoTask currentTask;

    /**
     * True for any non-null URI that differs from lastBadHtml; while lastBadHtml is null every
     * non-null URI counts as new.
     */
    private boolean isNewBadHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    @java.lang.Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // A new view is inflated each time the dialog is created and stored in
                // trackInfoView, which onPrepareDialog and onSaveInstanceState read.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Both the OK button and a cancel clear showingTrackInfo, so a recreation after
                // closing does not show the dialog again.
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Set dialog to be closed and track info request to be cancelled if Cancel button is pressed
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    // Cancelling the progress dialog stops the running task and forgets the
                    // pending item; with no task running, the dialog simply closes.
                    public void onCancel(DialogInterface dialog)
                    {
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;

                            pendingTrackInfoItem = null;
                            // removeDialog discards the managed dialog, so its next showing goes
                            // through onCreateDialog again.
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog call, including restoration after recreation. The info dialog is
     * filled here, and the progress dialog starts its request here, not where showDialog was
     * called.
     */
    @java.lang.Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // Each section below follows the same rule: a non-empty value shows the heading,
            // divider and text, and an empty or null value hides all three.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty title shows track_has_no_title instead of a blank line.
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scroll back to saved scrolled position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text; scrolling at once would act on the old layout.
                            scrollView.post(new Runnable()
                            {
                                @java.lang.Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }

            }
        }
        else if (id == DIALOG_PROGRESS)
        {
            // We may be recreating from activity recreation and have no task pending
            final AudioItem item = pendingTrackInfoItem;
            // A live stream with a new page URI is fetched by Downloader, and its result reaches
            // showTrackInfo through the stream info listener. A page equal to lastBadHtml skips
            // the download, and the dialog opens with StreamInfo.empty().
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        // The item is set again so the request survives a recreation that happens
                        // while the download runs.
                        pendingTrackInfoItem = item;
                        Downloader downloader = new Downloader(new Audio460219_StreamInfoListener(this, item));
                        currentTask = downloader;
                        // Each request starts its task and returns, so only one kind of lookup
                        // runs per showing.
                        downloader.execute(new String[]{item.uri});
                        return;
                    }

                    // Not a new page, just show the track info
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                // Files read from the app's assets use AssetInfoTask, and every other item uses
                // RemoteInfoTask on its URI; both report to the same listener.
                pendingTrackInfoItem = item;
                // A tag result that is null still opens the dialog, with the item's own title and
                // description.
                InfoListener callback = new Audio460219_TrackInfoListener(this, item);

                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    currentTask = assetTask;

                    try
                    {
                        // A non-empty list folder is prepended, so folder "tracks" and URI "a.mp3"
                        // open the asset "tracks/a.mp3".
                        String assetName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                            assetName = folder + "/" + assetName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                    }
                    catch (IOException e1)
                    {
                        // When the asset cannot be opened, the progress dialog is replaced by the
                        // item's own title and description, so the dialog does not stay open.
                        e1.printStackTrace();

                        // The task and item are cleared before posting the fallback, so a later
                        // recreation does not retry an asset that cannot be opened.
                        currentTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio460219_TrackInfoFallback(this, item));
                        }
                    }
                    return;
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                currentTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // No pending item means the activity was recreated after the request ended, so the
            // restored progress dialog is removed, with the unable-to-get-track-info toast.
            if (handler != null)
            {
                // This runnable also handles the recreated progress dialog when nothing is
                // pending.
                handler.post(new Audio460219_TrackInfoFailure(this));
            }
        }
    }

    @java.lang.Override
    public final void onItemClick(int index)
    {
        // Negative indexes, such as a row without a position, are ignored.
        if (index < 0)
            return;
        playTrackAt(index);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Play hands the local list to the service and plays its current index, or index 0 with no
     * list. Pause and stop go straight to the service. Previous and next act on the service only
     * when it holds this list, and otherwise just move the local index.
     */
    @java.lang.Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The local list replaces whatever the service held, and the retry count
                    // restarts at 0.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev756127.app887496.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev756127.app887496.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);

                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // isPlayingCurrentPlaylist guarantees audioService is not null on this path.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Without the service on this list, only the highlighted row moves; nothing
                    // starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
                // new state.
                Playlist.PlaylistOrder mode = getShuffleMode();
                if (mode == Playlist.PlaylistOrder.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the service's broadcasts to the controls, but only while the service holds this
     * activity's playlist; broadcasts about another list are dropped before the action is read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @java.lang.Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev756127.app887496.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.STATE");
                intent.getIntExtra("com.mivorio.dev756127.app887496.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state)
                {
                    // Preparing shows the new title and the pause button and zeroes the position
                    // before any audio plays.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    break;

                    // Playing runs the full view refresh, which also schedules progressUpdater
                    // again.
                    case Playing:
                    {
                        updatePlaybackViews();
                        updatePlayPauseButtons(true);
                        resetBlinking();
                    }
                    break;

                    // Stopped resets the position and buttons; the title is blanked only when
                    // something other than null or no_track is shown.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinking();
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                    }
                    break;

                    // Paused starts the blinking time display, which resetBlinking stops on the
                    // next state change.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                    break;

                    default:
                        break;
                }

                // Every state change redraws the list so the playing or paused row is marked.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev756127.app887496.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when missing.
                    int sliderProgress = intent.getIntExtra("com.mivorio.dev756127.app887496.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(sliderProgress);
                    setCurrentTimeText(TimeFormatter.format(sliderProgress));
                }
            }
            else if ("com.mivorio.dev756127.app887496.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and a title is shown,
                // the text is replaced by an empty string, matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && !(statusText == null || statusText.equals(getString(R.string.no_track))))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev756127.app887496.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }

        }
    }

    /**
     * Brings the controls in line with the service. Without a service, or with the service on
     * another list, everything is reset to the no_track state; otherwise duration, position and
     * title come from the prepared player.
     */
    private void updatePlaybackViews()
    {
        // Looked up on every call, because onStop clears the field and the controls may have been
        // inflated again.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService == null || !isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlinking();
            // Tell the adapter to hide selection
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled(true);
        if (audioService.isPrepared())
        {
            seekBar.setMax(audioService.getDuration());
            // The title is taken from the service only when no title view was found yet, nothing
            // was set, or no_track is shown, so an error message set by a broadcast is not
            // overwritten.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
               setTrackTitle(audioService.getNowPlayingText());

            // -1 from the service means no position; the bar and text show 0.
            int position = audioService.getCurrentPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int maxVal = audioService.getDuration();
            if (maxVal != -1)
                setTotalTimeText(TimeFormatter.format(maxVal));
            else
                setTotalTimeText("0:00");

            // The updater is posted at most once per call; it reposts itself while playback
            // continues.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }

        // The listener is set again on every refresh. User drags always update the time text, but
        // reach the service only while it holds this list.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @java.lang.Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser)
                {
                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist()) // else just set the display, don't try to interact with service
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            }

            @java.lang.Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @java.lang.Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });

        // audioService is not null here, because the first branch returned when it was.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing and the service holds
     * this list, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean visible = false;
        if (playing && isPlayingCurrentPlaylist())
            visible = true;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void resetBlinking()
    {
        // Kill its flasher if it was running
        if (blinkHelper != null && currentTimeView != null)
        {
            // Stops the blink timer and leaves the time view visible, whatever state the last tick
            // left it in.
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles the current-time view each tick so a paused position blinks. resetBlinking stops
     * it and leaves the view visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(
            new Runnable()
            {
                // Does nothing until currentTimeView has been looked up by setCurrentTimeText.
                @java.lang.Override
                public void run()
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    private void setTrackTitle(String newText)
    {
        // statusText is stored even when no title view exists yet, so later comparisons with
        // no_track see the latest text.
        statusText = newText;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(newText);
    }

    /**
     * True when the service holds the same playlist as this activity, not only while it is
     * playing; paused and stopped sessions on this list also count.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setCurrentTimeText(String newText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(newText);
    }

    private void setTotalTimeText(String newText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(newText);
    }

    /**
     * Marks the index on the local list, then starts the service's play action only when the
     * adapter has an item at that index and a service exists.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so the index must be valid for the adapter's list,
        // which may be the service's shared object.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev756127.app887496.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so the next title update looks the view up again.
            trackTitleView = null;

            // A start before the first connection also binds, so onServiceConnected refreshes the
            // views once the service is reachable.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackViews();
            }
        }
    }

    /**
     * With the refresh item present, its action view is expanded at once and the deferred flag is
     * cleared; without it, refreshSpinning asks onCreateOptionsMenu to start it later.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the item if present and always clears the deferred flag, so a stop before the menu
     * exists also cancels a pending start.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Created in onCreate; savePlaylistState and refreshAdapter use it to save and restore the
     * first visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Binds the playback service with its START action and BIND_AUTO_CREATE, so the service is
     * created if needed, binds the cache service, and registers the three receivers once each. The
     * final refresh runs before the connection arrives, so it usually shows the no_track state
     * until onServiceConnected refreshes again.
     */
    @java.lang.Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev756127.app887496.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev756127.app887496.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The bind result decides the flag, so a failed bind leaves it false and the next onStart
        // tries again.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev756127.app887496.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev756127.app887496.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev756127.app887496.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev756127.app887496.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev756127.app887496.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so the filters carry that category as well
            // as their actions.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev756127.app887496.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev756127.app887496.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev756127.app887496.Audio460219.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev756127.app887496.Audio460219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev756127.app887496.Audio460219.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev756127.app887496.Audio460219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev756127.app887496.Audio460219.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        updatePlaybackViews();
    }

    /**
     * Undoes onStart in reverse: saves an expandable list unless the manager is already saving,
     * cancels the cache sync, unbinds both services, unregisters the receivers and stops the
     * spinner.
     */
    @java.lang.Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio460219_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding counts too, so a bind still waiting for its callback is also released.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next onStart looks the views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @java.lang.Override
    protected void onPause()
    {
        super.onPause();
        // The scroll row and playback state are saved on every pause, before onStop runs.
        savePlaylistState();
        retainingInstance = false;
    }

    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row; NO_POSITION, as with an empty list, is stored as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null)
                {
                    prefEditor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null)
                    {
                        // The playback state name and current index, -1 when none, are stored only
                        // when a list exists.
                        String playerNameString = playlist.playbackState.name();
                        prefEditor.putString("playerState", playerNameString);
                        int currentIndex = playlist.getCurrentIndex();
                        prefEditor.putInt("currentTrack", currentIndex);
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    @java.lang.Override
    protected void onDestroy()
    {
        // A running info request is cancelled so its result does not reach this instance after
        // destruction.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @java.lang.Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining state; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The menu item id carries the track index and the group id carries the command. Every case
     * that breaks out of the switch still ends in the final return true.
     */
    @java.lang.Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        final int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) // not a track item
            return super.onContextItemSelected(menuItem);

        int contextId = menuItem.getGroupId();
        // Track info only records the item and shows the progress dialog; onPrepareDialog starts
        // the actual lookup.
        if (contextId == ITEM_CONTEXT_GROUP_ID_SHOW_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    item.type.isLiveStream();
                    pendingTrackInfoItem = item;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }

        switch (contextId)
        {
            // Sound assignment
            case ITEM_CONTEXT_GROUP_ID_RINGTONE:
                // Sound assignment first needs write-settings access: with it, the storage
                // permission step runs next; without it, the user is asked and onActivityResult
                // resumes the flow.
                if (showRingtoneOption)
                {
                    if (canWriteSettings())
                        requestSoundPermission(ITEM_CONTEXT_GROUP_ID_RINGTONE, trackIndex);
                    else
                        requestWriteSettingsPermission(ITEM_CONTEXT_GROUP_ID_RINGTONE, trackIndex);
                    return true;
                }
                break;

            case ITEM_CONTEXT_GROUP_ID_NOTIFICATION:
                if (showNotificationOption)
                {
                    if (canWriteSettings())
                        requestSoundPermission(ITEM_CONTEXT_GROUP_ID_NOTIFICATION, trackIndex);
                    else
                        requestWriteSettingsPermission(ITEM_CONTEXT_GROUP_ID_NOTIFICATION, trackIndex);
                    return true;
                }
                break;

            case ITEM_CONTEXT_GROUP_ID_ALARM:
                if (showAlarmOption)
                {
                    if (canWriteSettings())
                        requestSoundPermission(ITEM_CONTEXT_GROUP_ID_ALARM, trackIndex);
                    else
                        requestWriteSettingsPermission(ITEM_CONTEXT_GROUP_ID_ALARM, trackIndex);
                    return true;
                }
                break;

            case ITEM_CONTEXT_GROUP_ID_SHARE:
                if (showShareOption)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            // Same share format as the options menu, built for the chosen row.
                            String msg = buildNowPlayingText(item);
                            if (msg.length() == 0)
                                msg = getString(R.string.listening_to, AppNames.getName(this, defaultNameResId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // File commands
            case ITEM_CONTEXT_GROUP_ID_FILE_CACHE_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream())
                    {
                        // Determine what to do after download completes
                        int callbackIntentId = IdGenerator.next();
                        // Cache-and-play builds a PendingIntent that makes AudioService play this
                        // track once the download is done. It carries the list id, the manager's
                        // action prefix, the title and a second PendingIntent that reloads the
                        // list.
                        String audioTitle = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev756127.app887496.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev756127.app887496.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev756127.app887496.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev756127.app887496.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev756127.app887496.extra.PLAYLIST_MANAGER_PREFIX", Audio460219_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty())
                            playIntent.putExtra("com.mivorio.dev756127.app887496.extra.TITLE", audioTitle);

                        // Get the playlist updated, since service can be stopped while waiting for a download
                        Intent loadIntent = Audio460219_PlaylistManager.createLoadIntent(this, "Audio460219_playlist.json");
                        // Each PendingIntent gets a new request code from IdGenerator, so the
                        // system keeps separate PendingIntents instead of matching them to one
                        // made earlier.
                        playIntent.putExtra("com.mivorio.dev756127.app887496.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPending = PendingIntent.getService(this, callbackIntentId, playIntent, 0);

                        if (playPending != null)
                        {
                            // A connected cache service takes the download directly; otherwise a
                            // DOWNLOAD intent starts the service with the same URI and callback.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item.uri, false, true, playPending);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev756127.app887496.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev756127.app887496.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev756127.app887496.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev756127.app887496.extra.AUTOPLAY_INTENT", playPending);
                                startService(cacheIntent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        // Reached when PendingIntent.getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case ITEM_CONTEXT_GROUP_ID_FILE_CACHE_ONLY:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream())
                    {
                        // Cache-only follows the same two routes as cache-and-play, but with
                        // autoplay false and no callback.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(item.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.mivorio.dev756127.app887496.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev756127.app887496.extra.FROM_URI", item.uri);
                        cacheIntent.putExtra("com.mivorio.dev756127.app887496.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;

            case ITEM_CONTEXT_GROUP_ID_FILE_CANCEL_DOWNLOAD:
                // Cancelling needs the connected cache service; without it the case breaks and
                // still reports the item handled.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;

            // Both play commands start the track the same way as a row click.
            case ITEM_CONTEXT_GROUP_ID_FILE_PREPARE_AND_PLAY:
            case ITEM_CONTEXT_GROUP_ID_FILE_PLAY:
                playTrackAt(trackIndex);
                getEventAction();
                getActivityTitleForAnalytics();
                return true;

            case ITEM_CONTEXT_GROUP_ID_FILE_PAUSE:
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the service holds this list and the chosen row
                    // is its current track.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrent)
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case ITEM_CONTEXT_GROUP_ID_FILE_STOP:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrent)
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case ITEM_CONTEXT_GROUP_ID_FILE_UNMARK:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // For the current track, playback also seeks to 0; for other tracks only the
                    // stored progress is reset, and only when the cache service is connected.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrent)
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        changed = true;
                    }

                    // The list is redrawn so the reset progress shows; changed stays false when
                    // nothing was reset.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case ITEM_CONTEXT_GROUP_ID_FILE_DELETE:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // Deleting uses the connected cache service when there is one, and
                        // otherwise a DELETE intent to start it.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev756127.app887496.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev756127.app887496.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            // Unknown groups go to the base class instead of being reported handled.
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Coming back from stopped, an expandable list is refreshed according to the manager's saved
     * status: a last expansion runs again, and a saved list is reloaded with the 24-hour maximum
     * age.
     */
    @java.lang.Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio460219_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    @java.lang.Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Groups 1 to 3 also serve as permission request codes in requestSoundPermission and
     * onRequestPermissionsResult.
     */
    private static final int ITEM_CONTEXT_GROUP_ID_RINGTONE = 1;
    private static final int ITEM_CONTEXT_GROUP_ID_NOTIFICATION = 2;
    private static final int ITEM_CONTEXT_GROUP_ID_ALARM = 3;
    private static final int ITEM_CONTEXT_GROUP_ID_SHARE = 4;
    private static final int ITEM_CONTEXT_GROUP_ID_SHOW_TRACK_INFO = 6;

    /**
     * File command groups handled by onContextItemSelected.
     */
    private static final int ITEM_CONTEXT_GROUP_ID_FILE_CACHE_AND_PLAY = 11;
    private static final int ITEM_CONTEXT_GROUP_ID_FILE_CACHE_ONLY = 12;
    private static final int ITEM_CONTEXT_GROUP_ID_FILE_CANCEL_DOWNLOAD = 13;
    private static final int ITEM_CONTEXT_GROUP_ID_FILE_PREPARE_AND_PLAY = 14;
    private static final int ITEM_CONTEXT_GROUP_ID_FILE_PLAY = 15;
    private static final int ITEM_CONTEXT_GROUP_ID_FILE_PAUSE = 16;
    private static final int ITEM_CONTEXT_GROUP_ID_FILE_STOP = 17;
    private static final int ITEM_CONTEXT_GROUP_ID_FILE_UNMARK = 18;
    private static final int ITEM_CONTEXT_GROUP_ID_FILE_DELETE = 19;

    /**
     * Adds entries only for a valid index. A found item puts its title in the header and adds the
     * track info entry; the ringtone entry also requires telephony.
     */
    @java.lang.Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(ITEM_CONTEXT_GROUP_ID_SHOW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (showRingtoneOption && hasTelephony())
                menu.add(ITEM_CONTEXT_GROUP_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationOption)
                menu.add(ITEM_CONTEXT_GROUP_ID_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmOption)
                menu.add(ITEM_CONTEXT_GROUP_ID_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareOption)
                menu.add(ITEM_CONTEXT_GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reconciles each track's cache entry with the files on disk and with the current playback, on
     * a background thread. It reads the activity's fields directly, and onPostExecute redraws the
     * list when anything changed.
     */
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        Audio460219 activity;

        @java.lang.Override
        protected final void onCancelled()
        {
        }

        @java.lang.Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean changed = false;
            // Without a list or a connected cache service nothing is checked, and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // With a playback service, the disk checks run together with playback-state
                // updates; without one, only the disk checks in the second loop run.
                if (activity.audioService != null) // current playback test
                {
                    boolean currentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, a placeholder item stands in for the
                    // current item, so the isSameAs checks compare against it.
                    AudioItem currentItem = currentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++)
                    {
                        // Checked per item, so a cancel from onStop stops the scan between items
                        // and returns what changed so far.
                        if (isCancelled())
                            return new Boolean(changed); // just exit the task

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            // Only entries the cache service reports as ready are inspected; the
                            // playback-state update further down runs for the current track either
                            // way.
                            if (activity.audioCacheService.isReady(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // For static items, a missing or unchecked file (caching disabled)
                                // clears the cached flag.
                                if (cacheItem.flagged)
                                {
                                    // A flagged entry keeps its flag only while caching is
                                    // enabled, it has a file name and the file exists; otherwise
                                    // it is unflagged.
                                    boolean found = false;
                                    if (cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0)
                                    {
                                        String path = activity.audioCacheService.getPath(uri);
                                        File file = new File(path);
                                        found = file.exists();
                                    }
                                    if (!found) // no cache
                                    {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded entry whose file exists is flagged; a missing
                                    // file resets it to NONE. Either outcome counts as a change.
                                    boolean found = false;

                                    if (cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0)
                                    {
                                        String path = activity.audioCacheService.getPath(uri);
                                        File file = new File(path);
                                        found = file.exists();
                                    }
                                    if (found)
                                    {
                                        activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state is read from the entry object fetched above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download enabled, a queued entry starts downloading if
                                // the item can be cached and is not a live stream.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.audioCacheService.startDownload(item.uri);
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // An entry still marked PLAYING or STREAMING but not the
                                    // current track of this list is set to STOPPED.
                                    if (!currentList || !currentTrack)
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped service leaves the
                            // entry unchanged.
                            if (currentList && currentTrack)
                            {
                                CacheItem.CacheState cacheState = null;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    else
                                        cacheState = CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                    cacheState = CacheItem.CacheState.PAUSED;
                                if (cacheState != null)
                                {
                                    activity.audioCacheService.setStatus(uri, cacheState);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else // no audio service, so only the cache flags are checked
                {
                    // Same disk checks as above without playback state, because there is no
                    // service to compare against.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                            return new Boolean(changed); // just exit the task

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.isReady(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged)
                                {
                                    boolean found = false;
                                    if (cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0)
                                    {
                                        String path = activity.audioCacheService.getPath(uri);
                                        File file = new File(path);
                                        found = file.exists();
                                    }
                                    if (!found) // no cache
                                    {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean found = false;
                                    if (cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0)
                                    {
                                        String path = activity.audioCacheService.getPath(uri);
                                        File file = new File(path);
                                        found = file.exists();
                                    }
                                    if (found)
                                    {
                                        activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
            }

            return new Boolean(changed);
        }

        /**
         * The list is redrawn only when the task was not cancelled and reported a change.
         */
        @java.lang.Override
        protected final void onPostExecute(Object object)
        {
            Boolean changed = (Boolean)object;
            // Tell the adapter to refresh
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
