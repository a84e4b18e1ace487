package com.mivorio.dev756127.app887496;

/**
 * Callback for a track-info download on one item; failures may keep the stream's URL on the
 * owning screen, and stream info is passed on for display.
 */
final class Audio460221_StreamInfoListener implements Downloader.DownloadListener {
   final Audio460221 audio;
   final AudioItem item;

   Audio460221_StreamInfoListener(Audio460221 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   // Only the error codes ERROR_NOT_STATUS_PAGE and ERROR_CONNECTION keep the URL.
   @Override
   public final void onError(String url, int code) {
      // A cancel or any other code leaves an earlier URL untouched.
      if(code == Downloader.ERROR_NOT_STATUS_PAGE || code == Downloader.ERROR_CONNECTION) {
         // Only the latest such URL is kept, and each matching failure overwrites it.
         this.audio.lastHtml = url;
      }
   }

   @Override
   public final void onStreamInfo(StreamInfo streamInfo) {
      // The item is passed along so the dialog shows the item this download was started for.
      this.audio.showTrackInfo(this.item, streamInfo);
   }
}
