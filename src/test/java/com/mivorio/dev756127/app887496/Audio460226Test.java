package com.mivorio.dev756127.app887496;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio460226 as a user drives it, with the audio and cache services bound for real. */
@RunWith(RobolectricTestRunner.class)
public class Audio460226Test {
	private Application app;
	private ServiceController<AudioService> audio;
	private ServiceController<AudioCacheService> cache;
	private ActivityController<Audio460226> controller;
	private AudioService audioService;
	private Audio460226 screen;
	private RecyclerView list;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every asset opens as the same data source: a 10 s track that prepares in 100 ms.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		audio = Robolectric.buildService(AudioService.class).create();
		audioService = audio.get();
		bind(new Intent("com.mivorio.dev756127.app887496.audio.action.START", null, app, AudioService.class),
				audioService.onBind(new Intent()));
		cache = Robolectric.buildService(AudioCacheService.class).create();
		bind(new Intent(app, AudioCacheService.class), cache.get().onBind(new Intent()));
		controller = Robolectric.buildActivity(Audio460226.class).setup();
		screen = controller.get();
		run();
		list = (RecyclerView) screen.findViewById(R.id.recycler);
	}

	/** The services' receivers outlive the test in the shared LocalBroadcastManager unless torn down. */
	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		audio.destroy();
		cache.destroy();
	}

	private void bind(Intent intent, IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
	}

	/** Hands each started service intent to its service and delivers the broadcasts, until none is left. */
	private void run() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String service = intent.getComponent().getClassName();
			if (service.equals(Audio460226_PlaylistManager.class.getName())) {
				Robolectric.buildIntentService(Audio460226_PlaylistManager.class).create().get().onHandleIntent(intent);
			} else if (service.equals(AudioService.class.getName())) {
				audioService.onStartCommand(intent, 0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private View row(int index) {
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Opens the row's context menu and picks the entry with the given title. */
	private void pick(int index, int titleId) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(screen.getString(titleId))) {
				screen.onContextItemSelected(item);
				run();
				return;
			}
		}
		throw new AssertionError("no menu entry " + screen.getString(titleId));
	}

	@Test
	public void opensItsExpandedPlaylistAndARowTapPlaysThroughTheAudioService() {
		assertEquals(PlaylistStatus.SAVED, Audio460226_PlaylistManager.readStatus(app));
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Mivorio Live", text(row(2), R.id.title));

		row(1).performClick();
		run();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(audioService.isPlaying());
		assertEquals("Track 2", audioService.getCurrentItem().title);
		assertEquals("Audio460226/playlist_887496_756127_460226", audioService.getPlaylist().folder);
		assertEquals("Track 2", text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	/** Unlike Audio460229's "Song (Artist, Album, Year)", the share text is "Song (Album, Artist, station)". */
	@Test
	public void sharedTrackTextPutsTheAlbumFirstAndLeavesOutTheYear() {
		AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(0);
		item.artist = "Band";
		item.album = "Songs";
		item.year = "1999";
		pick(0, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Track 1 (Songs, Band)", share.getStringExtra(Intent.EXTRA_TEXT));

		((PlaylistAdapter) list.getAdapter()).getItem(2).shoutcast = "Mivorio FM";
		pick(2, R.string.audio_context_menu_share);
		assertEquals("Listening to Mivorio Live (Mivorio FM) http://live.example.net:8000/",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Where Audio460229 only shows a toast, an asset whose tags cannot be read gets the info dialog. */
	@Test
	public void unreadableTagsStillShowTheTrackInfoDialog() {
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException());
		pick(0, R.string.audio_context_menu_track_info);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Track 1", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals("The first track", text(dialog.getWindow().getDecorView(), R.id.description_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		assertNull(ShadowToast.getLatestToast());
	}
}
