/*
 * Drives AudioService under Robolectric: setUp makes each of the three paths a 10 s media source,
 * records state and now-playing broadcasts, binds the service to reach its instance and hands it a
 * three-track playlist. Each test sends actions through the controller's start command and runs
 * the main looper, sometimes moving its clock, so preparation and end-of-track callbacks fire.
 * Assertions then read the recorded states, the last now-playing text and the service's getters.
 * The receiver fills states and nowPlaying, and the tests read them.
 */
package com.mivorio.dev756127.app887496;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String APP = "com.mivorio.dev756127.app887496.";
	private static final String[] FILES = {"/music/a.mp3", "/music/b.mp3", "/music/c.mp3"};

	/**
	 * Every STATE extra in arrival order for the whole test; its toString is compared with the
	 * expected sequence.
	 */
	private final List<String> states = new ArrayList<>();
	/**
	 * Set by any broadcast that carries no STATE extra, which here is the now-playing one.
	 */
	private String nowPlaying;
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		for (String file : FILES) {
			// MediaInfo(10000, 100) gives each source a 10000 ms duration and a 100 ms preparation
			// delay, so a track only reaches Playing once the looper clock has moved past 100 ms.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(10000, 100));
		}
		IntentFilter filter = new IntentFilter(APP + "broadcast.STATE_CHANGED");
		filter.addAction(APP + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// The two broadcasts are told apart by whether the STATE extra is present, not by
				// their action.
				if (intent.hasExtra(APP + "extra.STATE")) states.add(intent.getStringExtra(APP + "extra.STATE"));
				else nowPlaying = intent.getStringExtra(APP + "extra.NOW_PLAYING_TEXT");
			}
		}, filter);
		// Bound as a screen binds it, then handed the screen's playlist.
		controller = Robolectric.buildService(AudioService.class, new Intent(APP + "audio.action.START")).create();
		// The binder's serviceRef gives back the service instance created by the controller, so
		// the tests call it directly.
		service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(new Intent(APP + "audio.action.START"))).serviceRef.get();
		playlist = new Playlist.PlaylistExpander("list", "List")
				.addTracks(FILES, new String[] {"A", "B", "C"}, new String[3], new String[] {"file", "file", "file"}).build();
		service.setPlaylist(playlist);
	}

	private void send(String action, int index) {
		Intent intent = new Intent(action);
		// A negative index leaves out TRACK_INDEX, so -1 is passed for actions that name no track,
		// such as pause or resuming play.
		if (index >= 0) intent.putExtra(APP + "extra.TRACK_INDEX", index);
		controller.withIntent(intent).startCommand(0, 1);
		// Runs only work already due, without moving the clock, so a play sent here is still
		// preparing.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playsTheChosenTrackThenPausesAndStops() {
		send(service.getPlayAction(), 1);
		// 200 ms passes the 100 ms preparation delay, so the chosen track reaches Playing.
		advance(200);
		assertEquals("[Preparing, Playing]", states.toString());
		assertEquals("B", nowPlaying);
		assertEquals("B", service.getCurrentItem().title);
		assertEquals(10000, service.getDuration());
		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		send(service.getPlayAction(), -1);
		assertTrue(service.isPlaying());
		send(service.getStopAction(), -1);
		assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states.toString());
	}

	@Test
	public void skipsToNextAndPrevious() {
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), -1);
		assertEquals("B", service.getCurrentItem().title);
		send(service.getNextAction(), -1);
		send(service.getPrevAction(), -1);
		assertEquals("B", service.getCurrentItem().title);
		// From index 0, Next, Next and Prev go 0 → 1 → 2 → 1, and the playlist's own index must
		// agree.
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void endOfTrackFollowsTheRepeatMode() {
		send(service.getPlayAction(), 1);
		// 10200 ms covers B's 10000 ms of playback plus C's 100 ms preparation, so C is current.
		advance(10200);
		assertEquals("C", service.getCurrentItem().title);
		advance(10200);
		// With the default repeat mode, the end of C leaves the service stopped.
		assertTrue("OFF stops after the last track", service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 2);
		advance(10200);
		assertEquals("C", service.getCurrentItem().title);
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// A further 10 s reaches the end of the repeated C, and ALL_TRACKS wraps round to the
		// first track.
		advance(10000);
		assertEquals("A", service.getCurrentItem().title);
	}

	@Test
	public void shufflePlaysEveryTrackOnceThenStops() {
		send(service.getPlayAction(), 2);
		// Shuffle switched on while a track plays, as the screen's toggle does.
		playlist.order = Playlist.PlaylistOrder.SHUFFLE;
		playlist.shuffle();
		HashSet<String> played = new HashSet<>();
		// Each round gives 200 ms for a track to prepare and 10000 ms to play it out; collecting
		// titles in a set checks that three rounds give three different tracks.
		for (int i = 0; i < 3; i++) {
			advance(200);
			assertTrue(service.isPlaying());
			played.add(service.getCurrentItem().title);
			advance(10000);
		}
		assertEquals(3, played.size());
		assertTrue(service.isStopped());
	}
}
