package com.mivorio.dev756127.app887496;

/**
 * Builds the track-info dialog from looked-up details, falling back to blanks when the lookup
 * returns nothing.
 */
final class Audio460219_TrackInfoListener implements InfoListener {
   final Audio460219 audio;
   final AudioItem item;

   Audio460219_TrackInfoListener(Audio460219 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // The progress dialog is removed first so it is gone before the track-info dialog is shown.
      this.audio.removeDialog(Audio460219.DIALOG_PROGRESS);
      this.audio.currentTask = null;
      this.audio.pendingTrackInfoItem = null;
      // The title always comes from the item, never from the looked-up tags.
      this.audio.trackInfoTitle = this.item.title;
      // A null result still opens the dialog, with empty artist, album and year instead of nulls.
      if(trackInfo != null) {
         // Only a null result is replaced with blanks. A non-null TrackInfo's fields are copied as
         // they are.
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      // Cleared so station text from an earlier stream does not show with this track.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.showingTrackInfo = true;
      // New info opens at the top; showDialog fills the views in onPrepareDialog.
      this.audio.trackInfoScrollY = 0;
      this.audio.showDialog(Audio460219.DIALOG_TRACK_INFO);
   }
}
