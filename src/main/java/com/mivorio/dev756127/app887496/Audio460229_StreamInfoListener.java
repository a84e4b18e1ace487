/*
 * Download callback for one item's stream info. A result is shown in the owning screen's
 * track-info dialog. A connection error or a page that is not a status page stores the URL in the
 * screen's lastBadHtml field.
 */
package com.mivorio.dev756127.app887496;

final class Audio460229_StreamInfoListener implements Downloader.DownloadListener {
	
	final Audio460229 outer;
	final AudioItem item;

	Audio460229_StreamInfoListener(final Audio460229 audio460229, final AudioItem audioItem) {
		this.outer = audio460229;
		this.item = audioItem;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		outer.showTrackInfoDialog(item, streamInfo);
	}

	@Override
	public final void onError(final String url, final int responseCode) {
		// Only ERROR_NOT_STATUS_PAGE and ERROR_CONNECTION keep the URL; other failures are ignored.
		if (responseCode == Downloader.ERROR_NOT_STATUS_PAGE || responseCode == Downloader.ERROR_CONNECTION) {
			outer.lastBadHtml = url;
		}
	}
}
