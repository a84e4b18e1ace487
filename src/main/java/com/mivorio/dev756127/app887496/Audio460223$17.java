package com.mivorio.dev756127.app887496;

final class Audio460223$17 implements InfoListener {
	final Audio460223 audio;
	final AudioItem item;

	Audio460223$17(Audio460223 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.infoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (info != null) {
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
			audio.infoYear = info.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.populateInfoViews();
		audio.showingTrackInfo = true;
		audio.resetTrackInfo();
		audio.showDialog(2);
	}

}
