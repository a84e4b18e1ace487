package com.mivorio.dev756127.app887496;

/**
 * Callback for one item's stream-info download. The item passed in is the one whose dialog gets
 * filled.
 */
final class Audio460226_StreamInfoListener implements Downloader.DownloadListener
{

    final Audio460226 audio;
    final AudioItem item;

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only ERROR_CONNECTION and ERROR_NOT_STATUS_PAGE keep the URL as the last bad one; all
        // other codes are ignored.
        switch (code)
        {
        case Downloader.ERROR_CONNECTION: 
        case Downloader.ERROR_NOT_STATUS_PAGE: 
            // Only the latest such URL is kept.
            audio.lastBadHtml = url;
            break;
        }
    }

    Audio460226_StreamInfoListener(Audio460226 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
