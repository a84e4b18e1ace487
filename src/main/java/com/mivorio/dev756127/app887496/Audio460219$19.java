package com.mivorio.dev756127.app887496;

import android.widget.Toast;

/**
 * Used when no track info could be fetched at all.
 */
final class Audio460219$19 implements Runnable {
   final Audio460219 audio;

   Audio460219$19(Audio460219 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }
}
