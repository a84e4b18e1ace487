/*
 * Receives the tag result for one item and opens track-info dialog 2 with it. It first closes
 * progress dialog 3 and forgets the info task and pending item. Then it fills the screen's fields
 * from the item's title and description plus the tags.
 */
package com.mivorio.dev756127.app887496;

final class Audio460226_TrackInfoListener implements InfoListener
{

    final Audio460226 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingAudioItem = null;
        audio.trackInfoTitle = item.title;
        // A null TrackInfo, as AssetInfoTask gives when the retriever throws, sets artist, album
        // and year to empty strings rather than null, so the dialog still opens with the title
        // alone.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
    }

    Audio460226_TrackInfoListener(Audio460226 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
