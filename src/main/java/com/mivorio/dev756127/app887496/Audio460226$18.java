package com.mivorio.dev756127.app887496;

final class Audio460226$18
    implements Runnable
{

    final Audio460226 this$0;
    final AudioItem val$item;

    /**
     * Fallback that shows dialog 2 with only the item's title and description, with every
     * looked-up field left empty.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingAudioItem = null;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio460226$18(Audio460226 audio460226, AudioItem audioitem)
    {
        this$0 = audio460226;
        val$item = audioitem;
    }
}
