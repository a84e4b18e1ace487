/*
 * Shows one screen's track list in a RecyclerView and drives playback through a bound
 * AudioService, with mini player controls, shuffle and repeat, per-track context actions and a
 * track-info dialog. The playlist is either built straight from resource arrays or obtained from
 * Audio460229_PlaylistManager, which loads a saved JSON file or expands the arrays and answers by
 * local broadcast; the receiver then replaces the playlist field and hands it to the service.
 * onStart binds both services and registers the receivers, and onStop undoes all of it. Service
 * state reaches the UI through AudioServiceReceiver broadcasts and a one-second progress runnable.
 * Repeat and shuffle persist in shared preferences, while onPause saves the scroll position and
 * playback state.
 */
package com.mivorio.dev756127.app887496;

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
 * The activity acts as the adapter's click and context-menu listener: refreshPlaylistList passes
 * this for all three listener arguments of PlaylistAdapter, so row taps arrive in onItemClick and
 * long presses in onCreateItemContextMenu.
 */
public class Audio460229 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of the screen shares one checker; isParentReachable asks it about
     * the "material" parent on each call.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Obtained in onCreate. All three receivers are registered and unregistered through it, so
     * they only receive broadcasts sent inside this process through the same manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Assigned in onCreate before any other use; the receivers, playTrackAt and
     * refreshPlaybackControls call getAdapter on it without a null check, so it must be set before
     * they can run.
     */
    protected RecyclerView recyclerView;
    /**
     * The list this screen shows. It is replaced by the manager broadcasts, by the service's own
     * instance on connect when both describe the same playlist, or built directly in onCreate when
     * the arrays are not expandable.
     */
    private Playlist playlist;

    // Playback control
    private AudioService audioService;
    /**
     * Non-null only while the cache service is bound; the context-menu cache actions fall back to
     * starting AudioCacheService with explicit intents when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Item whose details are being fetched. The INFO context action sets it before
     * showDialog(GETTING_AUDIO_TRACK_INFO), onPrepareDialog reads it to pick a fetch task, and
     * showTrackInfoDialog or a cancel clears it. It is saved under GETTING_TRACK_INFO, and
     * onCreate treats a restored non-null value as a fetch still in progress.
     */
    AudioItem pendingItem;
    /**
     * True from just before the info dialog is shown until its OK button or a cancel clears it;
     * saved across recreation so onPrepareDialog refills the dialog afterwards.
     */
    boolean showingTrackInfo;
    /**
     * These trackInfo strings feed the info dialog's sections; onPrepareDialog hides every section
     * whose string is null or empty, and all of them round-trip through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * A live stream whose uri equals this value is treated as giving no stream info and shown with
     * StreamInfo.empty() instead of being downloaded. Being volatile, a write from another thread
     * becomes visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * The info fetch task now running; onDestroy and the progress dialog's cancel listener cancel
     * it with interruption allowed.
     */
    TrackInfoTask currentTask;
    private CacheHelper cacheHelper;
    private View trackInfoView;   // Used with AlertDialog and a custom view.

    /**
     * Created with the no-argument constructor while the activity is constructed on the main
     * thread, so runnables posted here run on the UI thread even when posted from a background
     * task.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, either when the service connects or in refreshPlaylistList, and reset to -1
     * afterwards.
     */
    private int autoPlayTrack = -1;
    /**
     * When set and no explicit autoPlayTrack is waiting, the first track (index 0) is played once
     * the service and playlist are both available.
     */
    private boolean autoPlayPending;

    /**
     * Static seed for the five feature flags below; each instance copies it when constructed.
     */
    private static boolean defaultEnabled = true;

    private int toolbarColor;
    /**
     * -1 marks "not yet resolved"; onCreate fills it from AppNames.getDefault, and the share
     * actions use it for the fallback "listening to" text.
     */
    int defaultNameResId = -1;

    /**
     * Tint for the main controls and for the active shuffle or repeat icon. applyToolbarTheme
     * overwrites it when an accent colour is passed or the toolbar_theme attribute resolves;
     * otherwise the starting value stays.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the inactive shuffle and repeat icons; applyToolbarTheme first copies primaryColor
     * into it, then derives it from the toolbar theme when that attribute resolves.
     */
    private int secondaryColor = -536870913;

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist is adopted, a missing
     * one triggers expansion from resources, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev756127.app887496.Audio460229.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced below. It stays true
                // only when the service is bound and either holds no playlist or holds this
                // screen's list, so a service playing another screen's list is not taken over.
                boolean updateService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }

                // Read before the swap; the results are applied to the new playlist so the user's
                // last repeat and shuffle choices override whatever the file stored.
                Playlist.RepeatMode repeat = getRepeatModeSetting();
                Playlist.PlaylistOrder order = getShuffleModeSetting();

                // The manager passes the result through a static slot rather than the intent, so
                // the activity reads it here; a null result leaves the current playlist untouched.
                Playlist loadedPlaylist = Audio460229_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Apply the last used repeat and shuffle modes.
                    playlist.repeatMode = repeat;
                    playlist.order = order;

                    // Runs before the adapter is refreshed so the new list already carries the
                    // service's current track and playback state when its rows are drawn.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistList();

                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());

                    // Writes the freshly loaded list straight back through the manager's SAVE
                    // action; savePlaylistToFile also resets the static slot to this same
                    // playlist.
                    savePlaylistToFile();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Redraws the seek bar, times and title now that the playlist field has
                    // changed, because isPlaylistPlaying compares the service against the new
                    // list.
                    refreshPlaybackControls();

                    // A paused track of this list gets the blinking time display again, because
                    // the new playlist object does not trigger a Paused state broadcast by itself.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev756127.app887496.Audio460229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist.
                expandPlaylistFromResources();
            } else if ("com.mivorio.dev756127.app887496.Audio460229.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same guard as in the loaded branch: computed before playlist is replaced so it
                // compares the service with the list the screen showed until now.
                boolean updateService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeat = getRepeatModeSetting();
                Playlist.PlaylistOrder order = getShuffleModeSetting();

                Playlist loadedPlaylist = Audio460229_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Apply the last used repeat and shuffle modes.
                    playlist.repeatMode = repeat;
                    playlist.order = order;

                    // No save follows in this branch because expandPlaylistFromResources asked the
                    // manager to save after expanding.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistList();

                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Turn off refresh.
                hideRefreshOption();
            } else if ("com.mivorio.dev756127.app887496.Audio460229.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev756127.app887496.Audio460229.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not a
                // constant, so the manager must send one of its status names; only ERROR_EXPANDING
                // changes the UI.
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev756127.app887496.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:

                            break;
                        case ERROR_EXPANDING:
                            // Turn off refresh.
                            hideRefreshOption();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev756127.app887496.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev756127.app887496.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Mirrors AudioService state into the controls. Every action is ignored unless the service
     * holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Stops broadcasts about another screen's playback from moving this seek bar or
            // changing this title.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev756127.app887496.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.STATE");
                intent.getIntExtra("com.mivorio.dev756127.app887496.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState constant: valueOf
                // throws NullPointerException for null and IllegalArgumentException for an unknown
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // refreshPlaybackControls also reposts progressRunnable, which keeps the seek
                    // bar moving once a second while playing.
                    case Playing: {
                        refreshPlaybackControls();
                        updatePlayPauseVisibility(true);

                        // Reset the blinking.
                        resetBlinking();

                    }
                    break;
                    // A paused track shows the play button and starts blinking the current time
                    // display.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar reference is cleared in onStop, so it is looked up again
                        // here before being reset to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        updatePlayPauseVisibility(false);

                        resetBlinking();

                        // Clears the title after a stop unless it already reads "no track", so a
                        // stopped player shows an empty title rather than a stale track name.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // While a track is preparing the pause button is shown;
                    // updatePlayPauseVisibility(true) passes its isPlaylistPlaying check because
                    // this receiver already required it.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseVisibility(true);
                        resetBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");

                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows so the per-row playing, paused or stopped
                // marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev756127.app887496.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is cached, such as after onStop
                // cleared it and before refreshPlaybackControls finds it again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev756127.app887496.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeCurrentText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev756127.app887496.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.NOW_PLAYING_TEXT");

                // Empty or missing text shows the "no track" string. When the service is stopped
                // and the title shows something else, the new text is blanked, so a stop is not
                // overwritten by a late track name.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {

                    nowPlayingText = "";
                }

                setTrackTitleText(nowPlayingText);
            } else if ("com.mivorio.dev756127.app887496.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev756127.app887496.broadcast.ERROR".equals(action)) {
                // Errors reuse the title row; a broadcast without a message leaves the title as it
                // was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Last text given to setTrackTitleText, kept even when the view is missing. It is saved and
     * restored, and compared against the "no track" string to decide whether the title may be
     * replaced.
     */
    private String statusText;
    /**
     * True when the resource arrays allow expansion; it gates the manager load in onCreate, the
     * reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    /**
     * Ringtone action and track index waiting for a permission round trip; -1 in either means
     * nothing is pending. Both are cleared when a dialog is declined or a permission result
     * arrives.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Key in the activity's own getPreferences file, separate from the named file used by
     * getPrefs.
     */
    private static final String LIST_INDEX = "listIndex";

    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * refreshAvailable decides whether the refresh menu item exists; refreshInProgress means
     * expansion has started but the spinner still has to be shown once that item is available.
     */
    private boolean refreshAvailable;
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;
    private boolean cacheBound;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused so quick successive shuffle or repeat taps replace the message instead
     * of queueing several toasts.
     */
    private Toast toast = null;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlaylistCacheSyncTask cacheTask;

    /**
     * serviceBound is set only by the connection callback; serviceBindRequested covers the gap
     * between bindService and that callback so onStart and playTrackAt do not bind twice, and
     * onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Feature switches for the context menu and the share action; both the menu builder and the
     * selection handler check them.
     */
    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    private boolean shareMenuEnabled = defaultEnabled;

    /**
     * Visibility the next blinker tick applies to the current time view.
     */
    private boolean blinkVisible = false;

    private int displayRotation = -1;

    // Toggles the current time display while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run applies blinkVisible and then flips it: starting from false the first run
            // hides the time, the second shows it, and so on. It does nothing until
            // timeCurrentView has been cached.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; get() may yield null, which is why
            // everything below checks audioService before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackControls();

            if (audioService != null) {
                if (isPlaylistPlaying()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // When the service already holds a non-empty playlist equal to this one, the activity
            // adopts the service's instance so both share one object, and its current index and
            // playback state. An empty or missing service playlist is replaced by ours; a
            // different non-empty one is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        // Update the playlist.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist); // Make sure the service has the playlist.
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // Autoplay waits for the binding because playTrackAt needs audioService. An
                // explicit track index takes precedence, and both requests are consumed so a later
                // reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleModeSetting());
            updateRepeatIcon(getRepeatModeSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, so code checking
            // audioService alone can still call into it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Sets cacheBound, runs the two file calls, then starts the sync task, so the task's
            // isReady and getItem lookups run after the cache service has been given its file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.openFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio460229_cache.dat");

            // A new sync task starts on every connection; onStop cancels it with interruption
            // allowed.
            cacheTask = new PlaylistCacheSyncTask();
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Makes the service take newPlaylist while keeping playback position. With no playlist on the
     * service it is simply handed over. If the service holds an identical list nothing needs
     * fixing; if it holds a different list the method returns early. Otherwise the service's
     * current track is carried across and its playback state copied. Example: the service plays
     * index 3 of the same list loaded again as a new object; curTrack resolves to 3,
     * newPlaylist.setCurrentIndex(3) runs and the service receives newPlaylist.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Must precede isIdentical(); it sets up Playlist's comparison state.
                Playlist.prepareComparison();
                // isIdentical() compares against the field playlist, not newPlaylist. In the
                // loaded/expanded handlers they are the same object because the field was just
                // assigned.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // Only the playback state may differ; otherwise leave the service alone.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The index is trusted only when the item at it matches the service's current
                    // item; otherwise it is found by item equality and then by uri. Example: after
                    // a reorder the playing uri moved from 3 to 5, so indexOf or indexOfUri yields
                    // 5.
                    int curTrack = servicePlaylist.getCurrentIndex();
                    if (curTrack == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(curTrack),
                            audioService.getCurrentItem())) {
                        // Couldn't get the index directly from the playlist.
                        // Try to look up the current track in the playlist.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            curTrack = newPlaylist.indexOf(item);
                            if (curTrack == -1) {
                                curTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            curTrack = -1;
                        }
                    }

                    // An index that could not be found (-1) leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(curTrack)) {
                        newPlaylist.setCurrentIndex(curTrack);
                    }
                }

                // Update the playback state with the service playlist state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Runs the ringtone action for requestCode once storage write permission is held. If it is
     * missing, the action is remembered in pendingRequestCode and pendingTrackIndex and resumed in
     * onRequestPermissionsResult. requestCode must be one of the three MENU_GROUP ringtone ids,
     * because it doubles as the permission request code.
     */
    private void setRingtoneWhenPermitted(int requestCode, int trackIndex) {
        // Stored before the permission check so the dialog listener and onRequestPermissionsResult
        // can resume the same action for the same track.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without storage write permission, either a rationale dialog is shown first (OK then
        // requests permission) or the permission is requested directly; in both cases the result
        // arrives in onRequestPermissionsResult under requestCode.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter; both hold the same
                                // value unless another request changed the field while the dialog
                                // was open.
                                ActivityCompat.requestPermissions(Audio460229.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission is already held, so the action runs at once and the pending values are
            // cleared; an unknown requestCode only clears them.
            switch (requestCode) {
                case MENU_GROUP_RINGTONE:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and for TYPE_RINGTONE that the device has a
     * phone. Only then does it start SetRingtoneService with the item, the playlist folder and the
     * type; each failed check ends with its own toast.
     */
    private void setRingtoneOfType(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A device without telephony gets no ringtone, yet notification and alarm
                    // sounds are still allowed.
                    if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev756127.app887496.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev756127.app887496.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev756127.app887496.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty fields, appending the uri for remote
     * items; with no title the uri alone is used, and a null item gives an empty text. The result
     * always goes through the listening_to format. Example: title "Song", artist "A", empty album,
     * year "1999" gives "Song (A, 1999)".
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {

            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                String metadata = trackTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    metadata += " (";
                    if (hasArtist) {
                        metadata += artist;
                        if (hasAlbum) {
                            metadata += ", " + album;
                            if (hasYear) {
                                metadata += ", " + year;
                            }
                        } else if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasAlbum) {
                        metadata += album;
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasYear) {
                        metadata += year;
                    }
                    metadata += ")";
                }

                boolean isRemote = audioItem.isRemote();
                nowPlayingText = metadata;
                // A remote item adds its uri after a space; the metadata check keeps a leading
                // space out when metadata is empty.
                if (isRemote) {
                    if (metadata.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAgeMillis for it to judge the
     * saved file by. The answer comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev756127.app887496.Audio460229.PlaylistManager.action.LOAD", null, this,
                Audio460229_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.FILENAME", "Audio460229_playlist.json");
        intent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Package-visible so a fetch listener can report results. The fields are cleared at once, and
     * the dialog work is posted to the main-thread handler so it runs on the UI thread even when
     * called from a background task.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final StreamInfo streamInfo) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses and discards the "getting info" progress dialog so a later request
                    // creates a fresh one.
                    removeDialog(GETTING_AUDIO_TRACK_INFO);

                    String shoutcastInfo = "";

                    // StreamInfo.empty() is compared by identity, marking a stream that gave no
                    // info. Example: song title "Live Set" turns the dialog title into the item
                    // title, two line separators, then "Live Set".
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String eol = System.getProperty("line.separator");

                        // The stream provided info when loaded.
                        trackInfoTitle = (streamInfo.getSongTitle().length() > 0
                                ? audioItem.title + eol + eol + streamInfo.getSongTitle()
                                : audioItem.title);

                        // Any non-zero status counts as online; the following lines append
                        // listener counts, peak, maximum and bitrate, each followed by a line
                        // separator except the last.
                        int statusId = streamInfo.status
                                != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcastInfo = getString(statusId) + eol;
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners) + eol;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                + eol;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                + eol;
                        shoutcastInfo += getString(R.string.metadata_bitrate, streamInfo.bitrate);

                    } else {
                        // Got nothing on the stream at load time.
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog only fills the
                    // AUDIO_TRACK_INFORMATION views while this flag is true.
                    showingTrackInfo = true;

                    showDialog(AUDIO_TRACK_INFORMATION);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml; a null url gives false.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * From API 23 writing system settings needs an explicit user grant that
     * Settings.System.canWrite reports; on older versions this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Explains the need, then on OK opens the system screen where the user grants write-settings
     * access to this package. The outcome arrives in onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS, which resumes the pending ringtone action.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onClickListener
                = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev756127.app887496"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener
                = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }

    /**
     * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE, as on a device without a
     * phone, makes this false.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Named private preferences file holding REPEAT_MODE and PLAYLIST_MODE; list index and
     * playback state live in getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev756127.app887496.AudioActivity",
                android.content.Context.MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when it is absent. valueOf never returns null,
     * so the playlist and service fallbacks below run only when getPrefs returns null; a stored
     * name that is not a constant throws IllegalArgumentException.
     */
    private Playlist.PlaylistOrder getShuffleModeSetting() {
        Playlist.PlaylistOrder order = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            order = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }

        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            } else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Same scheme as the shuffle setting: REPEAT_MODE defaults to OFF, and the fallbacks only
     * apply when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode repeat = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Null or empty messages are ignored; the Toast is created once and its text replaced for
     * every later message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio460229.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(
            String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Always returns "audio_event".
     */
    private static String buildEventName() {
        String eventName = "Audio".toLowerCase();
        eventName += "_event";
        return eventName;
    }

    /**
     * OFF uses the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * primaryColor, ALL_TRACKS the plain icon in primaryColor; unknown values look like OFF. A
     * missing view makes this a no-op.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            switch (repeat) {
                case OFF:
                    v.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(
                            ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * Applies the mode to the service, then to the local playlist, then to the icon, then persists
     * it with a synchronous commit so getRepeatModeSetting reads the new value at once. A null or
     * empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon with secondaryColor; SHUFFLE only switches the tint to
     * primaryColor.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder order) {
        ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            switch (order) {
                case SEQUENTIAL:
                    v.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles the local playlist when turning shuffle on. The service's playlist gets the new
     * order too, and is reshuffled only when hasSameOrder reports that its order differs from the
     * local list; with no local playlist it is always reshuffled. The choice is then shown,
     * persisted and optionally toasted.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
        if (playlist != null) {
            playlist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(order);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Puts a fresh expander-built playlist into the manager's static slot, then sends EXPAND with
     * the four resource array ids, the file name and a request to save afterwards. The result
     * arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and updateRefreshOption shows progress
     * meanwhile.
     */
    private void expandPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev756127.app887496.Audio460229.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio460229_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.resourcePrefix = "Audio460229/playlist_887496_756127_460229";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.order = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.id = getClass().getName();

        // The static slot must hold the new playlist before startService, because the manager
        // reads the list to expand from there.
        Audio460229_PlaylistManager.setCurrentPlaylist(expander.build());

        // Pass the resource arrays to the playlist manager.
        intent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio460229_track_files);
        intent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio460229_track_titles);
        intent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio460229_track_descriptions);
        intent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio460229_track_types);
        intent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.FILENAME", "Audio460229_playlist.json");

        intent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show refresh progress.
        updateRefreshOption();
    }

    /**
     * The first call creates the adapter; later calls only swap the playlist. It then restores the
     * saved scroll row and runs any pending autoplay. Autoplay starts only when the service is
     * stopped, or paused on a different playlist: a paused track of this same list is not
     * restarted.
     */
    private void refreshPlaylistList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio460229));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Reads the row saved by savePlaybackState, or 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int currentIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentIndex);
            }
        }

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                // Example: the service is paused on another screen's list and autoPlayTrack is 2,
                // so sameAsService is false and track 2 starts; paused on this list, nothing
                // starts but the request is still consumed.
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Row taps play that row; a negative index is ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        // Both return values are discarded.
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Moves the playlist cursor, then, only when the adapter has an item at index and the service
     * is bound, gives the service the playlist and sends its play action with the index. Without a
     * service only the cursor moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null
                ? adapter.getItem(index) : null);

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev756127.app887496.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the cached view makes the next setTrackTitleText look the title view up
                // again.
                trackTitleView = null; // Force refresh.

                // The play intent doubles as the bind intent when no binding exists yet; otherwise
                // the controls are refreshed at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackControls();
                }
            }
        }
    }

    /**
     * Saves the first fully visible row for refreshPlaylistList and the playback state and track.
     * NO_POSITION means no row is fully visible and is stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);

                    if (playlist != null) {
                        // Stored under "playerState" and "currentTrack" in the same preferences
                        // file as the list index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds the same playlist, whether or not audio is actually
     * playing; most UI updates are gated on it.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Dialog ids for showDialog and onCreateDialog.
     */
    static final int AUDIO_TRACK_INFORMATION = 2;
    static final int GETTING_AUDIO_TRACK_INFO = 3;
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Context-menu group ids name the action while the item id carries the track index; the first
     * three also serve as permission request codes.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_PLAY_AND_CACHE = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_BUTTON = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_CLEAR = 19;

    /**
     * Keys of the saved instance state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY
            = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Lets the shared checker decide whether the parent screen can be navigated to.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names of the parent screens, taken from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets the flag when the activity is retained across a configuration change; onPause resets
     * it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Inflates the music controls, wires their click listeners, sets up the list, restores saved
     * dialog and status state, reads the autoplay extra, then obtains a playlist: loaded or built
     * when the manager is idle, or left to an ongoing load or expansion. It ends by routing volume
     * keys to music, reading the display rotation and applying the default theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio460229_activity_title);

        // Inflate the music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls come from a ViewStub; if inflation returns no view the stub is hidden so
        // the layout leaves no gap.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Fixed size lets RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks "unset" here.
        if (defaultNameResId == -1) {
            defaultNameResId = AppNames.getDefault(this);
        }

        // True when the info dialog was open or a fetch was pending at the last save; it lowers
        // the load's max age below.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            // A restored pending item means the progress dialog was open, so the fetch is treated
            // as ongoing.
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // Restoring refreshInProgress lets onCreateOptionsMenu show the spinner again once the
            // refresh item exists.
            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshAvailable = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        // Retrieve extras passed to this activity.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // With the manager idle, an expandable list is loaded from its saved file, and the refresh
        // item is offered; otherwise the playlist is built right away from the four resource
        // arrays and shown. With the manager busy, its broadcast will deliver the result later.
        if (!Audio460229_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable
                    = Playlist.isExpandable(this, R.array.Audio460229_track_types,
                    R.array.Audio460229_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;

                // Accept a saved playlist up to a day old unless track info is shown or being fetched.
                boolean loadingStartsImmediately = !showingTrackInfo && !gettingTrackInfo;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is passed while track info is
                // shown or being fetched.
                long maxAgeMillis = (loadingStartsImmediately ? 24 * 60 * 60 * 1000 : 0);

                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.resourcePrefix = "Audio460229/playlist_887496_756127_460229";
                Playlist.PlaylistExpander playlistExpander = expander.addTracks(this,
                        R.array.Audio460229_track_files,
                        R.array.Audio460229_track_titles,
                        R.array.Audio460229_track_descriptions,
                        R.array.Audio460229_track_types);
                playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                playlistExpander.order = getShuffleModeSetting();
                playlistExpander.repeatMode = getRepeatModeSetting();
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistList();
            }
        } else {
            // After recreation these flags already came from the saved state; a fresh start
            // computes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460229_track_types,
                        R.array.Audio460229_track_files);
                refreshAvailable = playlistExpandable;
            }

            // An expansion already running gets its progress indicator back.
            if (Audio460229_PlaylistManager.isExpanding(this)) {
                updateRefreshOption();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no accent colour, so colours are derived from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio460229_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Binds the audio service with its START action and the cache service, registers the three
     * receivers once each, then refreshes the controls. The null checks keep receivers from being
     * registered twice; onStop unregisters them and sets them back to null.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on every start from the podcast preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev756127.app887496.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev756127.app887496.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev756127.app887496.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev756127.app887496.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev756127.app887496.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev756127.app887496.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev756127.app887496.broadcast.ERROR");

            // This allows for implicit intents to be serviced.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev756127.app887496.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.mivorio.dev756127.app887496.SetRingtoneService.ERROR");

            // This allows for implicit intents to be serviced.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev756127.app887496.Audio460229.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.mivorio.dev756127.app887496.Audio460229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev756127.app887496.Audio460229.PlaylistManager.broadcast.PLAYLIST_SAVED");

            intentFilter.addAction("com.mivorio.dev756127.app887496.Audio460229.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev756127.app887496.Audio460229.PlaylistManager.broadcast.ERROR");

            // This allows for implicit intents to be serviced.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackControls();
    }

    /*
        Synchronizes the cache status for a set of AudioItems with the state
         of the AudioService, if it exists.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Runs off the UI thread. When the service is bound it reconciles each item's cache flags
         * with the files on disk, restarts queued downloads when auto-download is enabled, demotes
         * stale PLAYING or STREAMING states to STOPPED and records the current item's live state.
         * Without a service only the file reconciliation runs. The loop checks isCancelled between
         * items.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean modified = false;

            if (playlist != null && audioCacheService != null) {
                boolean storagePermitted = CacheSettings.isCacheEnabled();
                boolean queuePermitted = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used so no item of
                    // this list counts as current.
                    AudioItem currentItem = (playlistMatch
                            ? audioService.getCurrentItem()
                            : AudioItem.empty());
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (audioCacheService.isReady(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // A flagged item whose file is missing, or whose storage is
                                // disabled, loses its flag. Example: cache disabled and a flagged
                                // item with a file name gives fileExists false, so the flag is
                                // removed.
                                if (cacheItem.flagged) {
                                    // It's flagged.
                                    boolean fileExists = false;
                                    if (storagePermitted) {
                                        if (audioCacheService != null) {
                                            if (cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0) {
                                                String path = audioCacheService.getPath(
                                                        url);
                                                File file = new File(path);
                                                fileExists = (file.exists());
                                            }
                                        }
                                    }

                                    if (!fileExists) {
                                        // Remove the flag.
                                        audioCacheService.setFlag(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // It's not marked flagged.
                                    boolean fileExists = false;
                                    if (storagePermitted) {
                                        if (audioCacheService != null) {
                                            if (cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0) {
                                                String path = audioCacheService.getPath(
                                                        url);
                                                File file = new File(path);
                                                fileExists = (file.exists());
                                            }
                                        }
                                    }

                                    if (fileExists) {
                                        audioCacheService.setFlag(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are restarted only when auto-download is allowed
                                // and the item is cacheable and not a live stream.
                                if (queuePermitted && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Should be on the queue, but is not.
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current track is set to STOPPED.
                                    if (!playlistMatch || !isCurrentItem) {
                                        // Not playing, but had been reported as playing.
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; any other service state leaves its status unchanged.
                            if (playlistMatch && isCurrentItem) {
                                boolean updateState = true;

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    updateState = false;
                                }

                                if (updateState) {
                                    // Report the state of the current item.
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // No playlist is playing.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (audioCacheService.isReady(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.flagged) {
                                    // It's flagged.
                                    boolean fileExists = false;
                                    if (storagePermitted) {
                                        if (audioCacheService != null) {
                                            if (cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0) {
                                                String path = audioCacheService.getPath(
                                                        url);
                                                File file = new File(path);
                                                fileExists = (file.exists());
                                            }
                                        }
                                    }

                                    if (!fileExists) {
                                        // Remove the flag.
                                        audioCacheService.setFlag(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // It's not marked flagged.
                                    boolean fileExists = false;
                                    if (storagePermitted) {
                                        if (audioCacheService != null) {
                                            if (cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0) {
                                                String path = audioCacheService.getPath(
                                                        url);
                                                File file = new File(path);
                                                fileExists = (file.exists());
                                            }
                                        }
                                    }

                                    if (fileExists) {
                                        audioCacheService.setFlag(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed because the task's result type is Object; onPostExecute unboxes
            // it.
            return new Boolean(modified);
        }

        /**
         * Runs on the UI thread; redraws all rows when any cache status changed, unless the task
         * was cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            final boolean modified = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
                if (modified) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Item ids carry the track index and group ids the action, which onContextItemSelected reads
     * back. The header uses the track title, or a generic title when the item is null. The
     * ringtone entry also requires a phone-capable device.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(MENU_GROUP_INFO, index, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
            if (isPhoneCapable()) {
                menu.add(MENU_GROUP_RINGTONE, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id with the item id as the track index; an id of -1 or an unknown
     * group goes to the superclass. Every handled group returns true even when its checks make it
     * do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // The ringtone actions need write-settings access first and storage
                        // permission second; setRingtoneWhenPermitted handles the storage step.
                        if (canWriteSettings()) {
                            setRingtoneWhenPermitted(MENU_GROUP_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_RINGTONE, index);
                        }
                    }
                    return true;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWhenPermitted(MENU_GROUP_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, index);
                        }
                    }
                    return true;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWhenPermitted(MENU_GROUP_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, index);
                        }
                    }
                    return true;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // Builds a plain-text ACTION_SEND with the formatted now-playing
                                // text; the app-name text is the fallback for an empty result.
                                String descriptionText = formatNowPlaying(audioItem);
                                if (descriptionText.length() == 0) {
                                    descriptionText = getString(R.string.listening_to,
                                            AppNames.getName(this, defaultNameResId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, descriptionText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                case MENU_GROUP_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The live-stream check's result is discarded; onPrepareDialog repeats
                            // it to pick the fetch task.
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(GETTING_AUDIO_TRACK_INFO);
                        }
                    }
                    return true;
                case MENU_GROUP_PLAY_AND_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from IdGenerator.
                                // With flags 0 an existing PendingIntent for an equal Intent is
                                // returned with its old extras, so fresh codes keep each track's
                                // index and title.
                                int callbackIntentId = IdGenerator.next();

                                String title = audioItem.title;

                                // The PLAY intent, wrapped as a PendingIntent, plays the track
                                // when its download finishes; it carries the playlist id, the
                                // manager's action prefix and a PendingIntent that reloads the
                                // saved playlist.
                                Intent playOfflineIntent
                                        = new Intent("com.mivorio.dev756127.app887496.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playOfflineIntent.putExtra("com.mivorio.dev756127.app887496.extra.TRACK_INDEX", index);
                                playOfflineIntent.putExtra("com.mivorio.dev756127.app887496.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playOfflineIntent.putExtra("com.mivorio.dev756127.app887496.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                playOfflineIntent.putExtra("com.mivorio.dev756127.app887496.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio460229_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playOfflineIntent.putExtra("com.mivorio.dev756127.app887496.extra.TITLE", title);
                                }

                                Intent loadServiceIntent = Audio460229_PlaylistManager.createLoadIntent(
                                        this, "Audio460229_playlist.json");
                                playOfflineIntent.putExtra("com.mivorio.dev756127.app887496.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(),
                                                loadServiceIntent, 0));

                                PendingIntent callbackIntent
                                        = PendingIntent.getService(this, callbackIntentId,
                                        playOfflineIntent, 0);
                                // A bound cache service receives the download directly; otherwise
                                // AudioCacheService is started with a DOWNLOAD intent carrying the
                                // same uri and callback.
                                if (callbackIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, callbackIntent);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev756127.app887496.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev756127.app887496.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra("com.mivorio.dev756127.app887496.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev756127.app887496.extra.AUTOPLAY_INTENT",
                                                callbackIntent);
                                        startService(intent);
                                    }

                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    return true;
                case MENU_GROUP_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Only cacheable, non-live items are downloaded; the unbound fallback
                            // asks for no autoplay.
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev756127.app887496.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev756127.app887496.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.mivorio.dev756127.app887496.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    return true;
                case MENU_GROUP_REMOVE_FROM_CACHE:
                    // Cancelling a download needs the bound service; with it unbound nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                case MENU_GROUP_PLAY:
                case MENU_GROUP_PLAY_BUTTON:
                    playTrackAt(index);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case MENU_GROUP_PAUSE:
                    if (audioService != null
                            && playlist != null) {
                        // Pause and stop act only when the chosen row is the current track of the
                        // list the service holds.
                        boolean fromCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index));
                        if (fromCurrentPlaylist) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            startService(new Intent(audioService.getPauseAction(), null, Audio460229.this, audioService.getClass()));
                        }
                    }
                    return true;
                case MENU_GROUP_STOP:
                    if (audioService != null
                            && playlist != null) {
                        boolean fromCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index));
                        if (fromCurrentPlaylist) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, Audio460229.this, audioService.getClass()));
                        }
                    }
                    return true;
                case MENU_GROUP_RESTART:
                    // The current track is rewound with seekTo(0); its cached progress is reset
                    // whether it is current or not, when the cache service is bound.
                    boolean fromCurrentPlaylist = false;
                    if (audioService != null
                            && playlist != null) {
                        fromCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index));
                        if (fromCurrentPlaylist) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                String url = playlist.getUrl(index);
                                audioCacheService.setProgress(url, 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                String url = playlist.getUrl(index);
                                audioCacheService.setProgress(url, 0);
                            }
                        }

                        // Update the list display.
                        if ((fromCurrentPlaylist || audioCacheService != null)) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case MENU_GROUP_CLEAR:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletes the cached file directly when bound, otherwise through a
                            // DELETE intent to AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev756127.app887496.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev756127.app887496.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Reloads the content ad into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the pending item and the service reference before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * For expandable lists, a restart reruns expansion when the manager last reported EXPANDED, or
     * reloads the saved file with a one-day max age when it reported SAVED; any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio460229_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24L * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Saves the info-dialog state, the title text and the refresh flags. The scroll offset is read
     * from the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state.
        super.onSaveInstanceState(outState);

        // Only written when a fetch is pending, so onCreate sees null and does not treat a fetch
        // as ongoing.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshAvailable);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Persists the scroll row and playback state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A colour of -1 leaves the controls background unchanged; the accent colour, -1 included, is
     * passed on to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(accentColor);
    }

    /**
     * Picks primaryColor from the given accent, or with -1 from the text colour of the
     * toolbar_theme attribute, and derives secondaryColor from it. Play, pause, previous, next,
     * title and both times get primaryColor; shuffle and repeat get secondaryColor until their
     * update methods retint them.
     */
    private void applyToolbarTheme(int applyColor) {
        int accentColor = applyColor;
        if (accentColor == -1) {
            int swatchThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (swatchThemeResId != 0) {
                accentColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, swatchThemeResId));

                primaryColor = accentColor;
            }
        } else {
            primaryColor = accentColor;
        }

        secondaryColor = primaryColor;

        int swatchThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (swatchThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, swatchThemeResId), primaryColor);
        }

        ImageView v = null;

        v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = null;

        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Hands the current playlist to the manager's SAVE action for "Audio460229_playlist.json".
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev756127.app887496.Audio460229.PlaylistManager.action.SAVE", null,
                this, Audio460229_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.FILENAME", "Audio460229_playlist.json");

        // Set the static source.
        Audio460229_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the mini player buttons. Previous and next go to the service only when it holds this
     * list; otherwise they just move the local cursor and redraw the rows. Shuffle toggles and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service receives this screen's list before the play action, so play
                    // always starts from this screen's current index, or 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev756127.app887496.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev756127.app887496.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio460229.this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio460229.this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, Audio460229.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio460229.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.PlaylistOrder mode = getShuffleModeSetting();
                if (mode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatModeSetting();
                switch (repeat) {
                    case OFF:
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeat, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeat = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeat, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it can be saved and
     * restored; the view lookup is cached until something nulls it.
     */
    private void setTrackTitleText(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTimeCurrentText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    private void setTimeTotalText(String timeString) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeString);
        }
    }

    /**
     * Only acts when the time view is cached; stops the blinker and leaves the time visible.
     */
    private void resetBlinking() {
        if (blinker != null) {
            if (timeCurrentView != null) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The pause button shows only when playing and the service holds this list; every other case
     * shows play. Example: playing=true but the service is on another list gives play visible,
     * pause gone.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPlayPause = (playing
                && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With the refresh item available its progress view is expanded and the flag cleared; without
     * it the flag stays true so onCreateOptionsMenu calls this again once the item exists.
     */
    private void updateRefreshOption() {
        boolean tryOtherAction = false;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            tryOtherAction = true;
        }

        refreshInProgress = tryOtherAction;
    }

    /**
     * Collapses the refresh progress and clears the deferred flag, so a later menu creation does
     * not start it again.
     */
    private void hideRefreshOption() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * The seek bar is looked up again on every call. With the service holding this list it loads
     * duration and position, posts the progress updater while playing and lets user drags seek;
     * otherwise the controls are reset to an empty "no track" state.
     */
    private void refreshPlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is only replaced when no view is cached or the status is missing
                    // or "no track", so an error message is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 shows 0:00; a duration of -1 likewise shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrentText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrentText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTimeTotalText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service holds this list; programmatic
                // setProgress calls pass fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrentText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);

                setTimeCurrentText("0:00");
                setTimeTotalText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                resetBlinking();

                // Do what the state change would normally do.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the seek bar and time once a second and reschedules itself only while the service
     * reports playing, so it stops on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrentText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrentText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * showDialog calls this once per id and caches the result until removeDialog. The progress
     * dialog's cancel listener stops the fetch; the info dialog keeps trackInfoView for
     * onPrepareDialog and for the scroll capture in onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case GETTING_AUDIO_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Take the current task and cancel it.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;

                            removeDialog(GETTING_AUDIO_TRACK_INFO);
                        }

                    }
                });
                dialog = progressDialog;
                break;
            case AUDIO_TRACK_INFORMATION:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView
                ).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before every showing. For GETTING_AUDIO_TRACK_INFO it starts the fetch matching
     * pendingItem's kind; for AUDIO_TRACK_INFORMATION it copies the stored strings into the views,
     * hiding each empty section.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case GETTING_AUDIO_TRACK_INFO: {
                if (pendingItem != null) {
                    final AudioItem audioItem = pendingItem;

                    // Live streams are downloaded for stream info unless their uri equals
                    // lastBadHtml, which shows the info dialog at once with empty stream info.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingItem = audioItem;

                            Downloader downloader = new Downloader(new Audio460229_StreamInfoListener(this, audioItem));
                            currentTask = downloader;
                            downloader.execute(new String[]{audioItem.uri});
                        } else {
                            // The stream is known to give no info.
                            showTrackInfoDialog(audioItem, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = audioItem;

                        final InfoListener trackInfoListener
                                = new Audio460229_TrackInfoListener(this, audioItem);

                        // Assets are read through a file descriptor opened from the playlist
                        // folder plus the uri. Example: folder "music" and uri "a.mp3" open
                        // "music/a.mp3"; an empty or null folder opens the uri alone.
                        if (audioItem.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                            currentTask = assetInfoTask;

                            try {
                                String assetFile = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetFile = folder + "/" + assetFile;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(assetFile);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // Shows the item's own title and description instead.
                                    handler.post(new Audio460229_TrackInfoFallback(this, audioItem));
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets are fetched from
                            // their uri by RemoteInfoTask.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                            currentTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Nothing to look up.
                    if (handler != null) {
                        handler.post(new Audio460229_TrackInfoFailure(this));
                    }
                }
            }
            break;
            case AUDIO_TRACK_INFORMATION: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView
                            = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the "track has no title" string instead of a blank
                        // line.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title)));
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDividerView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistDividerView != null) {
                            artistDividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistDividerView != null) {
                            artistDividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumDividerView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumDividerView != null) {
                            albumDividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumDividerView != null) {
                            albumDividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearDividerView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearDividerView != null) {
                            yearDividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearDividerView != null) {
                            yearDividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View stationInfoHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View stationInfoDividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (stationInfoHeader != null) {
                            stationInfoHeader.setVisibility(View.VISIBLE);
                        }
                        if (stationInfoDividerView != null) {
                            stationInfoDividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (stationInfoHeader != null) {
                            stationInfoHeader.setVisibility(View.GONE);
                        }
                        if (stationInfoDividerView != null) {
                            stationInfoDividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDividerView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDividerView != null) {
                            descriptionDividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog is laid out,
                                // when the ScrollView can reach the saved offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionDividerView != null) {
                            descriptionDividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
        }
    }

    /**
     * Inflates the options menu, shows share as an icon on the action bar or removes it, keeps the
     * refresh item only when a refresh is possible, and restarts a deferred refresh spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable) {
            // The item is cached so updateRefreshOption and hideRefreshOption can expand or
            // collapse its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                updateRefreshOption();
            }
        } else {
            refreshMenuItem = null;

            // Remove the item from the menu.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the toolbar items. goto_current_track only shows a toast. Refresh saves the playback
     * state before re-expanding. The shuffle items leave handled false, so the superclass also
     * sees them after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylistFromResources();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                String descriptionText = "";

                // With a prepared service the share text is its now-playing text plus the uri for
                // remote items; otherwise it is built from the playlist's current item, and falls
                // back to the app-name text when still empty.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        descriptionText = getString(R.string.listening_to,
                                trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (descriptionText.length() > 0) {
                                descriptionText += " ";
                            }
                            descriptionText += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        descriptionText = formatNowPlaying(audioItem);
                    }
                }

                if (descriptionText.length() == 0) {
                    descriptionText = getString(R.string.listening_to,
                            AppNames.getName(this, defaultNameResId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, descriptionText);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
                // The repeat items only count as handled when a playlist exists; otherwise they go
                // to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio460229.this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            return (super.onOptionsItemSelected(item) ? true : false);
        } else {
            return true;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat settings each time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                int subId;

                Playlist.PlaylistOrder order = getShuffleModeSetting();
                if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
                    subId = R.id.shuffle_mode_off;
                } else {
                    subId = R.id.shuffle_mode_on;
                }

                MenuItem menuItem = subMenu.findItem(subId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                int subId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                switch (repeatMode) {
                    case ONE_TRACK:
                        subId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        subId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = subMenu.findItem(subId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Back from the write-settings screen: with access now granted a complete pending action
     * resumes through the storage permission step; without it the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // The user changed the Settings.WRITE_SETTINGS permission for
                    //  this application.

                    if (pendingRequestCode != -1
                            && pendingTrackIndex != -1) {
                        setRingtoneWhenPermitted(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * The ringtone group id came back as the permission request code; a grant with a non-empty
     * result runs that type for pendingTrackIndex. Both pending values are cleared afterwards for
     * every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves an expandable playlist when the manager is neither saving nor expanding, cancels the
     * cache sync, unbinds both services, unregisters all receivers and drops the cached views;
     * onStart rebinds and re-registers on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Only update the playlist on the device if re-expanding the playlist is supported.
        if (playlistExpandable) {
            if (!Audio460229_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when a bind was only requested as well, so a binding whose connection callback
        // has not arrived yet is still released.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these makes the next refreshPlaybackControls or setTrackTitleText look the
        // views up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshOption();
    }
}
