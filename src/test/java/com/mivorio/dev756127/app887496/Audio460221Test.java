/*
 * Drives the Audio460221 screen as a user would: it checks the playlist shown on open, playback
 * from a row tap, and the text that the share context item sends.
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Audio460221 driven as a user drives it, with its manager and the audio and cache services for real. */
@RunWith(RobolectricTestRunner.class)
public class Audio460221Test {
	private final ScreenTestSupport support = new ScreenTestSupport();
	private Audio460221 screen;
	private RecyclerView list;

	@Before
	public void setUp() {
		// AsyncTasks run inline, so the playlist is loaded before start returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		screen = support.start(Audio460221.class).get();
		list = (RecyclerView) screen.findViewById(R.id.recycler);
	}

	@After
	public void tearDown() {
		support.finish();
	}

	/**
	 * Reads the item behind a row from the adapter, so a test can change its tags before the share
	 * text is built.
	 */
	private AudioItem item(int row) {
		return ((PlaylistAdapter) list.getAdapter()).getItem(row);
	}

	@Test
	public void opensWithItsOwnPlaylistAndARowTapPlays() {
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("Chime", item(0).title);
		// The manager's current playlist must come from this screen's own asset folder.
		assertEquals("Audio460221/playlist_887496_756127_460221",
				Audio460221_PlaylistManager.getCurrentPlaylist().folder);

		support.click(row(screen, 1));
		assertTrue(support.audio.isPlaying());
		assertEquals("Bell", support.audio.getCurrentItem().title);
		assertEquals("Bell", text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	/** Unlike Audio460229 (artist, album, year), the share text names artist, album and genre. */
	@Test
	public void sharedTextNamesArtistAlbumAndGenre() {
		AudioItem chime = item(0);
		chime.artist = "Ann";
		chime.album = "Bells";
		chime.genre = "Ambient";
		// The year is set but must not appear in the expected text, which proves the genre takes
		// its place.
		chime.year = "1999";
		// Picks Share from row 0's context menu, which must start an ACTION_SEND activity.
		support.contextItem(screen, 0, R.string.audio_context_menu_share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Chime (Ann, Bells, Ambient)", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
