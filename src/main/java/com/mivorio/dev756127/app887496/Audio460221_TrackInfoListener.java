/*
 * InfoListener that receives fetched track info for one item, removes dialog 3, and clears the
 * active task and pending item. It then fills the track-info fields and shows dialog 2 scrolled to
 * the top.
 */
package com.mivorio.dev756127.app887496;

final class Audio460221_TrackInfoListener implements InfoListener {
   final Audio460221 audio;
   final AudioItem item;

   Audio460221_TrackInfoListener(Audio460221 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.audio.removeDialog(3);
      this.audio.activeTask = null;
      this.audio.pendingItem = null;
      this.audio.trackInfoTitle = this.item.title;
      // A null TrackInfo still opens the dialog, but with empty artist, album and year.
      if(trackInfo != null) {
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.showingTrackInfo = true;
      this.audio.trackInfoScrollY = 0;
      this.audio.showDialog(2);
   }
}
