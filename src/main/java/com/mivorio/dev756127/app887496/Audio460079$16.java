package com.mivorio.dev756127.app887496;

final class Audio460079$16 implements Downloader.DownloadListener {
    final Audio460079 outer;
	final AudioItem item;

    Audio460079$16(Audio460079 outer, AudioItem item) {
        this.outer = outer;
		this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Audio460079.access$3300(outer, item, streamInfo);
    }

    @Override
    public final void onContentType(String contentType, int streamLength) {
        // A length of -3 or -1 records the content type, and any other value returns without
        // storing it.
        if (streamLength == -3) {
			;
        }
		else if (streamLength != -1) {
            return;
        }
    
        outer.streamContentType = contentType;
    }
}
