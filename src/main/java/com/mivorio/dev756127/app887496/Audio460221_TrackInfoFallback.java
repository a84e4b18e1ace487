/*
 * Runnable that removes dialog 3, clears the active task and pending item, and shows dialog 2 with
 * only the item's title and description. The other fields are blanked and the scroll position is
 * reset to the top.
 */
package com.mivorio.dev756127.app887496;

final class Audio460221_TrackInfoFallback implements Runnable {
   final Audio460221 audio;
   final AudioItem item;

   Audio460221_TrackInfoFallback(Audio460221 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.activeTask = null;
      this.audio.pendingItem = null;
      this.audio.trackInfoScrollY = 0;
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
