/*
 * Holds an ordered list of audio items with a current index and steps through it in sequential or
 * shuffled order, following the repeat mode. PlaylistExpander gathers items from parallel string
 * arrays, and build() copies its fields and those items into a new Playlist. PlaylistLoader saves
 * a playlist as one JSON object in the app's files directory and loads it in two calls, open() and
 * then read(), with its state field tracking progress. The shuffled order is a separate list of
 * item indices, rebuilt whenever SHUFFLE order is asked for and that list is missing or its size
 * no longer matches the item count.
 */
package com.mivorio.dev756127.app887496;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of audio items with a current index, a repeat mode and a play order. Asset items are
 * found in the assets under folder.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

	/** Why the playlist moves on: a user's skip, or the end of the current track. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public enum ExpansionMode { AUTOMATIC }

	public String id;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String genre;
	public String artwork;
	public String folder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<>();
	/** Item indices in shuffled play order, made by shuffle(). */
	private List<Integer> shuffled;
	/**
	 * -1 means no item is current; setCurrentIndex does not check the range, so getCurrentItem
	 * returns null for any index outside the list.
	 */
	private int currentIndex = -1;

	public int size() { return items.size(); }

	public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

	public String getUrl(int index) { return isValidIndex(index) ? items.get(index).uri : null; }

	public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }

	public int getCurrentIndex() { return currentIndex; }

	public void setCurrentIndex(int index) { currentIndex = index; }

	public boolean isCurrentIndex(int index) { return index == currentIndex; }

	public AudioItem getCurrentItem() { return getItem(currentIndex); }

	public int indexOf(AudioItem item) { return items.indexOf(item); }

	/**
	 * TextUtils.equals treats two nulls as equal, so a null uri matches the first item whose uri
	 * is null.
	 */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(uri, items.get(i).uri)) return i;
		}
		return -1;
	}

	/** Makes a new random play order that starts with the current item. */
	public void shuffle() {
		// Example: four items with current index 2, shuffled to [3, 0, 2, 1]: the 2 is removed and
		// put first, giving [2, 3, 0, 1].
		shuffled = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) shuffled.add(i);
		Collections.shuffle(shuffled);
		if (isValidIndex(currentIndex)) {
			// Integer.valueOf makes this remove the element equal to currentIndex, not the element
			// at that position.
			shuffled.remove(Integer.valueOf(currentIndex));
			shuffled.add(0, currentIndex);
		}
	}

	/**
	 * SEQUENTIAL builds a fresh identity list on each call, while SHUFFLE returns the stored
	 * shuffled list itself, reshuffling only when it is null or when items were added or removed
	 * since the last shuffle.
	 */
	private List<Integer> playOrder() {
		if (order == PlaylistOrder.SEQUENTIAL) {
			List<Integer> sequence = new ArrayList<>();
			for (int i = 0; i < items.size(); i++) sequence.add(i);
			return sequence;
		}
		if (shuffled == null || shuffled.size() != items.size()) shuffle();
		return shuffled;
	}

	/**
	 * Moves to the next item in play order and returns its index, or -1 (nothing changes) past the
	 * last item unless repeating all tracks. At a track's end ONE_TRACK repeats the current item.
	 */
	public int next(AdvanceReason reason) {
		if (items.isEmpty()) return -1;
		// ONE_TRACK holds only when a track ends; a MANUAL skip moves on as in OFF.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(currentIndex)) {
			return currentIndex;
		}
		List<Integer> sequence = playOrder();
		// When currentIndex is not in the order, for example -1, indexOf gives -1, so position 0
		// starts at the first item in play order. Example, sequential with three items: current 1
		// gives 2; current 2 gives 3, which under OFF returns -1 and leaves currentIndex at 2,
		// while under ALL_TRACKS it wraps to 0.
		int position = sequence.indexOf(currentIndex) + 1;
		if (position >= sequence.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) return -1;
			position = 0;
		}
		currentIndex = sequence.get(position);
		return currentIndex;
	}

	/** Moves to the previous item in play order; from the first, only ALL_TRACKS wraps around. */
	public int previous() {
		List<Integer> sequence = playOrder();
		// Example with three sequential items: current 0 gives -1, which stays at 0 under OFF and
		// goes to 2 under ALL_TRACKS.
		int position = sequence.indexOf(currentIndex) - 1;
		if (position < 0) {
			position = (repeatMode == RepeatMode.ALL_TRACKS ? sequence.size() - 1 : 0);
		}
		// On an empty playlist the position falls outside the order in both cases, so currentIndex
		// is returned unchanged.
		if (position >= 0 && position < sequence.size()) currentIndex = sequence.get(position);
		return currentIndex;
	}

	/** Nothing to set up: the comparisons read only the two playlists. */
	public static void prepareComparison() {
	}

	/**
	 * A playlist with a null id never matches another, even one with a null id of its own.
	 */
	public boolean isSamePlaylist(Playlist other) { return other != null && id != null && id.equals(other.id); }

	public boolean hasSameOrder(Playlist other) {
		// Two SEQUENTIAL playlists match without comparing orders; for SHUFFLE, playOrder() may
		// shuffle either playlist first if its shuffled list is missing or out of date.
		return other != null && order == other.order
				&& (order == PlaylistOrder.SEQUENTIAL || playOrder().equals(other.playOrder()));
	}

	/** True for the same playlist with the same items in the same order and the same current item. */
	public boolean isIdentical(Object other) {
		if (other == this) return true;
		if (!(other instanceof Playlist)) return false;
		Playlist playlist = (Playlist) other;
		// The cheap checks come before comparing items one by one.
		if (!isSamePlaylist(playlist) || size() != playlist.size() || currentIndex != playlist.currentIndex
				|| !hasSameOrder(playlist)) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			// Items are compared by AudioItem.isSameAs, at matching indices.
			if (!items.get(i).isSameAs(playlist.items.get(i))) return false;
		}
		return true;
	}

	/** True when any listed track is remote, so that expanding the arrays again may give another playlist. */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArrayId);
		String[] files = res.getStringArray(filesArrayId);
		// The loop stops at the shorter of the two arrays.
		for (int i = 0; i < files.length && i < types.length; i++) {
			AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
			// A track counts when its type is REMOTE or isLiveStream() is true for it.
			if (type == AudioItem.TrackType.REMOTE || type.isLiveStream()) return true;
		}
		return false;
	}

	/** Builds a playlist from the four track arrays (files, titles, descriptions, track types). */
	public static class PlaylistExpander {
		public String id;
		public String title;
		public String description;
		public String artist;
		public String album;
		public String genre;
		public String artwork;
		/** The playlist's folder in the assets. */
		public String resourcePrefix;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
		public ExpansionMode expansionMode;

		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile boolean cancelled;
		private volatile boolean running;
		private volatile boolean done;

		public PlaylistExpander(Context context) {
			// The id is the caller's class name, so the playlists built for one screen share an
			// id.
			id = context.getClass().getName();
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
					res.getStringArray(descriptionsId), res.getStringArray(typesId));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// The flags are volatile so that another thread can poll progress; cancel() stops the
			// loop between tracks, and done is set even then.
			running = true;
			for (int i = 0; i < files.length && !cancelled; i++) {
				AudioItem item = new AudioItem();
				item.uri = files[i];
				// A titles or descriptions array shorter than files leaves the extra items with
				// null text.
				item.title = (i < titles.length ? titles[i] : null);
				item.description = (i < descriptions.length ? descriptions[i] : null);
				item.type = AudioItem.TrackType.parse(types[i]);
				// artist, album and genre are copied when the tracks are added, so they must be
				// set before addTracks.
				item.artist = artist;
				item.album = album;
				item.genre = genre;
				tracks.add(item);
			}
			running = false;
			done = true;
			return this;
		}

		/**
		 * Takes whatever tracks were added so far; the new playlist has no current item and no
		 * shuffled order yet.
		 */
		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.description = description;
			playlist.artist = artist;
			playlist.album = album;
			playlist.genre = genre;
			playlist.artwork = artwork;
			playlist.folder = resourcePrefix;
			playlist.repeatMode = repeatMode;
			playlist.order = order;
			playlist.items.addAll(tracks);
			return playlist;
		}

		public void cancel() { cancelled = true; }

		public boolean isCancelled() { return cancelled; }

		public boolean isRunning() { return running; }

		public boolean isPending() { return !running && !done && !cancelled; }
	}

	/** Reads and writes a playlist as a JSON file in the app's files directory. */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Setting state to CANCELLED from another thread stops open() between lines, since the
		 * read loop checks it.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/** When the opened file was last saved, in milliseconds. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; throws FileNotFoundException when there is none. */
		public void open(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			File file = new File(context.getFilesDir(), filename);
			if (!file.exists()) {
				state = LoadState.FAILED;
				throw new FileNotFoundException(file.getPath());
			}
			timestamp = file.lastModified();
			StringBuilder text = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
				// Lines are joined without their line breaks; save() writes the JSON as a single
				// line, so nothing is lost.
				for (String line; (line = reader.readLine()) != null && state != LoadState.CANCELLED; ) {
					text.append(line);
				}
				// After a cancel json keeps its earlier value, null for a new loader, and state
				// stays CANCELLED.
				if (state != LoadState.CANCELLED) json = new JSONObject(text.toString());
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			}
		}

		/** Makes the playlist from the opened file. */
		public Playlist read(Context context) throws IOException {
			// Uses the json parsed by open(), so open() must succeed first.
			try {
				Playlist result = new Playlist();
				// optString with a null fallback turns a missing key into null, matching save(),
				// where putting a null value leaves the key out.
				result.id = json.optString("id", null);
				result.title = json.optString("title", null);
				result.description = json.optString("description", null);
				result.artist = json.optString("artist", null);
				result.album = json.optString("album", null);
				result.genre = json.optString("genre", null);
				result.artwork = json.optString("artwork", null);
				result.folder = json.optString("folder", null);
				// repeatMode, order and each item's type are required: a missing key throws
				// JSONException and an unknown name throws IllegalArgumentException, and both
				// become an IOException with state FAILED.
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				result.order = PlaylistOrder.valueOf(json.getString("order"));
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem();
					item.title = o.optString("title", null);
					item.artist = o.optString("artist", null);
					item.album = o.optString("album", null);
					item.year = o.optString("year", null);
					item.genre = o.optString("genre", null);
					item.description = o.optString("description", null);
					item.uri = o.optString("uri", null);
					item.type = AudioItem.TrackType.valueOf(o.getString("type"));
					result.items.add(item);
				}
				state = LoadState.DONE;
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			// MODE_PRIVATE replaces any existing file of that name.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject().put("title", item.title).put("artist", item.artist)
							.put("album", item.album).put("year", item.year).put("genre", item.genre)
							.put("description", item.description).put("uri", item.uri).put("type", item.type.name()));
				}
				JSONObject o = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("description", playlist.description).put("artist", playlist.artist)
						.put("album", playlist.album).put("genre", playlist.genre).put("artwork", playlist.artwork)
						.put("folder", playlist.folder).put("repeatMode", playlist.repeatMode.name())
						.put("order", playlist.order.name()).put("items", array);
				// The UTF-8 bytes match the charset that open() reads with.
				out.write(o.toString().getBytes("UTF-8"));
				state = LoadState.DONE;
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			}
		}

		public boolean isRunning() { return state == LoadState.RUNNING; }

		public boolean isPending() { return state == LoadState.PENDING; }

		public boolean isCancelled() { return state == LoadState.CANCELLED; }

		public boolean hasFailed() { return state == LoadState.FAILED; }
	}
}
