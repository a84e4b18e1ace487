/*
 * Tests the six PlaylistManager IntentServices, named by a screen prefix. Their actions and
 * broadcasts are APP + screen + ".PlaylistManager." + suffix, while all of them share one extra
 * prefix. listen registers a receiver for one screen's broadcasts, and broadcasts() runs the main
 * looper, turns what arrived into a short string and clears it. expandAndSave runs EXPAND on
 * Audio460226 with SAVE_AFTER_EXPANDING, writing FILE into the files directory; the load,
 * staleness and cancel tests then read that file through other copies. Each manager keeps its
 * current playlist in a static that the tests set and read.
 */
package com.mivorio.dev756127.app887496;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The managers are one service written six times; the tests drive different copies. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String APP = "com.mivorio.dev756127.app887496.";
	/**
	 * Extras share this prefix on every screen, unlike actions and broadcasts.
	 */
	private static final String EXTRA = APP + "PlaylistManager.extra.";
	/**
	 * Kept in the app's files directory and read by every copy of the manager.
	 */
	private static final String FILE = "Audio460226_playlist.json";

	private final List<Intent> received = new ArrayList<>();
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
	}

	private void listen(String screen) {
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			// The five broadcast suffixes one screen can send.
			filter.addAction(APP + screen + ".PlaylistManager.broadcast." + b);
		}
		// Lets broadcasts that carry CATEGORY_DEFAULT match, since a filter must list every
		// category an intent has.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	/** Names of the broadcasts received so far, with their status extras. */
	private String broadcasts() {
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder names = new StringBuilder();
		for (Intent i : received) {
			// Strips everything up to "broadcast.", so
			// "...Audio460219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" becomes
			// "PLAYLIST_NOT_LOADED".
			names.append(i.getAction().replaceAll(".*broadcast\\.", "")).append(' ');
			// The status follows the name when present, giving for example "PLAYLIST_NOT_LOADED
			// STALE".
			if (i.hasExtra(EXTRA + "STATUS")) names.append(i.getStringExtra(EXTRA + "STATUS")).append(' ');
		}
		// Cleared so the next call reports only what arrived after this one.
		received.clear();
		return names.toString().trim();
	}

	private static Intent load(String screen, long maxAge) {
		// The age limit goes in MAX_AGE_MILLISECS.
		return new Intent(APP + screen + ".PlaylistManager.action.LOAD")
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/** Expands the Audio460226 arrays as its screen asks for it, saving the result. */
	private Playlist expandAndSave() {
		// A placeholder playlist with only a resource prefix is made current before EXPAND; the
		// test expects the expanded playlist's folder to equal that prefix.
		Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(context);
		placeholder.resourcePrefix = "Audio460226/playlist_887496_756127_460226";
		Audio460226_PlaylistManager.setCurrentPlaylist(placeholder.build());
		Intent expand = new Intent(APP + "Audio460226.PlaylistManager.action.EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio460226_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio460226_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio460226_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio460226_track_types)
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// Called directly, so expansion and saving finish on the test thread before this returns.
		Robolectric.buildIntentService(Audio460226_PlaylistManager.class).create().get().onHandleIntent(expand);
		return Audio460226_PlaylistManager.getCurrentPlaylist();
	}

	@Test
	public void expandBuildsThePlaylistFromTheArraysAndSavesIt() {
		listen("Audio460226");
		Playlist playlist = expandAndSave();
		// Expansion is reported before saving.
		assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", broadcasts());
		assertEquals(PlaylistStatus.SAVED, Audio460226_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
		assertEquals(3, playlist.size());
		// Index 1 is the second entry of the titles array.
		assertEquals("Track 2", playlist.getItem(1).title);
		assertEquals("Audio460226/playlist_887496_756127_460226", playlist.folder);
	}

	/** Each copy of the manager hands its expanded playlist to a player waiting for it. */
	@Test
	public void expandHandsTheExpandedPlaylistToTheWaitingPlayer() {
		// One player serves all six copies in turn.
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		try {
			expandFor(player, Audio460079_PlaylistManager.class, Audio460079_PlaylistManager::setCurrentPlaylist);
			expandFor(player, Audio460219_PlaylistManager.class, Audio460219_PlaylistManager::setCurrentPlaylist);
			expandFor(player, Audio460221_PlaylistManager.class, Audio460221_PlaylistManager::setCurrentPlaylist);
			expandFor(player, Audio460223_PlaylistManager.class, Audio460223_PlaylistManager::setCurrentPlaylist);
			expandFor(player, Audio460226_PlaylistManager.class, Audio460226_PlaylistManager::setCurrentPlaylist);
			expandFor(player, Audio460229_PlaylistManager.class, Audio460229_PlaylistManager::setCurrentPlaylist);
		} finally {
			// Destroyed even on failure, so its local broadcast receivers do not stay registered.
			player.onDestroy();
		}
	}

	private void expandFor(AudioService player, Class<? extends IntentService> manager, Consumer<Playlist> setCurrent) {
		// The screen prefix comes from the class name, for example Audio460079_PlaylistManager
		// gives "Audio460079".
		String screen = manager.getSimpleName().replace("_PlaylistManager", "");
		// The play request names the playlist id and carries a PendingIntent for the manager, so
		// the player waits for that manager's playlist.
		player.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_PLAYLIST_ID, screen)
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 0,
						new Intent(context, manager), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
		// An empty playlist whose id is the screen is made current before expanding.
		setCurrent.accept(new Playlist.PlaylistExpander(screen, screen).build());
		// Every copy is given the Audio460226 arrays and no save extra, so each expansion must
		// give 3 tracks.
		Robolectric.buildIntentService(manager, new Intent(APP + screen + ".PlaylistManager.action.EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio460226_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio460226_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio460226_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio460226_track_types)).create().handleIntent();
		// Delivers the expansion broadcast to the player before its playlist is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// The screen name in the message shows which copy failed.
		assertEquals(screen, 3, player.getPlaylist().size());
	}

	@Test
	public void loadGivesBackTheSavedPlaylist() {
		// Saved before listening, so the expand and save broadcasts are not counted.
		Playlist saved = expandAndSave();
		listen("Audio460226");
		Audio460226_PlaylistManager manager = Robolectric.buildIntentService(Audio460226_PlaylistManager.class).create().get();
		manager.onHandleIntent(Audio460226_PlaylistManager.createLoadIntent(context, FILE));
		assertEquals("PLAYLIST_LOADED", broadcasts());
		Playlist loaded = Audio460226_PlaylistManager.getCurrentPlaylist();
		// A different object, so it was read back from the file rather than reused.
		assertNotSame(saved, loaded);
		assertEquals(saved.id, loaded.id);
		assertEquals(saved.folder, loaded.folder);
		assertEquals(saved.size(), loaded.size());
		for (int i = 0; i < saved.size(); i++) {
			assertEquals(true, saved.getItem(i).isSameAs(loaded.getItem(i)));
			assertEquals(saved.getItem(i).description, loaded.getItem(i).description);
		}
	}

	@Test
	public void tooOldOrMissingFileIsNotLoaded() {
		expandAndSave();
		// The file is made 2 h (7,200,000 ms) old against a 1 h (3,600,000 ms) limit, so the load
		// reports STALE.
		new File(context.getFilesDir(), FILE).setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000);
		listen("Audio460219");
		Robolectric.buildIntentService(Audio460219_PlaylistManager.class).create().get()
				.onHandleIntent(load("Audio460219", 3600 * 1000));
		assertEquals("PLAYLIST_NOT_LOADED STALE", broadcasts());

		// With the file gone the load reports NOT_FOUND instead.
		new File(context.getFilesDir(), FILE).delete();
		listen("Audio460221");
		Robolectric.buildIntentService(Audio460221_PlaylistManager.class).create().get()
				.onHandleIntent(load("Audio460221", 0));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", broadcasts());
	}

	@Test
	public void cancelTurnsTheLoadIntoAnError() {
		expandAndSave();
		listen("Audio460229");
		Audio460229_PlaylistManager manager = Robolectric.buildIntentService(Audio460229_PlaylistManager.class).create().get();
		// The cancel goes through onStartCommand before the load runs, and the load is then
		// expected to end in ERROR with status CANCELLED_LOADING.
		manager.onStartCommand(new Intent(APP + "Audio460229.PlaylistManager.action.CANCEL"), 0, 1);
		manager.onHandleIntent(load("Audio460229", 0));
		assertEquals("ERROR CANCELLED_LOADING", broadcasts());
	}
}
