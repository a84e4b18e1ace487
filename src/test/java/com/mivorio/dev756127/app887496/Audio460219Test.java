package com.mivorio.dev756127.app887496;

import static com.mivorio.dev756127.app887496.ScreenTestSupport.row;
import static com.mivorio.dev756127.app887496.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The Audio460219 screen, run with AudioService and AudioCacheService bound for real. */
@RunWith(RobolectricTestRunner.class)
public class Audio460219Test {
	private final ScreenTestSupport support = new ScreenTestSupport();
	private Audio460219 screen;

	@Before
	public void setUp() {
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

		support.click(row(screen, 1));

		assertTrue(support.audio.isPlaying());
		assertEquals("Second Chime", support.audio.getCurrentItem().title);
		assertEquals("Second Chime", text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	/** Unlike Audio460229, which only shows a toast, unreadable tags still open the info dialog. */
	@Test
	public void trackInfoOfUnreadableTagsShowsTitleAndDescription() {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new RuntimeException("no tags"));
		support.contextItem(screen, 0, R.string.audio_context_menu_track_info);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("First Chime", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals("A short bright chime", text(dialog.getWindow().getDecorView(), R.id.description_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
	}

	/** With no current track the share text names the app, from its label resource. */
	@Test
	public void shareWithoutATrackNamesTheApp() {
		shadowOf(screen).clickMenuItem(R.id.share);

		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Audio", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
