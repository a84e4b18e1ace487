/*
 * Runnable that shows the track-info dialog using only the item's title and description, and
 * clears the current task and the pending item. It is the path used when no TrackInfo is
 * available.
 */
package com.mivorio.dev756127.app887496;

final class Audio460219_TrackInfoFallback implements Runnable {
   final Audio460219 audio;
   final AudioItem item;

   Audio460219_TrackInfoFallback(Audio460219 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      // The scroll position is reset before the fields are filled, unlike the InfoListener path.
      this.audio.removeDialog(Audio460219.DIALOG_PROGRESS);
      this.audio.currentTask = null;
      this.audio.pendingTrackInfoItem = null;
      this.audio.trackInfoScrollY = 0;
      this.audio.trackInfoTitle = this.item.title;
      // Artist, album, year and shoutcast are blanked so that values from an earlier track never
      // show.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(Audio460219.DIALOG_TRACK_INFO);
   }
}
