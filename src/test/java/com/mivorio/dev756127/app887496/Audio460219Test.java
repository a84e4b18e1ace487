/*
 * Starts the Audio460219 screen through ScreenTestSupport and checks two things: that it lists its
 * own four-item playlist, and that tapping a row plays that track in the audio service and shows
 * its title.
 */
package com.mivorio.dev756127.app887496;

import static com.mivorio.dev756127.app887496.ScreenTestSupport.row;
import static com.mivorio.dev756127.app887496.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The Audio460219 screen, run with AudioService and AudioCacheService bound for real. */
@RunWith(RobolectricTestRunner.class)
public class Audio460219Test {
	private final ScreenTestSupport support = new ScreenTestSupport();
	private Audio460219 screen;

	@Before
	public void setUp() {
		// Runs each AsyncTask inline on the calling thread, so the playlist has loaded when start
		// returns and the assertions need no waiting.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		screen = support.start(Audio460219.class).get();
	}

	@After
	public void tearDown() {
		support.finish();
	}

	@Test
	public void opensWithItsOwnPlaylistAndARowTapPlaysIt() {
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("First Chime", text(row(screen, 0), R.id.title));

		// Row 1 is the second item, so "Second Chime" is expected both in the service and in the
		// now-playing title.
		support.click(row(screen, 1));

		assertTrue(support.audio.isPlaying());
		assertEquals("Second Chime", support.audio.getCurrentItem().title);
		assertEquals("Second Chime", text(screen.getWindow().getDecorView(), R.id.track_title));
	}
}
