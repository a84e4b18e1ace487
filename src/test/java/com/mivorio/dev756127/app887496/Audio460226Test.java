/*
 * Drives the Audio460226 screen with its audio and cache services bound. It checks the saved
 * playlist and playback on open, a track-info lookup that goes on while the screen is recreated,
 * and the share texts for a plain track and for a station.
 */
package com.mivorio.dev756127.app887496;

import static com.mivorio.dev756127.app887496.ScreenTestSupport.row;
import static com.mivorio.dev756127.app887496.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Audio460226 as a user drives it, with the audio and cache services bound for real. */
@RunWith(RobolectricTestRunner.class)
public class Audio460226Test {
	private final ScreenTestSupport support = new ScreenTestSupport();
	private ActivityController<Audio460226> controller;
	private Audio460226 screen;
	private RecyclerView list;

	@Before
	public void setUp() {
		// Every asset opens as the same data source.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller = support.start(Audio460226.class);
		screen = controller.get();
		list = (RecyclerView) screen.findViewById(R.id.recycler);
	}

	@After
	public void tearDown() {
		support.finish();
	}

	@Test
	public void opensItsExpandedPlaylistAndARowTapPlaysThroughTheAudioService() {
		// Opening the screen leaves the manager's status at SAVED and the list at three rows, with
		// the station last.
		assertEquals(PlaylistStatus.SAVED, Audio460226_PlaylistManager.readStatus(support.app));
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Mivorio Live", text(row(screen, 2), R.id.title));

		support.click(row(screen, 1));
		assertTrue(support.audio.isPlaying());
		assertEquals("Track 2", support.audio.getCurrentItem().title);
		// The service plays from the playlist whose folder is this screen's asset folder.
		assertEquals("Audio460226/playlist_887496_756127_460226", support.audio.getPlaylist().folder);
		assertEquals("Track 2", text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void trackInfoLookupGoesOnWhenTheScreenIsRecreatedBeforeItsPlaylistReloads() {
		// The helper recreates the screen while a track-info lookup runs, and the dialog must
		// still show Track 1's title.
		support.recreateDuringTrackInfo(controller);
		assertEquals("Track 1", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
	}

	/** Unlike Audio460229's "Song (Artist, Album, Year)", the share text is "Song (Album, Artist, station)". */
	@Test
	public void sharedTrackTextPutsTheAlbumFirstAndLeavesOutTheYear() {
		AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(0);
		item.artist = "Band";
		item.album = "Songs";
		item.year = "1999";
		support.contextItem(screen, 0, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The expected "Songs, Band" puts the album before the artist and leaves out the year 1999
		// set above.
		assertEquals("Listening to Track 1 (Songs, Band)", share.getStringExtra(Intent.EXTRA_TEXT));

		((PlaylistAdapter) list.getAdapter()).getItem(2).shoutcast = "Mivorio FM";
		support.contextItem(screen, 2, R.string.audio_context_menu_share);
		assertEquals("Listening to Mivorio Live (Mivorio FM) http://live.example.net:8000/",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
