package com.mivorio.dev756127.app887496;

final class Audio460226$16 implements Downloader.DownloadListener
{

    final Audio460226 this$0;
    final AudioItem val$item;

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        this$0.showTrackInfo(val$item, info);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -1 and -3 keep the message as the last bad HTML; all other codes are
        // ignored.
        switch (i)
        {
        case -1: 
        case -3: 
            this$0.lastBadHtml = s;
            break;
        }
    }

    Audio460226$16(Audio460226 audio460226, AudioItem audioitem)
    {
        this$0 = audio460226;
        val$item = audioitem;
    }
}
