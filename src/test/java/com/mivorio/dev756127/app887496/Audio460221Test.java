package com.mivorio.dev756127.app887496;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio460221 driven as a user drives it, with its manager and the audio and cache services for real. */
@RunWith(RobolectricTestRunner.class)
public class Audio460221Test {
	private Application app;
	private AudioService audio;
	private Audio460221 screen;
	private RecyclerView list;
	private ServiceController<AudioCacheService> cache;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
		audio = Robolectric.buildService(AudioService.class).create().get();
		// The intents the screen binds with.
		Intent bindAudio = new Intent("com.mivorio.dev756127.app887496.audio.action.START", null, app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindAudio, bindAudio.getComponent(),
				audio.onBind(bindAudio));
		Intent bindCache = new Intent(app, AudioCacheService.class);
		cache = Robolectric.buildService(AudioCacheService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(),
				cache.get().onBind(bindCache));
		screen = Robolectric.buildActivity(Audio460221.class).setup().get();
		runStartedServices();
		list = (RecyclerView) screen.findViewById(R.id.recycler);
	}

	/** The cache service's receivers outlive a test otherwise. */
	@After
	public void tearDown() {
		cache.destroy();
	}

	/** Hands the intents the screen started to its manager and to the audio service. */
	private void runStartedServices() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			String service = intent.getComponent().getClassName();
			if (service.equals(Audio460221_PlaylistManager.class.getName())) {
				Robolectric.buildIntentService(Audio460221_PlaylistManager.class).create().get().onHandleIntent(intent);
			} else if (service.equals(AudioService.class.getName())) {
				audio.onStartCommand(intent, 0, 1);
			}
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
	}

	private AudioItem item(int row) {
		return ((PlaylistAdapter) list.getAdapter()).getItem(row);
	}

	private void contextMenu(int group, int row) {
		RoboMenuItem menuItem = new RoboMenuItem(row);
		menuItem.setGroupId(group);
		screen.onContextItemSelected(menuItem);
		runStartedServices();
	}

	@Test
	public void opensWithItsOwnPlaylistAndARowTapPlays() {
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("Chime", item(0).title);
		assertEquals("Audio460221/playlist_887496_756127_460221",
				Audio460221_PlaylistManager.getCurrentPlaylist().folder);

		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		runStartedServices();
		assertTrue(audio.isPlaying());
		assertEquals("Bell", audio.getCurrentItem().title);
		assertEquals("Bell", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	/** Unlike Audio460229 (artist, album, year), the share text names artist, album and genre. */
	@Test
	public void sharedTextNamesArtistAlbumAndGenre() {
		AudioItem chime = item(0);
		chime.artist = "Ann";
		chime.album = "Bells";
		chime.genre = "Ambient";
		chime.year = "1999";
		contextMenu(Menu.FIRST + 3, 0);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Chime (Ann, Bells, Ambient)", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Unlike Audio460229 (a toast), tags that cannot be read still open the info dialog. */
	@Test
	public void unreadableTagsStillShowTheTrackInfo() {
		AudioItem bell = item(1);
		bell.type = AudioItem.TrackType.REMOTE;
		bell.uri = "http://127.0.0.1:9/bell.ogg";
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bell.uri, new HashMap<String, String>()),
				new IllegalArgumentException());
		contextMenu(Menu.FIRST + 5, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Bell", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("A ringing bell", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
		assertNull(ShadowToast.getLatestToast());
	}
}
