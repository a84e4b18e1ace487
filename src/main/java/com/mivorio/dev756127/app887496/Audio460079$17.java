package com.mivorio.dev756127.app887496;

final class Audio460079$17 implements InfoListener {
    final Audio460079 outer;
	final AudioItem item;

    Audio460079$17(Audio460079 outer, AudioItem item) {
        this.outer = outer;
		this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown with them.
        outer.removeDialog(3);
        Audio460079.access$5300(outer);
        outer.infoTitle = item.title;
        // A null result still shows the dialog, with the title and description from the item and
        // the other fields blank.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio460079.access$5100(outer);
        outer.trackInfoShown = true;
        Audio460079.access$5500(outer);
        outer.showDialog(2);
    }
}
