/*
 * An InfoListener that, when track info arrives, removes the progress dialog, clears the outer
 * object's pending request, fills its track-info fields from the item and the received info,
 * resets the scroll position and shows the information dialog.
 */
package com.mivorio.dev756127.app887496;

final class Audio460229_TrackInfoListener implements InfoListener {

	final Audio460229 outer;
	final AudioItem item;

	Audio460229_TrackInfoListener(final Audio460229 audio460229, final AudioItem audioItem) {
		this.outer = audio460229;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// The progress dialog is taken down before the info dialog is shown.
		outer.removeDialog(Audio460229.GETTING_AUDIO_TRACK_INFO);
		outer.currentTask = null;
		outer.pendingItem = null;
		
		outer.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings rather than null.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.showingTrackInfo = true;

		outer.trackInfoScrollY = 0;
		
		outer.showDialog(Audio460229.AUDIO_TRACK_INFORMATION);
	}
}
