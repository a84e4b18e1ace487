package com.mivorio.dev756127.app887496;

/**
 * Download listener for one item: shows the stream info on success.
 */
final class Audio460223$16 implements Downloader.DownloadListener {
	final Audio460223 audio;
	final AudioItem item;

	Audio460223$16(Audio460223 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onSuccess(StreamInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String rawHtml, int errorCode) {
		// Only errors -3 and -1 keep the returned HTML; other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = rawHtml;
		}
	}

}
