package com.mivorio.dev756127.app887496;

final class Audio460226$17 implements InfoListener
{

    final Audio460226 this$0;
    final AudioItem val$item;

    /**
     * Fills the track info fields from the result, then shows dialog 2 in place of dialog 3. A
     * null result leaves artist, album and year empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingAudioItem = null;
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared because this path only has file track info.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
    }

    Audio460226$17(Audio460226 audio460226, AudioItem audioitem)
    {
        this$0 = audio460226;
        val$item = audioitem;
    }
}
