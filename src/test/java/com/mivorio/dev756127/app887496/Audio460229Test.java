/*
 * Covers the Audio460229 screen end to end with its services bound: the list, row playback and the
 * transport buttons. It also covers shuffle and repeat kept across a restart, info dialogs for an
 * asset, for unreadable tags and for a live stream, setting a ringtone after the permission
 * prompt, sharing, and a playlist refresh. The screen starts in field initialisers, and JUnit
 * makes a new instance for each test method, so each test gets a fresh screen. No executor is
 * overridden here, so lookups run on their own and trackInfo polls for the dialog.
 */
package com.mivorio.dev756127.app887496;

import static com.mivorio.dev756127.app887496.ScreenTestSupport.row;
import static com.mivorio.dev756127.app887496.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio460229Test {
	private final ScreenTestSupport support = new ScreenTestSupport();
	private final ActivityController<Audio460229> controller = support.start(Audio460229.class);
	private final Audio460229 screen = controller.get();

	@After
	public void tearDown() {
		support.finish();
	}

	/** Waits for the track-info lookup and returns the info dialog's text with that id. */
	private String trackInfo(int id) {
		// Waits until the latest dialog exists and holds the title view, so an earlier dialog
		// without the info layout is not read.
		support.await(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
	}

	@Test
	public void listShown() {
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Morning Tune", text(row(screen, 0), R.id.title));
		assertEquals("The live stream", text(row(screen, 3), R.id.description));
	}

	@Test
	public void rowTapPlaysAndTheTitleFollows() {
		support.click(row(screen, 1));
		assertTrue(support.audio.isPlaying());
		assertEquals("Afternoon Tune", support.audio.getCurrentItem().title);
		assertEquals("Afternoon Tune", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertTrue(row(screen, 1).isActivated());
	}

	@Test
	public void cacheStateFollowsThePlayerWhenTheScreenReturns() {
		support.click(row(screen, 0));
		// Takes the screen through pause, stop, restart and resume, as when the user leaves the
		// screen and comes back.
		controller.pause().stop().restart().resume();
		// The cache keys the asset by its URI "track1.ogg"; the state can change after resume,
		// hence the wait.
		support.await(() -> support.cache.getItem("track1.ogg").state == CacheItem.CacheState.PLAYING);
		assertEquals(CacheItem.CacheState.PLAYING, support.cache.getItem("track1.ogg").state);
	}

	@Test
	public void pausePlayNextAndPrevious() {
		support.click(row(screen, 0));
		// Pause swaps the pause button for play and back again; next and then previous move from
		// row 0 to row 1 and back, and playback stays on.
		support.click(screen.findViewById(R.id.pause));
		assertTrue(support.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		support.click(screen.findViewById(R.id.play));
		assertTrue(support.audio.isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		support.click(screen.findViewById(R.id.next));
		assertEquals("Afternoon Tune", text(screen.getWindow().getDecorView(), R.id.track_title));
		support.click(screen.findViewById(R.id.prev));
		assertEquals("Morning Tune", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertTrue(support.audio.isPlaying());
	}

	@Test
	public void shuffleAndRepeatTogglesPersist() {
		support.click(screen.findViewById(R.id.indicator_shuffle));
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		support.click(screen.findViewById(R.id.indicator_repeat));
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

		// A new start of the app takes the modes back from the preferences into its player.
		ScreenTestSupport restarted = new ScreenTestSupport();
		// The second support is finished even when an assertion fails, so its screen and services
		// do not carry into later tests.
		try {
			restarted.start(Audio460229.class);
			assertEquals(Playlist.PlaylistOrder.SHUFFLE, restarted.audio.getPlaylistOrder());
			assertEquals(Playlist.RepeatMode.ONE_TRACK, restarted.audio.getRepeatMode());
		} finally {
			restarted.finish();
		}
	}

	@Test
	public void trackInfoOfAnAssetTrack() {
		// Every asset descriptor reads as one source, so the track's tags can be given.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// Registers an artist tag for that source so the dialog can show it; the title and
		// description come from the playlist item.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Band");
		support.contextItem(screen, 0, R.string.audio_context_menu_track_info);
		assertEquals("Morning Tune", trackInfo(R.id.title_text));
		assertEquals("Mivorio Band", trackInfo(R.id.artist_text));
		assertEquals("A short morning melody", trackInfo(R.id.description_text));
	}

	@Test
	public void trackInfoOfUnreadableTagsShowsTitleAndDescription() {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// The retriever throws for the asset, yet the dialog still shows the playlist's title and
		// description, with an empty artist.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new RuntimeException("no tags"));
		support.contextItem(screen, 0, R.string.audio_context_menu_track_info);
		assertEquals("Morning Tune", trackInfo(R.id.title_text));
		assertEquals("A short morning melody", trackInfo(R.id.description_text));
		assertEquals("", trackInfo(R.id.artist_text));
	}

	@Test
	public void trackInfoLookupGoesOnWhenTheScreenIsRecreatedBeforeItsPlaylistReloads() {
		support.recreateDuringTrackInfo(controller);
		assertEquals("Morning Tune", trackInfo(R.id.title_text));
		assertEquals("A short morning melody", trackInfo(R.id.description_text));
	}

	@Test
	public void trackInfoOfALiveStream() throws Exception {
		// Port 0 lets the server take a free local port, which is read back below to build the
		// stream URI.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// With the tags stripped, the page parses as 12 current listeners, status 1, peak 40,
			// max 100, 9 unique, bitrate 128 and the song "Night Song".
			byte[] page = "<html><body>12,1,40,100,9,128,Night Song</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			// Points the live item at the server's root; the lookup then fetches /7.html from it.
			support.audio.getPlaylist().getItem(3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			support.contextItem(screen, 3, R.string.audio_context_menu_track_info);
			// The title shows the station title, a blank line and the song the server reports.
			assertEquals("Mivorio Radio\n\nNight Song", trackInfo(R.id.title_text));
			assertTrue(trackInfo(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void ringtoneSetOncePermissionsAreGranted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		support.contextItem(screen, 0, R.string.audio_context_menu_ringtone);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		// The first tap only asks for WRITE_EXTERNAL_STORAGE. The grant and the result callback
		// are fed in by hand, as the system would deliver them.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		support.pump();
		// Once the pumped work has run, a default ringtone URI must exist.
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);

		support.contextItem(screen, 3, R.string.audio_context_menu_ringtone);
		// The live stream at row 3 cannot become a ringtone, and the toast names the type
		// "ringtone".
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, "ringtone"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsText() {
		support.click(row(screen, 0));
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The expected text has no bracketed part, since the current item carries no tags here.
		assertEquals("Listening to Morning Tune", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshReExpands() {
		Playlist before = Audio460229_PlaylistManager.getCurrentPlaylist();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// Refresh starts the manager's EXPAND action. The started service is only peeked at, so
		// pump can still run it.
		assertEquals(ScreenTestSupport.APP + "Audio460229.PlaylistManager.action.EXPAND",
				shadowOf(support.app).peekNextStartedService().getAction());
		support.pump();
		// Expanding yields a new Playlist object, so the service must hold a different instance
		// with four items, and the status ends at SAVED.
		assertNotSame(before, support.audio.getPlaylist());
		assertEquals(4, support.audio.getPlaylist().size());
		assertEquals(PlaylistStatus.SAVED, Audio460229_PlaylistManager.readStatus(screen));
	}
}
