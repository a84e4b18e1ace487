/*
 * Drives an audio player screen: it shows a playlist in a RecyclerView, with play, pause, previous
 * and next controls, a seek bar, shuffle and repeat indicators, and a context menu for each row.
 * In onStart it binds to AudioService and AudioCacheService and registers three
 * LocalBroadcastManager receivers; onStop undoes all of this. The playlist is either built at once
 * from resource arrays or loaded or expanded by Audio460221_PlaylistManager, which hands the
 * result back through its static current playlist and a broadcast. After that,
 * PlaylistManagerReceiver passes the playlist to the audio service. Shuffle and repeat choices are
 * stored in SharedPreferences and read back whenever they are needed. Per-track info is fetched in
 * the background and shown in managed dialogs 2 and 3.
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
 * Acts as the click listener for the transport and indicator views, and as the row-click and
 * context-menu listener for the PlaylistAdapter built in refreshAdapter.
 */
public class Audio460221 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    /**
     * Set from a non -1 swatch in onToolbarSwatchReady and used as the background of the music
     * controls layout.
     */
    private int toolbarColor;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
     * unregistered in onStop. Both recognised actions are accepted without changing the screen.
     */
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
     * Handles the replies of the playlist manager service to the LOAD, EXPAND and SAVE requests
     * sent by this activity. LOADED and EXPANDED take the playlist the service published through
     * its static getter. NOT_LOADED falls back to expanding from resources. ERROR stops the
     * refresh spinner for failed expansions.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev756127.app887496.Audio460221.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playingCurrentPlaylist;

                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old one. It is false when no service is bound, and true when
                // the service has no playlist or holds the same one. This means the later
                // audioService calls only run when a service exists.
                playingCurrentPlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));

                // The stored preference values win over whatever modes the loaded playlist was
                // saved with. They are read first because the fallback inside these getters looks
                // at the current playlist field.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder sortOrder = getSortMode();

                // The manager service hands its result over through this static getter rather than
                // the intent. A null result leaves the current playlist and the UI unchanged.
                Playlist newPlaylist = Audio460221_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // The field now holds the new playlist. syncServicePlaylist compares the
                    // service's playlist against it when deciding whether to keep the service's
                    // track index.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = sortOrder;

                    // Runs before refreshAdapter so that the current index, copied from the
                    // service's playing track, is already set when the rows are drawn.
                    syncServicePlaylist(Audio460221.this.playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    // Only the LOADED path writes the playlist back here, with the modes just
                    // applied. The EXPAND request asks the service to save on its own.
                    savePlaylist();

                    if (playingCurrentPlaylist)
                    {
                        // Also gives the new playlist to the service when it had none. The guard
                        // above guarantees that audioService is not null here.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // A reload brings no fresh Paused broadcast, so the blink for a paused track
                    // of this playlist is restarted by hand below.
                    updatePlaybackUi();

                    // Start blinking if needed.
                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist() &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            startTimeBlink();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev756127.app887496.Audio460221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist was found. The playlist is rebuilt from the resource
                // arrays, which also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev756127.app887496.Audio460221.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same rule as in the LOADED branch: false without a service, true when the
                // service has no playlist or holds this one.
                boolean playingCurrentPlaylist;

                playingCurrentPlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder sortOrder = getSortMode();

                // Unlike LOADED, the spinner below is stopped even when the service published no
                // playlist.
                Playlist newPlaylist = Audio460221_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = sortOrder;

                    syncServicePlaylist(Audio460221.this.playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    // Also hands the playlist over when the service had none yet, so playback
                    // continues on the expanded copy.
                    if (playingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner was started by expandPlaylist, so the end of an expansion is where
                // it stops.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev756127.app887496.Audio460221.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev756127.app887496.Audio460221.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must hold the exact name of a PlaylistStatus constant, because
                // valueOf rejects any other text.
                String statusValue = intent.getStringExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.STATUS");

                if (statusValue != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status)
                    {
                        case ERROR_LOADING: break;
                        case ERROR_SAVING: break;
                        // Only expansion errors touch the spinner, because only an expansion
                        // starts it. Load and save errors are accepted silently.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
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
     * Gets playback broadcasts from AudioService while the activity is started. It updates the
     * title, time texts, seek bar, play or pause visibility and the time blink.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts from a service playing another playlist, or arriving before a service or
            // playlist exists, are ignored so they can't overwrite this screen.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev756127.app887496.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.STATE");
                intent.getIntExtra("com.mivorio.dev756127.app887496.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                // Enable/disable Play/Pause buttons
                switch (state) {
                    // A new track is loading: show its title, switch to the pause button, and
                    // reset the elapsed time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Passing true shows the pause button, because updatePlayPauseButtons also
                        // confirms that this playlist is playing.
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused shows the play button and starts the elapsed-time blink, which stays
                    // on until Preparing, Playing or Stopped stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    case Stopped:
                        // onStop clears the seekBar reference, so it is looked up again before it
                        // is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is cleared unless it already shows the "no track" text, which
                        // is kept.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change. This relies on recycler having been
                // set in onCreate.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
             else if ("com.mivorio.dev756127.app887496.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra is in the same units as the seek bar maximum, which
                // updatePlaybackUi takes from getDuration.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev756127.app887496.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev756127.app887496.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String txt = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.NOW_PLAYING_TEXT");
                // Empty or missing text turns into the "no track" string. When the service is
                // already stopped and the title differs from "no track", the incoming text is
                // replaced by an empty string instead of being shown.
                if (txt == null || txt.length() == 0) {
                    txt = Audio460221.this.getString(R.string.no_track);
                } else {
                    // Make sure text wasn't delayed from a previous track.
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    txt = "";
                                }
                            }
                        }
                    }
                }
                // setTrackTitle also stores the text in statusText, which other checks compare
                // against the "no track" string.
                setTrackTitle(txt);
            } else if ("com.mivorio.dev756127.app887496.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev756127.app887496.broadcast.ERROR".equals(action)) {
                // A non-null error message takes the place of the track title; without a message
                // the title stays as it is.
                String msg = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. A disconnect only clears
     * serviceBound, so the reference can outlive the connection.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound becomes true on connection. serviceBinding is true from the bindService call
     * onward, so onStart doesn't bind twice and onStop still unbinds a bind that hasn't connected
     * yet.
     */
    private boolean serviceBound;
    private boolean serviceBinding = false;
    /**
     * True between the cache service's onServiceConnected and onStop or a disconnect; onStart only
     * binds while it is false.
     */
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;

    /**
     * The playlist shown in the list. After onServiceConnected it can be the very object the
     * service holds, so index and state changes on either side are shared.
     */
    private Playlist playlist;
    private CacheHelper cacheHelper;
    /**
     * True when tracks go through the playlist manager's load, expand and save requests instead of
     * being built directly. It is restored from saved state and decides whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;

    protected RecyclerView recycler;

    private boolean pendingFirstTrack;
    /**
     * Set in onCreateOptionsMenu when the refresh item is kept, and null otherwise. Spinner calls
     * do nothing to the menu while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Holds a spinner request made before the menu existed. onCreateOptionsMenu honours it once
     * the refresh item is found.
     */
    private boolean startSpinnerWhenMenuReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is true for expandable
     * playlists and restored across recreation.
     */
    private boolean refreshActionReady;

    protected LinearLayoutManager layoutManager;

    /**
     * Together with pendingTrackIndex, this carries a ringtone request through the write-settings
     * screen and the storage permission dialog. -1 means no request. Codes 1, 2 and 3 stand for
     * ringtone, notification and alarm.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the one on
     * screen.
     */
    private android.widget.Toast toast = null;

    /**
     * Defaults until applyThemeColors sets them. primaryColor tints the controls and active
     * indicators, and secondaryColor tints inactive indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Looked up in onCreate the first time, then used for the app-name fallback in share texts.
     */
    private int defaultNameResId = -1;

    /**
     * These flags gate both the creation of the matching context menu items and the handling of
     * their selection.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When true, the share item is forced into the action bar; otherwise onCreateOptionsMenu
     * removes it.
     */
    private boolean shareActionEnabled = true;

    private int lastRotation = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio460221_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Gives "audio_event", since "Audio" is lowercased before the suffix is added.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into its label for the error toasts in setRingtone. Any other
     * type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reports true when there is no TelephonyManager, and false only for PHONE_TYPE_NONE. The
     * ringtone menu item and the ringtone setting are refused when this is false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            return true;
        }

        if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing with back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pending request is stored before the dialog appears. After the user returns from the
     * system settings screen, onActivityResult with request code 50 picks it up. Cancel, back or a
     * dismissal clears it.
     */
    private void requestWriteSettingsPermission(int permissionCode, int trackIndex) {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen on this app's own
                                // write-settings entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev756127.app887496"));
                                startActivityForResult(intent, 50);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step of setting a sound. If storage access is granted, the sound is set at once.
     * Otherwise the permission is requested, after an explanation dialog when the system asks for
     * one, and the answer arrives in onRequestPermissionsResult under the same code.
     */
    private void requestStoragePermissionAndSet(int permissionCode, int trackIndex) {
        // Stored first so the rationale dialog's request, and the permission result, can find the
        // code and track again.
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;

        // Do we have permission to save to the external storage?
        if (ContextCompat.checkSelfPermission(Audio460221.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation to the user?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio460221.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested again
                // once the user confirms.

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio460221.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio460221.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        } else {
            // Permission was granted at some point.
            switch (permissionCode) {
                // Example: code 2 from the notification menu item becomes setRingtone(trackIndex,
                // TYPE_NOTIFICATION); an unknown code sets nothing.
                case 1:
                    // setRingtone takes the position first and the RingtoneManager type second.
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Only the granted path clears the request here. The other paths clear it in
            // onRequestPermissionsResult or in the dialog listeners.
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The text is stored in statusText even when no view is found, so it survives into saved
     * state. The view is looked up lazily because onStop and playTrackAt set trackTitleView to
     * null.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * The last title text; it is compared with the "no track" string in several places and saved
     * in onSaveInstanceState.
     */
    private String statusText;

    /**
     * Cached view references, found lazily. trackTitleView and seekBar are cleared in onStop and
     * looked up again later.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Track index from the AutoPlayTrack intent extra, with -1 meaning none. It is used once, by
     * onServiceConnected or by refreshAdapter, whichever first has both a service and a playlist.
     */
    private int autoPlayTrack = -1;

    /**
     * Ticks of blinkTimer toggle the visibility of the elapsed-time view until stopTimeBlink runs.
     */
    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The timer is stopped and the view shown again only once currentTimeView has been looked up,
     * so the time is never left hidden.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With the refresh item present, its action view is expanded as the spinner right away.
     * Otherwise the request is kept in startSpinnerWhenMenuReady for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean useXmlLayoutSpinner = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            useXmlLayoutSpinner = false;
        }

        // False after a direct expand, so onCreateOptionsMenu won't expand again.
        startSpinnerWhenMenuReady = useXmlLayoutSpinner;
    }

    /**
     * Collapses the spinner action view and drops any request still waiting for the menu.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startSpinnerWhenMenuReady = false;
    }

    /**
     * Next visibility to apply. It starts false, so the first tick after startTimeBlink hides the
     * elapsed time.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity and used to post track-info results and failures, so the dialog
     * work runs on that handler's thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service position once a second while it is playing and shows it. The chain ends on
     * the first run that finds no service, no seek bar, or no playback.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int pos = audioService.getCurrentPosition();
            // -1 means the service has no position; the time text then shows 0:00.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }

            // The runnable reposts itself through the seek bar. updatePlaybackUi starts a chain
            // each time it sees playback.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible, so a paused track
     * blinks. stopTimeBlink forces the view back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        // Toggled after the view is updated, so each tick inverts the previous
                        // one.
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Created each time the cache service connects, and cancelled and dropped in onStop.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;

    /**
     * Background pass that makes the cache service's records for every track match the files on
     * disk and the current playback. It returns a Boolean telling onPostExecute whether rows must
     * be redrawn. It reads the activity's fields directly, from its worker thread.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Must be set before execute, as cacheServiceConnection does, because doInBackground reads
         * every value through it.
         */
        Audio460221 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean playlistChanged = false;

            // Without a playlist or a bound cache service nothing is checked, and false is
            // returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // With a bound audio service the pass also sets play, stream and pause marks.
                // Without one, the else branch only fixes downloaded flags.
                if (activity.audioService != null) {
                    // When another playlist is playing, currentItem is AudioItem.empty(). The
                    // isPlayingThisPlaylist checks further down keep every row of this playlist
                    // from being treated as current.
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    // Checked for each track so that a cancel from onStop ends the loop early.
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem resultItem = activity.playlist.getItem(i);
                        if (resultItem == null) {
                            continue;
                        }

                        // The track's uri is the key for every cache service call and for the file
                        // check.
                        String key = resultItem.uri;
                        boolean isCurrentItem = resultItem.isSameAs(currentItem);

                        // Only entries the cache service reports ready are compared with disk.
                        // Others can still get a playback mark further down.
                        if (activity.audioCacheService.isReady(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);

                            if (cacheItem.flagged) {
                                if (!(cacheEnabled && activity.cacheFileExists(key))) {
                                    activity.audioCacheService.setFlag(key, false);
                                    playlistChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Example: with caching disabled, a DOWNLOADED entry is reset to
                                // NONE; with caching enabled and the file present, it is flagged.
                                // Both cases count as a change.
                                if (cacheEnabled && activity.cacheFileExists(key)) {
                                    activity.audioCacheService.setFlag(key, true);
                                } else {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                playlistChanged = true;
                            }

                            // The state comes from the cacheItem fetched above, before any of the
                            // setFlag or setStatus calls in this pass.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading only when auto-download is on, and
                            // only for cacheable tracks that are not live streams.
                            if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (resultItem.isCacheable() && !resultItem.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(resultItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                // A PLAYING or STREAMING mark left on a track that isn't the
                                // current one of this playlist is turned into STOPPED.
                                activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                playlistChanged = true;
                            }
                        }

                        // The current track's mark follows the service: STREAMING or PLAYING while
                        // playing, and PAUSED when paused. In any other state, continue leaves the
                        // mark and the change flag unchanged.
                        if (isPlayingThisPlaylist && isCurrentItem) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                state = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setStatus(key, state);
                            playlistChanged = true;
                        }
                    }
                } else {
                    // Same flag fixes as above but with no playback marks. Each continue skips the
                    // change flag when nothing was altered; a flagged entry with its file present,
                    // for example, changes nothing.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem resultItem = activity.playlist.getItem(i);
                        if (resultItem == null) {
                            continue;
                        }

                        String key = resultItem.uri;

                        if (activity.audioCacheService.isReady(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);

                            // A flagged entry keeps its flag while caching is on and its file
                            // exists; otherwise the flag is removed.
                            if (cacheItem.flagged) {
                                if (cacheEnabled && activity.cacheFileExists(key)) {
                                    continue;
                                }
                                activity.audioCacheService.setFlag(key, false);
                            } else {
                                // Unflagged entries are only touched when they are DOWNLOADED.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (cacheEnabled && activity.cacheFileExists(key)) {
                                    activity.audioCacheService.setFlag(key, true);
                                } else {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                            }

                            // Reached only after a setFlag or setStatus call in this branch.
                            playlistChanged = true;
                        }
                    }
                }
            }

            // The Boolean is boxed so it fits the Object result type of this task.
            return Boolean.valueOf(playlistChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean refreshRecycler = (Boolean) result;

            // Rows are redrawn only when something changed and the recycler still exists.
            if (!isCancelled() && refreshRecycler && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * This returns false for a null or empty key, for a key with no file and when the cache
     * service is not bound.
     */
    private boolean cacheFileExists(String key) {
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getPath(key)).exists();
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 come from requestStoragePermissionAndSet. On a grant, the stored track
        // becomes a ringtone, notification sound or alarm sound; any other code goes to the
        // superclass.
        switch (requestCode) {
            // If request is cancelled, the result arrays are empty.

            case 1:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        // The request is cleared for every code, both granted and refused.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // If write access is now granted and a request is still pending, the chain
                // continues with the storage permission step for the same code and track.
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A value of -1 means no explicit text colour: the colour is then taken from the toolbar
     * theme. If that theme is missing, the previous primaryColor is kept. The secondary colour is
     * derived from the primary one and tints the shuffle and repeat indicators.
     */
    private void applyThemeColors(int primaryColor) {
        // -1 asks for the toolbar theme's text colour. Example: onCreate calls
        // applyThemeColors(-1), and a later swatch callback can pass a concrete colour.
        if (primaryColor == -1) {
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }

        // Starts equal to the primary colour, so without a toolbar theme the inactive indicators
        // look the same as the active ones.
        this.secondaryColor = this.primaryColor;

        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, resId), this.primaryColor);
        }

        ImageView icon;

        // Each view is looked up and tinted only if it exists in the inflated layout.
        icon = ((ImageView) findViewById(R.id.play));
        if (icon != null) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = ((ImageView) findViewById(R.id.pause));
        if (icon != null) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text;

        text = ((TextView) findViewById(R.id.track_title));
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }

        text = ((TextView) findViewById(R.id.time_current));
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }

        icon = ((ImageView) findViewById(R.id.prev));
        if (icon != null) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = ((ImageView) findViewById(R.id.next));
        if (icon != null) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = ((ImageView) findViewById(R.id.indicator_shuffle));
        if (icon != null) {
            icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = ((ImageView) findViewById(R.id.indicator_repeat));
        if (icon != null) {
            icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = ((TextView) findViewById(R.id.time_total));
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track is not a live stream, and that a ringtone has telephony. Each failure
     * shows a toast. On success it starts SetRingtoneService with the item, playlist folder and
     * type; its result comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int pos, int type) {
        String state = Environment.getExternalStorageState();
        AudioItem resultItem;
        String msg;

        // Example: with no mounted storage and TYPE_ALARM, the toast names the alarm sound label
        // from getRingtoneTypeName.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        resultItem = null;
        // An out-of-range position leaves resultItem null, which gives the "could not get selected
        // item" toast.
        if (playlist.isValidIndex(pos)) {
            resultItem = playlist.getItem(pos);
        }

        if (resultItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (!resultItem.type.isLiveStream()) {
            // Only the ringtone type is refused on devices without a phone; notification and alarm
            // sounds are still allowed.
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                // The folder goes along so the service can locate the file of an asset track.
                Intent intent = new Intent(Audio460221.this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev756127.app887496.SetRingtoneService.AUDIO_ITEM", resultItem);
                intent.putExtra("com.mivorio.dev756127.app887496.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev756127.app887496.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        } else {
            // Live streams can't become a sound of any type.
            msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the "listening to" text for sharing. Example: title "Song", no artist, album "LP",
     * genre "Rock" gives "Song (LP, Rock)"; with artist "Band" it gives "Song (Band, LP, Rock)".
     * With an empty title only the uri is used, and a null item gives an empty name inside the
     * template.
     */
    private String describeTrack(AudioItem item) {
        String title = "";

        if (item != null) {
            // Without a title the uri alone stands for the track, with no extras in brackets and
            // no uri appended twice.
            if (item.title == null || item.title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                }
            } else {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasGenre;
                String artist;
                String album;
                String genre;

                artist = item.artist;
                hasArtist = (artist != null && artist.length() > 0);
                album = item.album;
                hasAlbum = (album != null && album.length() > 0);
                genre = item.genre;
                hasGenre = (genre != null && genre.length() > 0);

                title = item.title;

                // The brackets appear only when at least one of artist, album or genre is
                // non-empty.
                if (hasArtist || hasAlbum || hasGenre) {
                    title = title + " (";

                    // The first field present starts the list without a comma; each later one is
                    // prefixed with ", ".
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasGenre) {
                            title = title + ", " + genre;
                        }
                    } else if (!hasAlbum) {
                        // Neither artist nor album: the genre alone goes inside the brackets.
                        if (hasGenre) {
                            title = title + genre;
                        }
                    } else {
                        title = title + album;
                        if (hasGenre) {
                            title = title + ", " + genre;
                        }
                    }

                    title = title + ")";
                }

                // Remote tracks add their uri after a space so the shared text carries a link to
                // the stream or file.
                if (item.isRemote()) {
                    if (title.length() > 0) { title = title + " "; }
                    title = title + item.uri;
                }
            }
        }

        // The name is placed in the listening_to format string.
        return getString(R.string.listening_to, title);
    }

    /**
     * Null or empty messages are ignored. The one Toast is created lazily and then reused for
     * every later message.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A named preference file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences(MODE_PRIVATE), which holds the list position and playback fields.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev756127.app887496.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. The fallback below, to the playlist's mode and
     * then the service's, is only used when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs;
        Playlist.RepeatMode repeatMode;

        repeatMode = null;
        prefs = getPrefs();
        if (prefs != null) {
            // The stored string must name a RepeatMode constant, because valueOf rejects any other
            // text.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Fallback order: OFF, replaced by the playlist's mode when a playlist exists, otherwise
        // by the service's mode when a service is bound.
        if (repeatMode == null) {
            repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
        }

        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default; the stored name
     * must match a PlaylistOrder constant.
     */
    private Playlist.PlaylistOrder getSortMode() {
        SharedPreferences prefs;
        Playlist.PlaylistOrder playlistOrder;

        playlistOrder = null;
        prefs = getPrefs();
        if (prefs != null) {
            playlistOrder = Playlist.PlaylistOrder.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }

        // Same fallback chain as the repeat mode: SEQUENTIAL, then the playlist's order, then the
        // service's.
        if (playlistOrder == null) {
            playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
            if (playlist != null)
            {
                playlistOrder = playlist.order;
            }
            else if (audioService != null)
            {
                playlistOrder = audioService.getPlaylistOrder();
            }
        }

        return playlistOrder;
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator, stores it, and
     * shows msg when it isn't empty. The menu passes null, so it shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs;
        prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor;
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so getRepeatMode sees the new value right away.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the order on the activity's playlist and on the service's playlist, shuffling when
     * SHUFFLE is chosen, then updates the indicator and stores the choice. Switching to SEQUENTIAL
     * only changes the order field here.
     */
    private void setSortMode(Playlist.PlaylistOrder playlistOrder, String msg) {
        if (playlist != null)
        {
            playlist.order = playlistOrder;
            // Each SHUFFLE call reshuffles, even when the order was already SHUFFLE.
            if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist;
        if (audioService != null)
        {
            audioPlaylist = audioService.getPlaylist();
        }
        else
        {
            audioPlaylist = null;
        }

        // The service's playlist is updated even when it belongs to another screen.
        if (audioPlaylist != null)
        {
            audioPlaylist.order = playlistOrder;

            // The service's copy is only shuffled when it isn't the one shuffled above.
            if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE && ((playlist == null) || !audioPlaylist.hasSameOrder(playlist)))
            {
                audioPlaylist.shuffle();
            }
        }

        // The indicator reflects the argument, not the stored value, so it changes before the
        // preference is written.
        updateShuffleIndicator(playlistOrder);

        SharedPreferences prefs;
        prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor;
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistOrder.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both indicators are drawn from the stored modes, so they match what the getters return.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSortMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Only tints and icons change; the button stays clickable in every mode.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder playlistOrder) {
        ImageButton shuffleButton;

        shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int viewColor;

            // In SHUFFLE the current icon is kept and only the tint changes to the primary colour.
            // SEQUENTIAL resets the icon and dims it with the secondary colour.
            switch (playlistOrder)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    viewColor = secondaryColor;
                    break;

                case SHUFFLE:
                    viewColor = primaryColor;
                    break;

                // Any order other than SEQUENTIAL or SHUFFLE is drawn like SEQUENTIAL and returns
                // early.
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(viewColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK shows the repeat-one icon in the primary
     * colour, and ALL_TRACKS shows the plain icon in the primary colour. Any other mode is drawn
     * like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int viewColor;

            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    viewColor = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    viewColor = primaryColor;
                    break;

                // The colorPrimary filter set in this case is replaced by the final setColorFilter
                // below, so ALL_TRACKS ends up tinted with primaryColor.
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            ThemeUtils.getAttributeColor(Audio460221.this,
                                    R.attr.colorPrimary));
                    viewColor = primaryColor;
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // The shared tint for the cases that break out of the switch.
            repeatButton.setColorFilter(viewColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Order: the superclass builds the content, the controls stub is inflated and wired, the
     * recycler is set up, saved state is restored, and the autoplay extra is read. Then the
     * playlist source is chosen: the manager service for expandable playlists, or resource arrays
     * built directly. Theme colours are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio460221_activity_title);

        // Controls live in a ViewStub, so their views only exist after inflate. The findViewById
        // calls below depend on this step.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View vw = stub.inflate();
            // A failed inflate hides the stub, and the null checks below skip the missing
            // controls.
            if (vw == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Set prev/next onClick handlers.

        View view;

        view = findViewById(R.id.prev);
        if (view != null) { view.setOnClickListener(this); }

        view = findViewById(R.id.next);
        if (view != null) { view.setOnClickListener(this); }

        view = findViewById(R.id.indicator_shuffle);
        if (view != null) { view.setOnClickListener(this); }

        view = findViewById(R.id.indicator_repeat);
        if (view != null) { view.setOnClickListener(this); }

        // The recycler is assumed present; several methods use it without a null check.
        recycler = (RecyclerView) findViewById(R.id.recycler);

        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // -1 marks the name as not yet looked up.
        if (defaultNameResId == -1) {
            defaultNameResId = AppNames.getDefault(this);
        }

        boolean startedTrackInfoTask = false;

        // Restores the track-info dialog state, title text, spinner flags and expandable flag from
        // a previous instance.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A dialog on screen or a fetch in progress forces a fresh playlist load further down.
            startedTrackInfoTask = showingTrackInfo || (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is pushed to the view at once so the screen doesn't flash "no
            // track".
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) { setTrackTitle(statusText); }

            startSpinnerWhenMenuReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionReady = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent;
        intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; the track is played once a service and a playlist are
            // both present.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Set false here; onServiceConnected and refreshAdapter clear it again once it has been
        // used.
        pendingFirstTrack = false;

        // When the manager is already loading or expanding, as after a recreation mid-request, no
        // new request goes out and its reply reaches PlaylistManagerReceiver.
        if (!Audio460221_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Whether the playlist is expandable is decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio460221_track_types,
                    R.array.Audio460221_track_files);

            if (playlistExpandable) {
                // Show the Refresh button.
                refreshActionReady = true;
                // Reload the playlist if it's older than a day, or always while track info is pending.
                long maxAgeMillis;
                // 86400000 ms is 24 × 60 × 60 × 1000.
                maxAgeMillis = 86400000; // one day

                // Example: a track-info dialog restored on rotation gives maxAgeMillis 0 instead
                // of one day.
                if (showingTrackInfo || startedTrackInfoTask) {
                    maxAgeMillis = 0;
                }

                // The manager replies PLAYLIST_LOADED with the saved file, or PLAYLIST_NOT_LOADED,
                // which leads to expandPlaylist.
                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                // Non-expandable playlists are built in place from the title, file, description
                // and type arrays, so the list fills at once with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The same prefix, expansion mode and id are set in expandPlaylist, so both routes
                // build matching playlists.
                expander.resourcePrefix = "Audio460221/playlist_" + "887496_756127_460221";

                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Audio460221_track_files, R.array.Audio460221_track_titles,
                        R.array.Audio460221_track_descriptions, R.array.Audio460221_track_types);

                trackExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                trackExpander.order = getSortMode();
                trackExpander.repeatMode = getRepeatMode();
                // The class name is used as the playlist id here and in expandPlaylist.
                trackExpander.id = getClass().getName();

                // refreshAdapter creates the PlaylistAdapter on this first call.
                playlist = trackExpander.build();
                refreshAdapter();
            }
        } else {
            // Hidden or destroyed while expanding?
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these flags; after recreation the restored values
                // are kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio460221_track_types,
                        R.array.Audio460221_track_files);

                refreshActionReady = playlistExpandable;
            }

            // Resumes the spinner for an expansion still running in the manager.
            if (Audio460221_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The rotation is recorded at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colours apply until onToolbarSwatchReady provides concrete ones.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * On connection it refreshes the controls and restarts the blink for a paused track of this
     * playlist. It gives the service this playlist if the service has none, or adopts the
     * service's instance when both hold the same playlist. Then it plays the autoplay track or the
     * pending first track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes out of the binder's serviceRef, and the null checks below allow
            // for get() returning nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Before the playlist is adopted, isPlayingThisPlaylist is only true when the service
            // already holds the same playlist.
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();

                // setAutoResume(false) goes with each handover in this method.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // The service has no playlist yet; give it this one.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    // A service busy with another playlist keeps it; this playlist replaces it
                    // only when a track is played from here.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // Sharing one instance keeps the current index and playback state shown in
                        // the rows in step with the service.
                        playlist = audioPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        // The adapter was built on the old instance and has to be pointed at the
                        // shared one.
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // An autoplay track takes priority over the pending first track, and both are
                // cleared so neither runs again on a later connection.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingFirstTrack = false;
                } else if (pendingFirstTrack) {
                    playTrackAt(0);
                    pendingFirstTrack = false;
                }
            }

            // Indicators are redrawn from the stored modes whether or not a playlist exists.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection it opens "audio_cache.dat", calls mergeAndDelete with "Audio460221_cache.dat",
     * then starts a PlaylistCacheSyncTask to check the playlist's cache entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The cache file is opened before the sync task starts, because the task queries
            // entries right away.
            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio460221_cache.dat");

            // The activity is handed to the task before execute, since doInBackground reads every
            // value through it.
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Audio460221.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * A swatch of -1 leaves the controls background unchanged. textColor goes to applyThemeColors,
     * where -1 means "use the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 is the "no swatch" value.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Tints are applied after the background so the text colour fits the swatch.
        applyThemeColors(textColor);
    }

    /**
     * Binds to the audio and cache services unless already bound or binding, and registers the
     * three broadcast receivers if they aren't registered. Receivers and bindings are undone in
     * onStop, so this runs each time the activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stays true until onStop, which stops a second bind before
        // onServiceConnected has run.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the audio service if it isn't running; the intent carries
            // the START action and player type 0.
            Intent intent = new Intent("com.mivorio.dev756127.app887496.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev756127.app887496.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Rebinds the cache service whenever it isn't bound; its connection starts a new sync pass
        // each time.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // A null field means not registered; onStop unregisters and nulls each receiver.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev756127.app887496.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev756127.app887496.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev756127.app887496.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev756127.app887496.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev756127.app887496.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev756127.app887496.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev756127.app887496.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev756127.app887496.Audio460221.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev756127.app887496.Audio460221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev756127.app887496.Audio460221.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev756127.app887496.Audio460221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev756127.app887496.Audio460221.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Shows the idle state until a service connects, because audioService is null or from an
        // earlier connection.
        updatePlaybackUi();
    }

    /**
     * Asks the manager service to read Audio460221_playlist.json. The age limit is given in
     * milliseconds, and the reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev756127.app887496.Audio460221.PlaylistManager.action.LOAD",
                null, this,
                Audio460221_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.FILENAME", "Audio460221_playlist.json");
        // onCreate passes one day, or 0 while a track-info dialog is shown or pending; onRestart
        // passes one day.
        loadIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Brings the seek bar, times, title and play or pause buttons in line with the service.
     * Without a service playing this playlist, everything resets to idle. It also installs the
     * seek listener and starts progress polling while playing.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Idle means zero progress, 0:00 for both times, the "no track" title, no blink and
            // redrawn rows.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            // Duration and position are read only once the player is prepared; until then the bar
            // stays at 0.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when none is shown or it reads "no
                // track", so an error message or stream text already on screen stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String timeText;
                // -1 means no position yet and is shown as 0:00, as is a -1 duration.
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    timeText = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }

                setCurrentTimeText(timeText);

                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    timeText = TimeFormatter.format(totalTime);
                } else {
                    timeText = "0:00";
                }

                setTotalTimeText(timeText);

                // Polling runs only while playing; the Playing broadcast calls this method again
                // when playback resumes.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is installed again on every call, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser keeps the setProgress calls from polling and broadcasts from
                    // causing seeks of their own. A drag seeks the service only while it plays
                    // this playlist.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The final play or pause state follows isPlaying, checked again against this playlist
            // inside.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when isPlaying is true and the
     * service plays this playlist; for example, isPlaying true while the service plays another
     * playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean shouldSwapButtons = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (shouldSwapButtons) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (shouldSwapButtons) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Prev and next go to the service when it plays this playlist, and otherwise move this
     * playlist's own cursor and redraw the rows. Play hands this playlist to the service and
     * starts at its current index. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        Intent intent;

        switch (v.getId()) {
            case R.id.prev:
                // A true result guarantees a bound service, so its action name and class can be
                // used.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio460221.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // The service gets this playlist before the play intent, so TRACK_INDEX refers to the
            // right list.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int startIndex;
                    if (playlist != null) {
                        // Without a playlist the service is asked to start at index 0.
                        startIndex = playlist.getCurrentIndex();
                    } else {
                        startIndex = 0;
                    }
                    intent.putExtra("com.mivorio.dev756127.app887496.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.mivorio.dev756127.app887496.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio460221.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Any order other than SEQUENTIAL switches back to SEQUENTIAL, with matching toasts.
            case R.id.indicator_shuffle: {
                Playlist.PlaylistOrder playlistOrder = getSortMode();
                if (playlistOrder == Playlist.PlaylistOrder.SEQUENTIAL) {
                    playlistOrder = Playlist.PlaylistOrder.SHUFFLE;
                    setSortMode(playlistOrder, getString(R.string.audio_shuffle_is_on));
                } else {
                    playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
                    setSortMode(playlistOrder, getString(R.string.audio_shuffle_is_off));
                }
            }
            break;

            // Example: ONE_TRACK becomes ALL_TRACKS and toasts "repeating all songs"; a mode
            // outside the three is left unchanged.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }

                break;

            default:
                break;
        }
    }

    /**
     * True only with a bound service, a playlist, and isSamePlaylist confirming the service's
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the sync
     * task, unbinds both services, unregisters the receivers, drops cached views and collapses the
     * spinner. onStart restores the bindings and receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy keeps this copy from competing with the one
        // it is writing.
        if (playlistExpandable) {
            if (!Audio460221_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // cancel(true) makes the loop's isCancelled checks end the pass.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still in progress is unbound as well, since bindService was already called.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear widget references.
        trackTitleView = null;
        // Both views are looked up again the next time they are needed.
        seekBar = null;

        // The spinner is collapsed here; onCreate restarts it if the manager is still expanding.
        stopRefreshSpinner();
    }

    /**
     * Saves the first fully visible row, for refreshAdapter to scroll back to, along with the
     * playlist's playback state and current index, in the activity's own preference file.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION, for example with an empty list, is stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences prefs;
        // The activity-scoped file, not getPrefs, so the repeat and order keys stay separate.
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor;
            editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);

                // Without a playlist only the list position is written.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * The playlist goes through the manager's static setter and the intent carries only the file
     * name, so the setter must be called before the service starts.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev756127.app887496.Audio460221.PlaylistManager.action.SAVE",
                null, this,
                Audio460221_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.FILENAME", "Audio460221_playlist.json");
        Audio460221_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Prepares the comparisons made below.
                Playlist.prepareComparison();
                // If the service already holds an identical playlist, only the playback state is
                // copied; no index work is done.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A service busy with another playlist is left untouched and doesn't receive
                    // the new one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is reused as is when it still points at the service's
                    // current item. Otherwise the current item is searched for in the new
                    // playlist, first as an item and then by uri. Example: index 2 holds a
                    // different item, the track is found at 5, and 5 becomes current. If it isn't
                    // found, -1 leaves the index alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index outside the new playlist is ignored.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service holds a playlist, even when it was identical.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also hands the new playlist to a service that had none.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share item is forced into the action bar or removed, and the refresh item is kept or
     * removed depending on refreshActionReady. A spinner request made before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareMenuItem;

        // The icon and show-as-action calls are repeated inside a nested check of the same item.
        if (shareActionEnabled) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The item reference is kept so the spinner helpers can expand and collapse its action
        // view.
        if (refreshActionReady) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Starting the spinner here clears startSpinnerWhenMenuReady, since the item now
            // exists.
            if (startSpinnerWhenMenuReady) { startRefreshSpinner(); }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the share, stop, refresh, shuffle and repeat menu items. Shuffle items, repeat items
     * without a playlist, and unknown items also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
            {
                String shareText = "";

                // With a prepared service, the text is built from its now-playing text plus the
                // uri of a remote track. For example, a remote track whose text reads "no track"
                // gives only the uri.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the text comes from the playlist's current
                    // track, provided one is selected.
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                // An empty text falls back to "listening to" with the app's default name.
                if (shareText.length() == 0) {
                    String appDefaultName = AppNames.getName(this, defaultNameResId);
                    shareText = this.getString(R.string.listening_to, appDefaultName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
            }
            break;

            case R.id.stop:
            {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;

            // The scroll position is saved first, so refreshAdapter scrolls back after the
            // expansion reply.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // consumed stays false so the superclass also gets the item after the order changes.
            case R.id.shuffle_mode_on:
                setSortMode(Playlist.PlaylistOrder.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_off:
                setSortMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                consumed = false;
                break;

            // Without a playlist the repeat items do nothing here and go to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;

            default:
                consumed = false;
                break;
        }

        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * Stores the track-info dialog state, spinner and refresh flags, the expandable flag and the
     * title text; onCreate reads them back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is only written when a fetch is in progress, and it must be Parcelable.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is captured only while it is shown; otherwise the last stored
        // value is kept.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Lets a new instance restart a spinner or keep the refresh item before the menu exists.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startSpinnerWhenMenuReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionReady);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Dialog 2 shows the track info view, and dialog 3 is the progress dialog used during a fetch.
     * Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The view is inflated once per dialog creation; onPrepareDialog fills it each time
            // the dialog is shown.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag stops a recreated activity from reopening the
                                // dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Cancelling aborts the fetch, forgets the pending item and removes the dialog, but
            // only when a task is running.
            case 3:
                ProgressDialog progressDialog;

                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog drops the cached dialog, so the next showDialog(3) creates
                        // it again.
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default: dialog = super.onCreateDialog(id); break;
        }

        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, with each empty field's heading, rule and text
     * hidden. Dialog 3 starts the fetch for pendingItem: stream info for live streams, asset info,
     * or remote info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        View view;

        switch (id) {
            case 2:
                // Nothing is filled unless the dialog is meant to be shown and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                view = trackInfoView;
                TextView titleText;
                titleText = (TextView) view.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;

                    // An empty title shows the "track has no title" string instead of a blank
                    // line.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = trackInfoTitle;
                    }

                    titleText.setText(title);
                }

                View artistHeading = view.findViewById(R.id.artist_heading);
                View artistLine = view.findViewById(R.id.artist_line);
                TextView artistText = (TextView) view.findViewById(R.id.artist_text);
                // Each optional field follows the same pattern: when it is empty, its heading,
                // line and text are hidden, and otherwise they are shown with the value.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }
                else {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = view.findViewById(R.id.album_heading);
                View albumLine = view.findViewById(R.id.album_line);
                TextView albumText = (TextView) view.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumText != null) { albumText.setVisibility(View.GONE); }
                }
                else {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = view.findViewById(R.id.year_heading);
                View yearLine = view.findViewById(R.id.year_line);
                TextView yearText = (TextView) view.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearText != null) { yearText.setVisibility(View.GONE); }
                }
                else {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutCastHeading = view.findViewById(R.id.shoutcast_heading);
                View shoutCastLine = view.findViewById(R.id.shoutcast_line);
                TextView shoutCastText = (TextView) view.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutCastHeading != null) { shoutCastHeading.setVisibility(View.GONE); }
                    if (shoutCastLine != null) { shoutCastLine.setVisibility(View.GONE); }
                    if (shoutCastText != null) { shoutCastText.setVisibility(View.GONE); }
                }
                else {
                    if (shoutCastHeading != null) { shoutCastHeading.setVisibility(View.VISIBLE); }
                    if (shoutCastLine != null) { shoutCastLine.setVisibility(View.VISIBLE); }
                    if (shoutCastText != null) {
                        shoutCastText.setText(trackInfoShoutcast);
                        shoutCastText.setVisibility(View.VISIBLE);
                    }
                }

                View descHeading = view.findViewById(R.id.description_heading);
                View descLine = view.findViewById(R.id.description_line);
                TextView descText = (TextView) view.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descHeading != null) { descHeading.setVisibility(View.GONE); }
                    if (descLine != null) { descLine.setVisibility(View.GONE); }
                    if (descText != null) { descText.setVisibility(View.GONE); }
                }
                else {
                    if (descHeading != null) { descHeading.setVisibility(View.VISIBLE); }
                    if (descLine != null) { descLine.setVisibility(View.VISIBLE); }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits until the view has been laid out, so scrollTo has
                            // content to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                break;

            case 3: {
                // With no pending item the dialog has nothing to fetch. It is removed, with a
                // toast, in a posted runnable because removing it inside onPrepareDialog would act
                // on the dialog while it is still being set up.
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio460221_TrackInfoFailure(this));
                    }
                }

                else if (item.type.isLiveStream()) {
                    // A stream page is fetched when the uri differs from lastHtml; otherwise the
                    // dialog opens with empty stream info.
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;

                        // The listener gets the activity and the item, so it can call
                        // showTrackInfo when the download finishes.
                        Downloader task = new Downloader(new Audio460221_StreamInfoListener(this, item));
                        activeTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // Empty stream info gives just the item's title and no stream details.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // The item is set again here and cleared when the info arrives or the fetch
                    // fails.
                    pendingItem = item;

                    InfoListener listener = new Audio460221_TrackInfoListener(this, item);

                    // Bundled assets are read through a file descriptor. A folder set on the
                    // playlist is prepended, for example folder "a" and uri "b.mp3" give
                    // "a/b.mp3". An open failure closes the progress dialog
                    // and shows the item's own title and description.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        activeTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioException) {
                            // The fallback runnable is posted, so it runs after onPrepareDialog
                            // returns.
                            ioException.printStackTrace();
                            activeTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio460221_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        // Non-asset tracks are read from their uri in the background.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        activeTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Each time the menu opens, the shuffle and repeat items are checked to match the stored
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem;
        SubMenu subMenu;
        MenuItem itemToCheck;
        int itemId;

        subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            subMenu = subMenuItem.getSubMenu();

            if (subMenu != null) {
                // Any order other than SEQUENTIAL checks the shuffle-on item.
                if (getSortMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }

                itemToCheck = subMenu.findItem(itemId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            subMenu = subMenuItem.getSubMenu();

            if (subMenu != null) {
                // OFF is the default, so an unmatched mode checks repeat-off.
                itemId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                itemToCheck = subMenu.findItem(itemId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the PlaylistAdapter on the first call and later just swaps in the current playlist.
     * It then scrolls to the saved position and plays the autoplay track, or the pending first
     * track, if allowed.
     */
    private void refreshAdapter() {
        if (recycler == null) {
            return;
        }

        // The activity is passed as context and as both listeners, so row clicks and context menus
        // come back to onItemClick and onCreateItemContextMenu.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(
                    this, this,
                    Audio460221.this, playlist,
                    R.layout.audio_list_row_audio460221));
        } else {
            PlaylistAdapter playlistAdapter;
            // Swapping the playlist keeps the existing adapter and its layout manager.
            playlistAdapter = ((PlaylistAdapter) recycler.getAdapter());

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs;
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The saved index comes from savePlaybackState, with 0 when none is stored.
            int startPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(startPos);
            }
        }

        boolean playingCurrentPlaylist;
        // Autoplay needs both a playlist and a service; otherwise it waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // A track is started only when the service is stopped, or paused on another
                // playlist. Example: the service plays this playlist, so autoPlayTrack is dropped
                // without restarting.
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                // Cleared whether or not it played, so it is used at most once.
                autoPlayTrack = -1;
            } else {
                // Without autoplay or a pending first track, the method returns here and
                // pendingFirstTrack stays as it is.
                if (!pendingFirstTrack) {
                    return;
                }

                // Same start rule as autoplay, but it starts at the first track.
                playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrackAt(0);
                }
            }

            // Reached only through one of the two branches above.
            pendingFirstTrack = false;
        }
    }

    /**
     * Publishes a playlist carrying the prefix, expansion mode, stored order, repeat mode and id
     * through the manager's static setter. It then asks the manager to expand from the four
     * resource arrays and save to Audio460221_playlist.json. The reply is PLAYLIST_EXPANDED or an
     * ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev756127.app887496.Audio460221.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio460221_PlaylistManager.class);

        // These settings match the direct build in onCreate, so both routes give the same kind of
        // playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.resourcePrefix = "Audio460221/playlist_" + "887496_756127_460221";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.order = getSortMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // The built playlist must be set before the service starts, because the intent carries
        // only resource ids and the file name.
        Audio460221_PlaylistManager.setCurrentPlaylist(expander.build());

        // The array ids let the manager read titles, files, descriptions and types itself.
        expandIntent.putExtra(
                "com.mivorio.dev756127.app887496.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio460221_track_files);
        expandIntent.putExtra(
                "com.mivorio.dev756127.app887496.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio460221_track_titles);
        expandIntent.putExtra(
                "com.mivorio.dev756127.app887496.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio460221_track_descriptions);
        expandIntent.putExtra(
                "com.mivorio.dev756127.app887496.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio460221_track_types);

        expandIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.FILENAME", "Audio460221_playlist.json");
        // Saving after expansion is why the EXPANDED branch of the receiver doesn't save.
        expandIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
        startRefreshSpinner();
    }

    /**
     * Expandable playlists follow the manager's stored status: EXPANDED leads to a fresh
     * expansion, and SAVED to a reload limited to one day. Other statuses start nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus =
                    Audio460221_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000); // one day
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the playlist's index first, then asks the adapter for the item. Playback only starts
     * when an item exists and a service is bound; the service gets this playlist and a play intent
     * with the index.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem;
        PlaylistAdapter adapter;
        adapter = (PlaylistAdapter) recycler.getAdapter();
        audioItem = null;
        if (adapter != null) {
            // The adapter reads its playlist, which matches this one after refreshAdapter, so the
            // index set above applies.
            audioItem = adapter.getItem(position);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent;
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The index refers to the playlist just handed over with setPlaylist.
            intent.putExtra("com.mivorio.dev756127.app887496.extra.TRACK_INDEX", position);
            startService(intent);

            // Forces a lookup the next time the title is set.
            trackTitleView = null;

            // After a disconnect the same play intent is used to bind again. When still bound, the
            // controls are refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The group id names the action and the item id carries the row position, which
     * onContextItemSelected reads back. Rows outside the playlist get no menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Group Menu.FIRST + 5 is track info, handled by showing the progress dialog and
                // fetching.
                contextMenu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item needs both the flag and a phone; the other items need only their
            // flags.
            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                contextMenu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                contextMenu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                contextMenu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Track-info state shared by the dialogs, the fetch tasks and saved state. activeTask is the
     * running fetch, which is cancelled on dialog cancel and in onDestroy.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Compared with a stream uri by hasNewHtml to decide whether to download again.
     */
    volatile String lastHtml;
    /**
     * Item waiting for info. It is set before showDialog(3) and cleared when the info arrives, on
     * failure or on cancel.
     */
    AudioItem pendingItem;
    TrackInfoTask activeTask;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedInstance;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True for a non-null url that differs from lastHtml; a null url gives false.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * Called with the result of a fetch. It clears the task state at once and then, on the
     * handler's thread, closes the progress dialog, fills the trackInfo fields and opens dialog 2.
     * Artist, album and year are set empty, so onPrepareDialog hides their rows.
     */
    void showTrackInfo(final AudioItem audioitem, final StreamInfo streamInfo) {

        activeTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posting lets a listener call this from a worker thread while the dialog work runs on
            // the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so a later fetch builds
                    // a new one.
                    removeDialog(3);

                    String shoutCast;
                    String trackInfo;

                    // StreamInfo.empty() is compared by reference, so only that object counts as
                    // "no stream info".
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        // Example: item title "Radio" and song "Tune" give "Radio", a blank line,
                        // then "Tune".
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfo = audioitem.title + newline + newline + streamInfo.getSongTitle();
                        } else {
                            trackInfo = audioitem.title;
                        }

                        // A non-zero status shows "online". The lines after it give current and
                        // unique listeners, peak, maximum and bitrate.
                        shoutCast =
                                getString((streamInfo.status != 0)
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                        getString(R.string.metadata_current_listeners,
                                                Integer.valueOf(streamInfo.currentListeners),
                                                Integer.valueOf(streamInfo.uniqueListeners)) + newline +
                                        getString(R.string.metadata_peak_listeners,
                                                Integer.valueOf(streamInfo.peakListeners)) + newline +
                                        getString(R.string.metadata_max_listeners,
                                                Integer.valueOf(streamInfo.maxListeners)) + newline +
                                        getString(R.string.metadata_bitrate,
                                                Integer.valueOf(streamInfo.bitrate));
                    } else {
                        trackInfo = audioitem.title;
                        shoutCast = "";
                    }

                    // The trackInfo fields are what onPrepareDialog reads and onSaveInstanceState
                    // stores.
                    trackInfoTitle = trackInfo;
                    trackInfoShoutcast = shoutCast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioitem.description;

                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the view instead of skipping
                    // it.
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(audioitem.uri);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saving on pause lets refreshAdapter restore the scroll position the next time it runs.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a running fetch and drops the pending item and the service reference before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }

        pendingItem = null;
        // Nulled so later callbacks see no service.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Sets retainedInstance during a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu, and the group id picks the
     * action. Groups 1 to 3 start the permission chain for a sound type. The function returns true
     * unless it hands the item to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 marks an item with no row position, and those go to the superclass.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        Intent intent;

        switch (groupId) {
            // Example: on API 23 or later without write access, a notification request for row 4
            // first calls requestWriteSettingsPermission(2, 4). Once the settings screen returns,
            // onActivityResult continues with requestStoragePermissionAndSet(2, 4), which ends in
            // setRingtone(4, TYPE_NOTIFICATION).
            case Menu.FIRST:
                if (!ringtoneMenuEnabled) { break; }
                // Write access already granted skips straight to the storage permission step.
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(1, position);
                    break;
                }
                requestWriteSettingsPermission(1, position);
                break;

            case Menu.FIRST + 1:
                if (!notificationMenuEnabled) { break; }
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(2, position);
                    break;
                }
                requestWriteSettingsPermission(2, position);
                break;

            case Menu.FIRST + 2:
                if (!alarmMenuEnabled) { break; }
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(3, position);
                    break;
                }
                requestWriteSettingsPermission(3, position);
                break;

            // Shares the row's describeTrack text, falling back to the app name when that text is
            // empty. A missing playlist or item gives a toast instead.
            case Menu.FIRST + 3: {
                if (!shareMenuEnabled) { break; }

                Intent shareIntent = null;

                if (playlist != null) {
                    AudioItem itemToShare = playlist.getItem(position);
                    if (itemToShare != null) {
                        // Uses the same format as the options menu share for a track taken from
                        // the playlist.
                        String itemTitle = describeTrack(itemToShare);

                        if (itemTitle.length() == 0) {
                            String appDefaultName = AppNames.getName(this, defaultNameResId);
                            itemTitle = this.getString(R.string.listening_to, appDefaultName);
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, itemTitle);
                    } else {
                        Toast.makeText(Audio460221.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio460221.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            }

            // Stores the row as pendingItem and shows dialog 3, whose onPrepareDialog starts the
            // fetch.
            case Menu.FIRST + 5:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads the track and plays it afterwards. A PendingIntent for the audio service's
            // PLAY action, holding the index, playlist id, manager prefix, title and a nested
            // PendingIntent that reloads the playlist file, goes with the download request. Live
            // streams and non-cacheable tracks are skipped.
            case 11: {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request code for each PendingIntent keeps them from matching
                        // earlier ones with the same intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // The play intent names AudioService directly, so it works even when no
                        // service is bound at the time.
                        Intent playIntent = new Intent("com.mivorio.dev756127.app887496.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev756127.app887496.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev756127.app887496.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev756127.app887496.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev756127.app887496.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio460221_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev756127.app887496.extra.TITLE", title);
                        }

                        // Lets the audio service reload the saved playlist when it acts on the
                        // play intent.
                        Intent loadIntent = Audio460221_PlaylistManager.createLoadIntent(this, "Audio460221_playlist.json");
                        playIntent.putExtra("com.mivorio.dev756127.app887496.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Flag 0 creates or reuses the PendingIntent with the request code given.
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingPlayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                intent = new Intent(
                                        "com.mivorio.dev756127.app887496.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev756127.app887496.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev756127.app887496.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev756127.app887496.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download without playback, on the same cacheable and not-live-stream terms. When
            // unbound, it falls back to a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Same direct-call-or-intent choice as in group 11.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev756127.app887496.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev756127.app887496.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev756127.app887496.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; otherwise nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups play the row through playTrackAt.
            case 14:
            case 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pauses only when the row is the current track of the playlist the service is
            // playing; any other row is ignored.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Pause the track that is currently playing.
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Stop follows the same current-track check as pause.
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Stop the track that is currently playing.
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Rewinds the row. For the service's current track of this playlist it seeks to 0 and
            // resets the cached progress; for other rows it only resets the cached progress. Rows
            // are redrawn after either change.
            case 18: {
                if (audioService != null && playlist != null) {
                    // Rewind the track to the beginning.
                    boolean doRefresh = false;

                    // The cache progress reset needs a bound cache service; the seek happens
                    // regardless.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        doRefresh = true;
                    } else if (audioCacheService != null) {
                        // Other rows only have their stored cache progress reset, which needs the
                        // cache service.
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                        doRefresh = true;
                    }

                    // No redraw is needed when neither branch changed anything.
                    if (doRefresh) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Deletes the row's cached file, directly when bound and otherwise through a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev756127.app887496.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev756127.app887496.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Groups 11 and up not handled above go to the superclass; lower unknown groups are
            // consumed.
            default:
                if (groupId >= 11) {
                    return super.onContextItemSelected(item);
                }
                break;
        }

        // Reached for each handled group, including when a disabled flag made it do nothing.
        return true;
    }
}
