package com.mivorio.dev756127.app887496;

final class Audio460229$17 implements InfoListener {

	final Audio460229 outer;
	final AudioItem item;

	Audio460229$17(final Audio460229 audio460229, final AudioItem audioItem) {
		this.outer = audio460229;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is taken down before the info dialog 2 is shown.
		outer.removeDialog(3);
		outer.currentTask = null;
		outer.pendingItem = null;
		
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			// With no info, the fields are cleared to empty strings so values from an earlier
			// track do not show.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.showingTrackInfo = true;

		outer.trackInfoScrollY = 0;
		
		outer.showDialog(2);
	}
}
