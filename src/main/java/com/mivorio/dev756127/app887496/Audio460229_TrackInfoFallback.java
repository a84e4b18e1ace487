/*
 * A Runnable that, when run, removes the track-info progress dialog, clears the outer object's
 * pending request, and shows the track information dialog using only the item's title and
 * description, with artist, album, year and shoutcast left empty.
 */
package com.mivorio.dev756127.app887496;

final class Audio460229_TrackInfoFallback implements Runnable {
	
	final Audio460229 outer;
	final AudioItem item;

	Audio460229_TrackInfoFallback(final Audio460229 audio460229, final AudioItem audioItem) {
		this.outer = audio460229;
		this.item = audioItem;
	}
	
	public final void run() {
		outer.removeDialog(Audio460229.GETTING_AUDIO_TRACK_INFO);
		outer.currentTask = null;
		outer.pendingItem = null;
		outer.trackInfoScrollY = 0;
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.showingTrackInfo = true;
		outer.showDialog(Audio460229.AUDIO_TRACK_INFORMATION);
	}
}
