/*
 * Runnable that removes dialog 3 from audio and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev756127.app887496;

import android.widget.Toast;

final class Audio460221_TrackInfoFailure implements Runnable {
   final Audio460221 audio;

   Audio460221_TrackInfoFailure(Audio460221 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
