/*
 * Opens track-info dialog 2 for an item using only its title and description, after closing
 * progress dialog 3 and forgetting the info task and pending item. The artist, album, year and
 * station fields are set to empty strings, and the scroll position goes back to the top.
 */
package com.mivorio.dev756127.app887496;

final class Audio460226_TrackInfoFallback
    implements Runnable
{

    final Audio460226 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingAudioItem = null;
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio460226_TrackInfoFallback(Audio460226 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
