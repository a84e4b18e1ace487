/*
 * Shows a playlist screen built from this package's track resource arrays and drives playback
 * through a bound AudioService, with per-track caching handled by a bound AudioCacheService. The
 * playlist either comes from Audio460226_PlaylistManager, which loads or expands a JSON copy and
 * reports back through local broadcasts, or is built directly in onCreate when nothing needs
 * expanding. Once a playlist arrives, it is synced into the service, drawn by a PlaylistAdapter,
 * and kept current by AudioServiceReceiver broadcasts and a one-second progress poll. onStart
 * binds both services and registers three local receivers, and onStop saves, unbinds and
 * unregisters them in reverse. Ringtone, notification and alarm actions share pendingRequestType
 * and pendingTrackIndex across a write-settings round trip and a runtime storage-permission
 * request before SetRingtoneService is started.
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
 * Acts as the click listener for every transport and mode button wired in onCreate, and as the
 * adapter's item-click and context-menu callback, so row taps and long presses arrive here with a
 * playlist position.
 */
public class Audio460226 extends MivorioActivity implements View.OnClickListener,  PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private CacheHelper cacheHelper;

    /**
     * Stays -1 until onCreate fills it from AppNames.getDefault; the share paths use it to fall
     * back to the app's name when a track yields no text.
     */
    int defaultNameResId = -1;

	/**
	 * Builds the analytics event name by lowercasing the type word, so "Audio" becomes
	 * "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its user-facing label. Any other value throws
	 * IllegalArgumentException, so callers must pass one of the three ringtone types;
	 * startSetRingtone only reaches it with the type it was given.
	 */
	private String getSetTypeLabel(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

    /**
     * The pending action (1 ringtone, 2 notification, 3 alarm) and the playlist position it
     * targets, kept across the permission dialog, the system settings screen and the permission
     * callback; -1 in both means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

	/**
	 * Final step of the set-as-ringtone flow, reached only after write-settings and storage
	 * permission are in place. It checks in turn for mounted external storage, a playlist, a valid
	 * index, a non-live item and, for ringtones, a phone, and toasts the first failure; only when
	 * all pass does it hand the item, the playlist folder and the type to SetRingtoneService.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType) {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
                AudioItem audioItem = null;
                // pendingTrackIndex may still be -1 when this runs from a permission callback, so
                // the index is checked before any lookup.
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // A live stream has no fixed file to copy, so it is rejected with a message
                    // naming the requested type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSetTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs telephony. On a device whose phone type is
                    // NONE, choosing the alarm sound still starts the service, while choosing the
                    // ringtone shows the Wi-Fi message instead.
                    if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev756127.app887496.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev756127.app887496.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev756127.app887496.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
					.show();
		}
	}

    /**
     * Records the pending action, then ensures WRITE_EXTERNAL_STORAGE. When missing, it either
     * shows a rationale dialog or requests the permission directly, using the action type as the
     * request code so onRequestPermissionsResult can tell ringtone, notification and alarm apart.
     * When already granted it runs the action at once and clears the pending state.
     */
    private void requestWriteAndSet(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // One listener serves both dialog buttons; a negative or any other button clears
                // the pending action so a later settings result cannot replay it.
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingRequestType, which holds the type
                                // recorded on entry, and the permission callback switches on this
                                // value (1, 2 or 3).
                                ActivityCompat.requestPermissions(Audio460226.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // The cancel listener covers back-press or outside-touch dismissal, which fire
                // neither button, so the pending action is also cleared on that path.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    });

            } else {
                // No rationale is needed, so the system prompt is shown straight away with the
                // action type as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // pendingRequestType equals the type argument here; a value outside 1 to 3 starts
            // nothing.
            switch (pendingRequestType) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after the synchronous path, leaving no stale action for onActivityResult to
            // pick up.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

	/**
	 * Text shown in the track-info dialog (id 2) and its scroll position; these are written to the
	 * instance state in onSaveInstanceState and read back in onCreate so the dialog survives
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) is up; a non-null value
	 * restored in onCreate marks the screen as restoring track info.
	 */
	AudioItem pendingAudioItem;
	/**
	 * Running info fetch, cancelled in onDestroy and when the progress dialog is cancelled.
	 */
	TrackInfoTask infoTask;
	/**
	 * The uri compared by isDifferentHtml; volatile so a write from any thread is seen by later
	 * reads on the main thread. It is saved under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

    /**
     * Builds share text for a track. With a title, the present parts among album, artist and
     * shoutcast are joined in that order inside parentheses, so title "Song" with only artist
     * "Band" gives "Song (Band)". A remote item then gets a space and its uri appended. Without a
     * title the uri alone is used, and a null item leaves the text empty before it is wrapped in
     * the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                text = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String shoutcast = audioItem.shoutcast;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);

                if (hasAlbum || hasArtist || hasShoutcast) {
                    String description = title + " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasShoutcast) {
                            description += ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasShoutcast) {
                            description += ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        description += shoutcast;
                    }
                    description += ")";
                    text = description;
                }

                // Remote items always carry their uri so the shared text points somewhere, even
                // when a title was found.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

	/**
	 * OK and Cancel both report to the same click listener, which tells them apart by the button
	 * constant; the cancel listener catches dismissal without a button.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Control views are looked up lazily and cached; trackTitleView and seekBar are dropped in
	 * onStop so they are looked up again afterwards.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The lookup is retried on each call while the view is missing, so an early call before the
	 * controls are inflated simply does nothing.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText is stored even when the view is missing, because updatePlaybackUi compares it
	 * against the no_track text and onSaveInstanceState persists it.
	 */
	private void setTrackTitle(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * The blink runnable may have left the time label INVISIBLE, so stopping also forces it back
	 * to VISIBLE; nothing happens before the label has been looked up.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
		}
	}

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshItem is the refresh action whose expanded view shows the spinner; refreshAvailable
     * decides whether onCreateOptionsMenu keeps that item at all.
     */
    private MenuItem refreshItem;
    private boolean startSpinnerWhenMenuReady;
    private boolean refreshAvailable;

    private Playlist playlist;

    /**
     * The persisted preference wins, defaulting to SEQUENTIAL when unset. valueOf throws if the
     * stored string is not a PlaylistOrder constant name. The later fallbacks (local playlist,
     * then the service's order, then SEQUENTIAL) only apply when no preferences object is
     * returned.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder order = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            order = Playlist.PlaylistOrder.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else {
                if (audioService != null) {
                    order = audioService.getPlaylistOrder();
                } else {
                    order = Playlist.PlaylistOrder.SEQUENTIAL;
                }
            }
        }
        return order;
    }

    /**
     * Same lookup order as getShuffleMode: stored REPEAT_MODE first with OFF as default, then the
     * local playlist, the service, and OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Named preference file for shuffle and repeat; it is separate from the activity-private file
     * from getPreferences that holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev756127.app887496.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves where the list is scrolled plus the local playlist's state and index. A list with no
     * completely visible row reports NO_POSITION, which is stored as 0 so refreshList scrolls to
     * the top.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the screen
                    // goes to the background.
                    editor.commit();
                }
            }
        }
    }

    private boolean configChanging;

    /**
     * The parent activity classes come from a string-array resource rather than a fixed list.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Whether the resource track list must go through the playlist manager; set in onCreate, saved
     * across recreation, and checked in onStop and onRestart to save or reload the JSON copy.
     */
    private boolean playlistExpandable;
    private boolean pendingFirstTrack;

    /**
     * Asks the manager service to load the JSON copy, accepting one no older than maxAgeMillis.
     * The reply arrives as PLAYLIST_LOADED, which installs it, or PLAYLIST_NOT_LOADED, which
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev756127.app887496.Audio460226.PlaylistManager.action.LOAD", null, this, Audio460226_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.FILENAME", "Audio460226_playlist.json");
        loadIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Starts a fresh expansion. An empty expander playlist carrying the current shuffle and repeat
     * modes is handed to the manager through setCurrentPlaylist, then the intent names the
     * resource arrays to read and asks for a save afterwards. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev756127.app887496.Audio460226.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460226_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.resourcePrefix = "Audio460226/playlist_887496_756127_460226";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // Uses this activity's class name as the playlist id, matching the id given to the
        // directly built playlist in onCreate.
        expander.id = getClass().getName();
        Audio460226_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio460226_track_files);
        expandIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio460226_track_titles);
        expandIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio460226_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio460226_track_types);
        expandIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.FILENAME", "Audio460226_playlist.json");
        expandIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefresh();
    }

    /**
     * Position requested by the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * consumed once, either in refreshList or when the service connects.
     */
    private int autoPlayTrack = -1;
    /**
     * True while the track-info dialog is showing; when set at startup, onCreate loads with a
     * maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;

    /**
     * Puts the current playlist into the list, creating the adapter on first use and swapping its
     * playlist afterwards, then restores the saved scroll position. Requested autoplay starts only
     * when the service is stopped or paused on some other playlist. For example, a service paused
     * on this same playlist is left paused at its position rather than restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio460226));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollTo = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollTo);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !isCurrent) {
                    playTrack(autoPlayTrack);
                }
                // Cleared after the check whether or not playback started, so a later refresh does
                // not jump to that track again.
                autoPlayTrack = -1;
                pendingFirstTrack = false;
            } else if (pendingFirstTrack) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
                pendingFirstTrack = false;
            }
        }
    }

    /**
     * The gate for most UI updates: true only when the bound service is playing from a playlist
     * that isSamePlaylist matches to the local one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Applies the order to the local playlist (shuffling it when switching to SHUFFLE) and to the
     * service's playlist. The service's copy is shuffled on its own only when there is no local
     * playlist or hasSameOrder reports a difference; otherwise it is left as it is. The mode is
     * then persisted and the icon updated.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String toastMessage) {
        if (playlist != null) {
            playlist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            if (svcPlaylist != null) {
                svcPlaylist.order = order;
                if (order == Playlist.PlaylistOrder.SHUFFLE) {
                    if (playlist == null || !svcPlaylist.hasSameOrder(playlist)) {
                        svcPlaylist.shuffle();
                    }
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

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL resets the plain shuffle icon in the inactive tint; SHUFFLE keeps the current
     * drawable in the active tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder order) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (order) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service first and then the local playlist, so both play the same way,
     * then updates the icon and stores REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK is the only mode with its own drawable; OFF and ALL_TRACKS share the repeat icon
     * and differ only by tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reuses a single Toast so quick repeated taps replace the text instead of queueing several
     * messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Starts playback of the given playlist position.
     */
    private void playTrack(int trackNumber) {
        // The local index moves even when the service is not bound yet, so the list highlights the
        // chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }

        // The row is looked up through the list adapter; nothing is started if it has no item at
        // that position or the service is not bound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackNumber) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Retry count and auto-resume are reset so a fresh user choice is not treated as a
            // resume of an earlier failure.
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev756127.app887496.extra.TRACK_INDEX", trackNumber);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // If the service is not bound, the same play intent is used to bind it, and
            // onServiceConnected then refreshes the controls; otherwise the controls are refreshed
            // now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * wasIdle is true only when there is no refresh menu item yet. startSpinnerWhenMenuReady then records
     * that the spinner should be started once onCreateOptionsMenu finds the item, and is saved
     * across recreation.
     */
    private void showRefresh() {
        boolean wasIdle = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            wasIdle = false;
        }
        startSpinnerWhenMenuReady = wasIdle;
    }

    /**
     * Always clears startSpinnerWhenMenuReady, so a recreated activity does not restart a spinner for work
     * that has finished.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startSpinnerWhenMenuReady = false;
    }

    /**
     * Brings the transport area in line with the service. Without a service playing this playlist,
     * everything resets to the idle "0:00"/no_track state. Otherwise the seek bar spans the
     * track's duration and shows its position, a position or duration of -1 is shown as "0:00",
     * and while playing a progress poll is scheduled one second out.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // A title is only replaced when none is shown or it still reads no_track, so an
                // error message set by a broadcast is not overwritten.
                if (trackTitleView == null || (statusText == null ||
                        statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A user drag seeks the service only while it plays this playlist, but the time label
            // follows the thumb either way; programmatic progress changes are ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // NOP
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // NOP
                }

            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the playlist to the manager through its static slot before starting the save, since
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev756127.app887496.Audio460226.PlaylistManager.action.SAVE", null,
                this, Audio460226_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.FILENAME", "Audio460226_playlist.json");
        Audio460226_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * True for a non-null text that differs from lastBadHtml. With lastBadHtml null, any uri
     * passes; once it holds a uri, that same uri is rejected and the stream fetch is skipped.
     */
    private boolean isDifferentHtml(String text) {
        return (text != null) && !text.equals(lastBadHtml);
    }

    /**
     * Explains the need for the write-settings permission, then sends the user to the system
     * screen for this package with request code 50. onActivityResult resumes the flow through
     * requestWriteAndSet if the permission was granted; Cancel or dismissal clears the pending
     * action.
     */
    private void requestSettingsWriteAndSet(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev756127.app887496"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 system settings need no runtime grant, so the check passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Loads the content ad into its layout once the base class reports the delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Treats the device as having a phone unless TelephonyManager reports PHONE_TYPE_NONE; a
     * missing telephony service also counts as a phone.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /**
     * Created on the main thread with the activity, so posted runnables run on the main thread
     * where views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * serviceBinding is true between bindService and the connection callback; together with
     * serviceBound it stops onStart from binding twice, and onStop clears both.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * On connect, the controls are refreshed and the blink starts if this playlist is paused. The
     * screen then adopts the service's playlist when isSamePlaylist matches, or hands its own to a
     * service holding none, before running any pending autoplay and redrawing the mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means later shuffle, repeat and index
                        // changes act on the very object the service plays from.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by the local one; a
                    // non-empty, different playlist is left alone, so playback started elsewhere
                    // is not disturbed.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingFirstTrack = false;
                } else if (pendingFirstTrack) {
                    playTrack(0);
                    pendingFirstTrack = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }

    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * On connect, the shared cache file is opened before this screen's own cache file is merged
     * into it and deleted, then a CacheSyncTask reconciles each track's cache state in the
     * background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.openFile(CACHE_FILENAME);
            audioCacheService.mergeAndDelete(SCREEN_CACHE_FILENAME);

            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio460226.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }

    };

    /**
     * Cancels any running info fetch and drops the pending item and service reference before the
     * base teardown.
     */
    @Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingAudioItem = null;

		audioService = null;

		super.onDestroy();
	}

    /**
     * Transport buttons send intents to the service. Play uses the local current index, or 0
     * without a playlist. Prev and next go to the service only while it plays this playlist;
     * otherwise they move the local cursor and redraw the list. Shuffle toggles, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
				if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // With no local playlist the play intent asks for track 0.
                    int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev756127.app887496.extra.TRACK_INDEX", track);
                    intent.putExtra("com.mivorio.dev756127.app887496.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
                Playlist.PlaylistOrder order = getShuffleMode();
                if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
				} else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
			} else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
					case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the persisted modes each time the menu opens; a repeat
	 * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
                Playlist.PlaylistOrder order = getShuffleMode();
				int id = (order == Playlist.PlaylistOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Context items carry the playlist position as their item id and the action as their group id,
	 * both set in onCreateItemContextMenu. An id of -1 is not a track item and goes to the base
	 * class. Track info stores the item and shows the progress dialog, whose onPrepareDialog
	 * starts the fetch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
        int groupId = item.getGroupId();
        if (groupId == CONTEXT_MENU_TRACK_INFO) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingAudioItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId) {
			// Ringtone, notification and alarm each check write-settings permission first; without
			// it the settings round trip runs before the storage permission step.
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestWriteAndSet(1, position);
					} else {
						requestSettingsWriteAndSet(1, position);
					}
				}
				return true;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestWriteAndSet(2, position);
					} else {
						requestSettingsWriteAndSet(2, position);
					}
				}
				return true;
			case CONTEXT_MENU_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestWriteAndSet(3, position);
					} else {
						requestSettingsWriteAndSet(3, position);
					}
				}
				return true;
			case CONTEXT_MENU_SHARE:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Share text comes from describeTrack, with the app-name fallback when
							// it is empty.
							String shareText = describeTrack(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppNames.getName(this, defaultNameResId));
							}
                            intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			case CONTEXT_MENU_CACHE_MERGED_DOWNLOAD_AND_PLAY:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					// Download-and-play applies only to remote, non-live items; any other item
					// falls through to the plain return.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so two
                        // downloads do not resolve to the same PendingIntent and overwrite each
                        // other's extras.
                        final int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;

                        // Describes how to start playback once the download finishes: the track
                        // index, the playlist id, the manager prefix, the title, and a
                        // PendingIntent that reloads the playlist JSON first.
                        Intent startIntent = new Intent("com.mivorio.dev756127.app887496.audio.action.PLAY",
                                null, this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev756127.app887496.extra.TRACK_INDEX", position);
                        startIntent.putExtra("com.mivorio.dev756127.app887496.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            startIntent.putExtra("com.mivorio.dev756127.app887496.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        startIntent.putExtra("com.mivorio.dev756127.app887496.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio460226_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.mivorio.dev756127.app887496.extra.TITLE", title);
                        }
                        Intent load = Audio460226_PlaylistManager.createLoadIntent(this, "Audio460226_playlist.json");
                        PendingIntent loadIntent = PendingIntent.getService(this,
                                IdGenerator.next(), load, 0);

                        startIntent.putExtra("com.mivorio.dev756127.app887496.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, startIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the download
                            // intent starts AudioCacheService with the autoplay PendingIntent
                            // attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev756127.app887496.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev756127.app887496.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev756127.app887496.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev756127.app887496.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            // A started download leaves the switch so the analytics calls below
                            // run; if no PendingIntent was created, a toast is shown instead.
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                    }
                }
				return true;
			// Queues a download without autoplay, under the same remote, non-live rule.
			case CONTEXT_MENU_CACHE_MERGED_QUEUE_DOWNLOAD:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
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
				return true;
			case CONTEXT_MENU_CACHE_MERGED_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; without it nothing is sent.
				if (this.playlist != null && audioCacheService != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			case CONTEXT_MENU_START_PLAYING:
			case CONTEXT_MENU_PLAY_TRACK:
				playTrack(position);
				break;
			// Pause and stop act only when the long-pressed row is the service's current track of
			// this playlist, so a menu on another row cannot pause unrelated playback.
			case CONTEXT_MENU_PAUSE:
				if ((audioService != null) &&
						(playlist != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			case CONTEXT_MENU_STOP_PLAYBACK:
				if ((audioService != null) &&
						(playlist != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				return true;
            // For the current track, rewinding seeks the service to 0 and resets its cached
            // progress. For any other row only the stored cache progress is reset, which needs the
            // cache service. The list is redrawn only when one of these happened.
            case CONTEXT_MENU_REWIND_TO_START:
				if ((audioService != null) && (playlist != null)) {
					boolean handled = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						int pos = 0;
						audioService.seekTo(pos);
						if (audioCacheService != null) {
	                        String audioUri = playlist.getUrl(position);
							audioCacheService.setProgress(audioUri, pos);
						}
						handled = true;
					} else if (audioCacheService != null) {
	                    String audioUri = playlist.getUrl(position);
						audioCacheService.setProgress(audioUri, 0);
						handled = true;
					}
					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
	   						adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case CONTEXT_MENU_CACHE_MERGED_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev756127.app887496.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev756127.app887496.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
			default:
				return super.onContextItemSelected(item);
		}

		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Adds only the info, ringtone, notification, alarm and share items, each using the position
	 * as item id for onContextItemSelected. The ringtone item is hidden on devices without a
	 * phone, matching the check in startSetRingtone.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
        Playlist playlist = this.playlist;
        if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

				menu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, R.string
						.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhone()) {
				menu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_ALARM, position, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE,
						R.string.audio_context_menu_share);
			}
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing and the service is
     * on this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both start at the same value until applyToolbarColors replaces them in onCreate and again
     * when the toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * A color of -1 means "use the toolbar theme's text color". When no toolbar theme is set,
     * activeColor keeps its previous value. The inactive color is the theme's secondary color
     * derived from it. Transport controls and labels take the active color, while shuffle and
     * repeat start inactive until their update methods re-tint them.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Flipped on each blink tick so the time label alternates between visible and invisible.
     */
    private boolean blinkState = false;

	/**
	 * Ticks toggle the time label's visibility; it is started when playback is paused, and
	 * stopBlinking halts it and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				int visibility;
				if (blinkState) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				currentTimeView.setVisibility(visibility);
				blinkState = !blinkState;
			}
		}

	});
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private Toast toast = null;

    /**
     * Reconciles every playlist row's cache entry with the files on disk and the service's
     * playback state, off the main thread. owner must be set before execute. onStop cancels the
     * task, and the loop checks isCancelled between rows.
     */
    final class CacheSyncTask extends AsyncTask {
		Audio460226 owner;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist playlist = owner.playlist;
			boolean updateNeeded = false;
			if ((playlist != null) && (owner.audioCacheService != null)) {

				// Both settings are read once per run, so a change takes effect on the next sync.
				boolean keepFiles = CacheSettings.isCacheEnabled();
				boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					boolean isPlayingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When another playlist is playing, an empty placeholder item is used for the
					// row comparisons.
					AudioItem currentItem = isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					final int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
	                        String uri = item.uri;
	                        boolean isCurrentItem = item.isSameAs(currentItem);
							if (owner.audioCacheService.isReady(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
	                            // Flagged entries lose their flag when caching is off or the file
	                            // is gone. Unflagged DOWNLOADED entries gain the flag when the
	                            // file is there, otherwise they drop to NONE. For example, with
	                            // caching disabled a DOWNLOADED row becomes NONE.
	                            if (cacheItem.flagged) {
									if (!(keepFiles && owner.cacheFileExists(uri))) {
										owner.audioCacheService.setFlag(uri, false);
	                                    updateNeeded = true;
	                                }
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	                                if (keepFiles && owner.cacheFileExists(uri)) {
	                                    owner.audioCacheService.setFlag(uri, true);
	                                } else {
								        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
	                                }
									updateNeeded = true;
	                            }
	                            CacheItem.CacheState state = cacheItem.state;
								// QUEUED rows start downloading only with auto-download on and
								// only for remote, non-live items. A PLAYING or STREAMING state on
								// a row that is not the service's current item of this playlist is
								// left over and becomes STOPPED.
								if (queueDownloads && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										owner.audioCacheService.startDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										   state == CacheItem.CacheState.STREAMING) &&
										   (!isPlayingThisPlaylist || !isCurrentItem)) {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updateNeeded = true;
								}
							}
							// The current row takes the service's live state: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isPlayingThisPlaylist && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									updateNeeded = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updateNeeded = true;
								}
							}
						}
					}
				} else {
					// Without a service there is no playback state to mirror, so only the flag and
					// download checks run.
					final int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.audioCacheService.isReady(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.flagged) {
									if (!(keepFiles && owner.cacheFileExists(uri))) {
										owner.audioCacheService.setFlag(uri, false);
										updateNeeded = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepFiles && owner.cacheFileExists(uri)) {
										owner.audioCacheService.setFlag(uri, true);
									} else {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									updateNeeded = true;
								}
							}
						}
					}
				}
			}

			// Boxed so onPostExecute can tell whether any entry changed and the list needs
			// redrawing.
			return new Boolean(updateNeeded);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// A cancelled task skips the redraw, because onStop may already have released the
			// screen.
			Boolean updateNeeded = (Boolean) result;
			if (!isCancelled()) {
				if (updateNeeded) {
					if (owner.recyclerView != null) {
						RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * The shared cache file opened on connect, and this screen's own file that is merged into it
	 * and deleted.
	 */
	private final static String CACHE_FILENAME = "audio_cache.dat";
	private final static String SCREEN_CACHE_FILENAME = "Audio460226_cache.dat";
	private CacheSyncTask cacheTask;
	private boolean shareEnabled = true, shareMenuEnabled = true, ringtoneEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the screen: it inflates the control bar, wires the buttons, sets up the list,
		// restores saved fields, reads the autoplay extra and picks the playlist source.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio460226_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own root id in place instead of replacing it with
            // the stub's.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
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
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultNameResId == -1) {
            defaultNameResId = AppNames.getDefault(this);
        }

		boolean restoringTrackInfo = false;

		// Restores the fields written in onSaveInstanceState under the same keys; a pending fetch
		// item alone also counts as restoring track info.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

            startSpinnerWhenMenuReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingFirstTrack = false;

		// When no load is in progress, it decides whether expansion is needed. Expandable lists
		// load the JSON copy with a one-day limit of 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0
		// when track info is showing or being restored. Otherwise the playlist is built straight
		// from the resource arrays and shown.
		if (!Audio460226_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio460226_track_types,
                    R.array.Audio460226_track_files);
			if (playlistExpandable) {
				refreshAvailable = true;
				long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ? 24 * 60 * 60L * 1000L : 0;
				loadPlaylist(maxAgeMillis);
			} else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.resourcePrefix = "Audio460226/playlist_887496_756127_460226";
                expander = expander.addTracks(this, R.array.Audio460226_track_files,
                        R.array.Audio460226_track_titles,
                        R.array.Audio460226_track_descriptions,
                        R.array.Audio460226_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.order = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
			}
		} else {
			// A load is already running, for example after recreation mid-load, so none is
			// started. The flags are recomputed only on a fresh start, and the spinner is shown if
			// an expansion is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio460226_track_types,
                        R.array.Audio460226_track_files);
				refreshAvailable = playlistExpandable;
			}
			if (Audio460226_PlaylistManager.isExpanding(this)) {
				showRefresh();
			}
		}

		// Make the media controls control playback volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

    	//----- Setup Ad -----
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		//----- End of initialize Ad -----

		Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null) {
			rotation = disp.getRotation();
		}

        // -1 selects colors derived from the toolbar theme until the toolbar swatch supplies a
        // text color.
        applyToolbarColors(-1);
	}

	private int rotation = -1, toolbarColor;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Binds the audio service with its START action unless it is already bound or binding, binds
	 * the cache service, and registers the service, ringtone and playlist-manager receivers. Each
	 * receiver is guarded by null so a repeated start does not register it twice, and onStop
	 * unregisters and nulls them. The final UI update shows the idle state until the service
	 * connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev756127.app887496.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev756127.app887496.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev756127.app887496.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev756127.app887496.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev756127.app887496.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev756127.app887496.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev756127.app887496.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev756127.app887496.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev756127.app887496.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev756127.app887496.Audio460226.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev756127.app887496.Audio460226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev756127.app887496.Audio460226.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev756127.app887496.Audio460226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev756127.app887496.Audio460226.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
	}

    /**
     * Applies manager results. LOADED and EXPANDED install the manager's playlist with the
     * persisted modes, sync it into the service and redraw. LOADED also saves the playlist back
     * and restarts the blink for a paused playlist, while EXPANDED hides the spinner, since
     * expansion already saves. NOT_LOADED falls back to expansion, and only an ERROR_EXPANDING
     * status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev756127.app887496.Audio460226.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrent = true;
                // Evaluated before the playlist is replaced: with a bound service, isCurrent stays
                // true when it holds no playlist or the same one as before. For example, a freshly
                // bound, empty service counts as current.
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isCurrent = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();

                Playlist savedPlaylist = Audio460226_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    // The stored file may carry older modes, so the persisted shuffle and repeat
                    // preferences override them.
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev756127.app887496.Audio460226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev756127.app887496.Audio460226.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrent = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isCurrent = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();

                Playlist savedPlaylist = Audio460226_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefresh();
            } else if ("com.mivorio.dev756127.app887496.Audio460226.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev756127.app887496.Audio460226.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws
                // otherwise.
                String name = intent.getStringExtra("com.mivorio.dev756127.app887496.PlaylistManager.extra.STATUS");
                if (name != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                    }
                }
            }
        }

    }

	@Override
	protected void onStop() {
		super.onStop();

        // Saves the expandable playlist unless a save is already running, then cancels the sync
        // task, unbinds both services, unregisters the receivers, drops cached views and hides the
        // spinner.
        if (playlistExpandable) {
            if (!Audio460226_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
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

		trackTitleView = null;
		seekBar = null;

		hideRefresh();
	}

    /**
     * Share is kept as an always-visible action when enabled. Refresh is kept only when
     * refreshAvailable, and a spinner requested before the menu existed is started now that the
     * item can be found.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshAvailable) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startSpinnerWhenMenuReady) {
				showRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Share text uses the service's now-playing text plus a remote uri when the service is
	 * prepared; otherwise the local current item is described, and the app name is used as the
	 * last fallback. Refresh saves the list position and then re-expands the playlist. Items not
	 * handled here go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.share:
				String shareBody = "";
				if ((audioService != null) && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareBody = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (shareBody.length() > 0) {
							shareBody += " ";
						}
						shareBody += audioItem.uri;
					}
				} else {
					// A current index of -1 means no current track, so describeTrack is not called
					// and the fallback text is used.
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						AudioItem audioItem = playlist.getCurrentItem();
						shareBody = describeTrack(audioItem);
					}
				}
				if (shareBody.length() == 0) {
					shareBody = getString(R.string.listening_to, AppNames.getName(this, defaultNameResId));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, shareBody);
				startActivity(share);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
		}

		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio460226_activity_title);
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Dialog 2 inflates the track-info view, kept in trackInfoView so onPrepareDialog can fill it,
     * and OK or cancel clear showingTrackInfo. Dialog 3 is the indeterminate progress shown while
     * fetching; cancelling it stops the fetch and removes the dialog so the next showDialog(3)
     * builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: // SHOW_TRACK_INFO
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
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

			case 3: // SHOW_FETCHING_TRACK_INFO
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingAudioItem = null;
							Audio460226.this.removeDialog(3);
						}
					}

				});
				return progress;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section's heading, divider and text are shown only when its value is non-empty and
		// hidden together otherwise, so empty fields leave no blank rows.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the layout is done
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem audioItem = this.pendingAudioItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isDifferentHtml(audioItem.uri)) {
						this.pendingAudioItem = audioItem;
						// A failed fetch remembers this uri, so reopening track info for it does
						// not fetch again.
						Downloader streamTask = new Downloader(new Audio460226_StreamInfoListener(this, audioItem));
						infoTask = streamTask;
						streamTask.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, StreamInfo.empty());
					return;
				}
				this.pendingAudioItem = audioItem;
				InfoListener listener = new Audio460226_TrackInfoListener(this, audioItem);
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;
					try {
						String fileName = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Joins the playlist folder and file name, so folder "tracks" with "a.mp3"
						// opens "tracks/a.mp3"; a null or empty folder opens the name alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						this.pendingAudioItem = null;
						if (handler != null) {
							handler.post(new Audio460226_TrackInfoFallback(this, audioItem));
						}
						return;
					}
				}
				RemoteInfoTask fileTask = new RemoteInfoTask(listener);
				infoTask = fileTask;
				fileTask.execute(new String[]{audioItem.uri});
				return;
			}
			// With no pending item there is nothing to fetch, so the progress dialog is removed
			// with a toast once the current dialog work is done.
			if (handler != null) {
				handler.post(new Audio460226_TrackInfoFailure(this));
			}
		}
	}

	/**
	 * The request code is the action type recorded in requestWriteAndSet, and the target row comes
	 * from pendingTrackIndex. A denied or empty result starts nothing, and the pending state is
	 * cleared on every path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Result of the write-settings screen (request code 50): if write access is now granted, the
	 * remembered action continues to the storage-permission step, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if ((pendingRequestType != -1) &&
							(pendingTrackIndex != -1)) {
						requestWriteAndSet(pendingRequestType, pendingTrackIndex);
					}
				} else {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Keys match those read in onCreate. The scroll offset is taken from the live view only while
	 * the track-info dialog is showing, and a missing offset reads back as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startSpinnerWhenMenuReady);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
    protected void onUserLeaveHint() {
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Coming back to an expandable playlist refreshes the ad and checks the manager's stored
	 * status: EXPANDED triggers a new expansion, SAVED reloads the JSON copy with the one-day
	 * limit, and any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus loadStatus = Audio460226_PlaylistManager.readStatus(this);
			if (loadStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (loadStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60L * 1000L);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves list position and player state on every pause, so refreshList can restore the
		// scroll after recreation.
		savePlaylistState();
		configChanging = false;
	}

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    @Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause resets the
		// flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

 // CONTEXT MENU
    private static final int
            CONTEXT_MENU_RINGTONE = 1,
            CONTEXT_MENU_NOTIFICATION_SOUND = 2,
            CONTEXT_MENU_ALARM = 3,
            CONTEXT_MENU_SHARE = 4,
            CONTEXT_MENU_TRACK_INFO = 6,
            CONTEXT_MENU_CACHE_MERGED_DOWNLOAD_AND_PLAY = 11,
            CONTEXT_MENU_CACHE_MERGED_QUEUE_DOWNLOAD = 12,
            CONTEXT_MENU_CACHE_MERGED_CANCEL_DOWNLOAD = 13,
            CONTEXT_MENU_START_PLAYING = 14,
            CONTEXT_MENU_PLAY_TRACK = 15,
            CONTEXT_MENU_PAUSE = 16,
            CONTEXT_MENU_STOP_PLAYBACK = 17,
            CONTEXT_MENU_REWIND_TO_START = 18,
            CONTEXT_MENU_CACHE_MERGED_DELETE = 19;

    // RINGTONE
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
     * Replaced in onStart by the stored player type from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The inflated track-info layout from dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Ends a fetch: the task and pending item are cleared immediately, then on the main thread the
     * progress dialog is removed, the fields are filled, the scroll is reset to the top and dialog
     * 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Audio460226.this.removeDialog(3);

                    setStreamTrackInfo(item, info);

                    Audio460226.this.trackInfoScrollY = 0;

                    Audio460226.this.showingTrackInfo = true;
                    Audio460226.this.showDialog(2);

                    Audio460226.this.isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * With stream info, the title gains a blank line and the current song, and the stream section
     * lists status, listener counts, peak, maximum and bitrate, one per line. A non-zero status
     * reads as online. Without info, the stream section is empty. Artist, album and year are
     * cleared so earlier values do not linger, and the description comes from the item.
     */
    private void setStreamTrackInfo(AudioItem item, StreamInfo info) {
        String stream;
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            stream = getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) +
                    separator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    separator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    separator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                    separator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            stream = "";
        }

        trackInfoShoutcast = stream;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Makes the service play the new playlist without losing its place. When the service's
     * playlist differs from the local one but matches the new list, the service's current track is
     * located in it. The service index is kept if it still points to the playing item, and is
     * otherwise searched by item and then by uri. For example, a playing track moved from position
     * 4 to 2 becomes current index 2.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    // A different playlist is left alone: the method returns before setPlaylist,
                    // so playback started from another list continues.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so the list rows show
                // playing or paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * False when the cache service is unbound or the name is empty; otherwise it checks the file
     * at the path the cache service maps the name to.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

	/**
	 * A swatch color of -1 leaves the control bar background as it is; the text color is passed
	 * on, where -1 again means the theme-derived color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchDefaultColor, int swatchTextColor) {
        if (swatchDefaultColor != -1) {
            toolbarColor = swatchDefaultColor;
            LinearLayout playControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playControls != null) {
                playControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchTextColor);
    }

	/**
	 * Broadcasts are ignored unless the service is playing this playlist, so another screen's
	 * playback does not change these controls. Every state change ends with a list redraw so row
	 * icons follow the service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev756127.app887496.broadcast.STATE_CHANGED".equals(action)) {
				// The state extra must be a PlaybackState constant name, since valueOf throws
				// otherwise.
				String name = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.STATE");
				intent.getIntExtra("com.mivorio.dev756127.app887496.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(name)) {
					case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
						// Preparing already shows the pause button, so the controls look active
						// before the first Playing broadcast.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
                        if (seekBar == null) {
						    seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop, a real track title is blanked, while the no_track text is left
						// as it is.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev756127.app887496.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only once the seek bar has been looked up; onStop
                // drops it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev756127.app887496.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
			} else if ("com.mivorio.dev756127.app887496.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped, new text replaces a
				// shown title with blank, keeping the stopped look set by the Stopped case.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev756127.app887496.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev756127.app887496.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.ERROR_MESSAGE");
				// A service error message replaces the title so the user sees why playback failed.
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Polls the service position and reposts itself every second only while playing, so the chain
	 * ends on pause or stop, or when onStop has cleared the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
              setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
              // Check again in a second.
              seekBar.postDelayed(this, 1000);
          }
        }
      }
    }
  };

/**
 * Last text given to setTrackTitle; saved in the instance state and compared against no_track to
 * decide whether a title may be replaced.
 */
private String statusText;

}
