/*
 * Plays one playlist with a MediaPlayer and stays in the foreground with a notification whenever
 * it is not stopped. onStartCommand maps the play, pause, stop, previous and next intents onto
 * play, resume, pause and stop. A play request that names another playlist sends that playlist's
 * load intent and waits for onPlaylistLoaded to hand the playlist back on the main thread. play
 * prepares asynchronously, onPrepared takes audio focus and starts, onCompletion advances through
 * the playlist, and onError retries before giving up. Each state change goes through setState,
 * which mirrors it into the playlist, broadcasts it and refreshes the notification.
 */
package com.mivorio.dev756127.app887496;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. Clients bind with the START action and send the play, pause,
 * stop, previous and next actions; changes go out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing counts as neither playing nor paused, so isPrepared stays false and duration and
	 * position read 0 until onPrepared starts the player.
	 */
	public enum PlaybackState { Playing, Paused, Stopped, Preparing }

	private static final String PREFIX = "com.mivorio.dev756127.app887496.";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final int MAX_RETRIES = 3;
	private static final int NOTIFICATION_ID = 4602;
	private static final String CHANNEL_ID = "audio_playback";

	/** The running service, which the playlist managers hand loaded playlists to. */
	private static AudioService instance;

	/** Retries of the current track after errors; past MAX_RETRIES the error is reported. Callers reset it. */
	public int retryCount;

	/**
	 * Stays null until a playlist is set; without one, previous, next and plain play requests do
	 * nothing.
	 */
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText = "";
	/**
	 * False until setAutoResume(true), so by default regaining focus does not restart playback.
	 */
	private boolean autoResume;
	/**
	 * Set only when a focus loss paused playing audio, and cleared by resume, so a track the user
	 * paused is never resumed by the focus listener.
	 */
	private boolean pausedForFocus;
	private String pendingPlaylistId;
	private int pendingIndex;
	private Handler handler;

	private final AudioManager.OnAudioFocusChangeListener focusListener = change -> {
		if (change == AudioManager.AUDIOFOCUS_GAIN) {
			if (autoResume && pausedForFocus && isPaused()) resume();
		} else if (change < 0 && isPlaying()) {
			pause();
			pausedForFocus = true;
		}
	};

	public String getPlayAction() { return ACTION_PLAY; }

	public String getPauseAction() { return ACTION_PAUSE; }

	public String getStopAction() { return ACTION_STOP; }

	public String getPrevAction() { return ACTION_PREVIOUS; }

	public String getNextAction() { return ACTION_NEXT; }

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gives a null action, which matches no branch and is ignored.
		String action = (intent != null ? intent.getAction() : null);
		if (ACTION_PLAY.equals(action)) {
			// An index of -1 means none was given: a paused track resumes, otherwise the
			// playlist's current track plays.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// A load starts only when a different playlist is named and a load intent comes with
			// it; a request for the current playlist falls through to the branches below.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// Another playlist: have it loaded, and play when its manager hands it over.
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// If the load intent was cancelled, the pending id is cleared, so a later
					// onPlaylistLoaded for it is ignored and nothing plays.
					pendingPlaylistId = null;
				}
			} else if (index < 0 && isPaused()) {
				resume();
			} else if (playlist != null) {
				// For example, index -1 with a negative current index plays item 0, while index -1
				// with current index 4 replays item 4.
				play(index < 0 ? Math.max(playlist.getCurrentIndex(), 0) : index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (playlist != null && ACTION_PREVIOUS.equals(action)) {
			// play does nothing when the playlist returns no item for the index it is given.
			play(playlist.previous());
		} else if (playlist != null && ACTION_NEXT.equals(action)) {
			int next = playlist.next(Playlist.AdvanceReason.MANUAL);
			// A negative result means the playlist offers no next track, and playback is left as
			// it is.
			if (next >= 0) play(next);
		}
		// The service is not recreated by the system after being killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		instance = null;
		super.onDestroy();
	}

	/** Called by the playlist managers with a playlist they loaded. */
	static void onPlaylistLoaded(final Playlist loaded) {
		final AudioService service = instance;
		// Only the playlist that a play request is waiting for is taken; the work is posted so
		// that setPlaylist and play run on the main thread whichever thread the manager calls
		// from.
		if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
			service.handler.post(() -> {
				service.pendingPlaylistId = null;
				service.setPlaylist(loaded);
				service.play(service.pendingIndex);
			});
		}
	}

	/** Called by the playlist managers with the playlist they expanded. */
	static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	/** Plays the playlist's item at index. */
	private void play(int index) {
		AudioItem item = playlist.getItem(index);
		// An index with no item leaves the current player running untouched.
		if (item == null) return;
		// The old player is released before a new one is built, so at most one MediaPlayer exists
		// at a time.
		release();
		playlist.setCurrentIndex(index);
		currentItem = item;
		// The now-playing text falls back to the uri when the title is null or empty.
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		send(new Intent(BROADCAST_TRACK_CHANGED));
		// Entering Preparing already starts the foreground notification, before any audio plays.
		setState(PlaybackState.Preparing);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// For example, folder "music" and uri "a.mp3" open the asset "music/a.mp3"; a null
				// or empty folder opens "a.mp3".
				String path = (playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" : "") + item.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// Setup failures go through the same retry path as playback errors, so play may call
			// itself again through onError up to MAX_RETRIES deep.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(focusListener,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		// Preparing is one of the two states resume accepts, so this starts the freshly prepared
		// player.
		resume();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		int next = playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
		// A negative next ends playback, which releases the player and removes the notification.
		if (next >= 0) {
			play(next);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// With retryCount at 0, errors one to three each replay the current index; the fourth
		// stops and broadcasts the message. Only this method increments it.
		if (retryCount < MAX_RETRIES && currentItem != null) {
			retryCount++;
			play(playlist.getCurrentIndex());
		} else {
			stop();
			send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
					getString(R.string.unable_to_play_track, currentItem != null ? currentItem.uri : "")));
		}
		// Returning true tells MediaPlayer the error was handled, so onCompletion is not called
		// for it as well.
		return true;
	}

	private void resume() {
		// Only a Paused or Preparing service with a player starts; stopped or already playing ones
		// ignore the call.
		if (player == null || !(isPaused() || state == PlaybackState.Preparing)) return;
		pausedForFocus = false;
		player.start();
		setState(PlaybackState.Playing);
	}

	private void pause() {
		if (!isPlaying()) return;
		player.pause();
		setState(PlaybackState.Paused);
	}

	private void stop() {
		// The playlist and current item are kept, so a later play with index -1 restarts the
		// current track.
		release();
		setState(PlaybackState.Stopped);
	}

	private void release() {
		// Does nothing without a player, so stop, play and onDestroy can call it in any state.
		if (player != null) {
			player.release();
			player = null;
		}
	}

	public void seekTo(int position) {
		// During Preparing or when stopped, the seek is dropped and nothing is broadcast.
		if (isPrepared()) {
			player.seekTo(position);
			send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) playlist.playbackState = newState;
		// The player type extra is always 0 here.
		send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
		// Stopped removes the notification; each other state reposts it under the same id, so its
		// icon and text follow the new state, which is already stored when buildNotification reads
		// it.
		if (newState == PlaybackState.Stopped) {
			stopForeground(true);
		} else {
			startForeground(NOTIFICATION_ID, buildNotification());
		}
	}

	private android.app.Notification buildNotification() {
		// The channel is created on each call on Android O and later; creating a channel with an
		// existing id does not add a second one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(isPlaying() ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setOngoing(true)
				.build();
	}

	private void setNowPlayingText(String text) {
		// Null becomes "", so neither the broadcast extra nor the notification text carries null.
		nowPlayingText = (text != null ? text : "");
		send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
	}

	private void send(Intent intent) {
		// Local broadcasts reach only receivers in this app's process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public Playlist getPlaylist() { return playlist; }

	public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

	public PlaybackState getPlaybackState() { return state; }

	public AudioItem getCurrentItem() { return currentItem; }

	public String getNowPlayingText() { return nowPlayingText; }

	public int getDuration() { return isPrepared() ? player.getDuration() : 0; }

	public int getCurrentPosition() { return isPrepared() ? player.getCurrentPosition() : 0; }

	public boolean isPlaying() { return state == PlaybackState.Playing; }

	public boolean isPaused() { return state == PlaybackState.Paused; }

	public boolean isStopped() { return state == PlaybackState.Stopped; }

	/**
	 * A live player alone is not enough: while Preparing, seeking, duration and position are
	 * refused.
	 */
	public boolean isPrepared() { return player != null && (isPlaying() || isPaused()); }

	/** True while a remote track plays from its URL. */
	public boolean isStreaming() { return player != null && currentItem != null && currentItem.isRemote(); }

	/**
	 * Without a playlist, OFF and SEQUENTIAL are reported and setRepeatMode has no effect.
	 */
	public Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) playlist.repeatMode = mode;
	}

	public Playlist.PlaylistOrder getPlaylistOrder() {
		return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
	}

	/** Whether playback paused by another app taking the audio focus resumes when the focus returns. */
	public void setAutoResume(boolean autoResume) { this.autoResume = autoResume; }
}
