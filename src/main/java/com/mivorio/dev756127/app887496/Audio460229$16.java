package com.mivorio.dev756127.app887496;

final class Audio460229$16 implements Downloader.DownloadListener {
	
	final Audio460229 outer;
	final AudioItem item;

	Audio460229$16(final Audio460229 audio460229, final AudioItem audioItem) {
		this.outer = audio460229;
		this.item = audioItem;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		outer.showTrackInfoDialog(item, streamInfo);
	}

	@Override
	public final void onError(final String error, final int responseCode) {
		// Only response codes -3 and -1 keep the error text; other failures are ignored.
		if (responseCode == -3 || responseCode == -1) {
			outer.lastBadHtml = error;
		}
	}
}
