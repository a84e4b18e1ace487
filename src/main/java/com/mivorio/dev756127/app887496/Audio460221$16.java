package com.mivorio.dev756127.app887496;

/**
 * Callback for a track-info download on one item; failures may keep the response text on the
 * owning screen, and stream info is passed on for display.
 */
final class Audio460221$16 implements Downloader.DownloadListener {
   final Audio460221 audio;
   final AudioItem item;

   Audio460221$16(Audio460221 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   // Only the error codes -3 and -1 keep the returned text.
   @Override
   public final void onError(String html, int code) {
      // Code -2 is ignored outright, so any earlier response text is left untouched.
      if(code == -2) {
         ;
      } else {
         boolean matches;
         if(code == -3) {
            matches = true;
         } else {
            matches = false;
         }

         if(!matches) {
            if(code == -1) {
               matches = true;
            } else {
               matches = false;
            }

            if(!matches) {
               return;
            }
         }

         // Reached only for codes -3 and -1; other codes return without touching the stored text.
         this.audio.lastHtml = html;
      }

   }

   @Override
   public final void onStreamInfo(StreamInfo streamInfo) {
      this.audio.showTrackInfo(this.item, streamInfo);
   }
}
