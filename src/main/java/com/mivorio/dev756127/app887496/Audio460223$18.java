package com.mivorio.dev756127.app887496;

final class Audio460223$18 implements Runnable {
	final Audio460223 audio;
	final AudioItem item;

	Audio460223$18(Audio460223 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.resetTrackInfo();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.populateInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
