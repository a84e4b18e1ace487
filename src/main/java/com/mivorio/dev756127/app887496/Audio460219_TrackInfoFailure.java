/*
 * Runnable that closes the owning screen's progress dialog and then shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev756127.app887496;

import android.widget.Toast;

final class Audio460219_TrackInfoFailure implements Runnable {
   final Audio460219 audio;

   Audio460219_TrackInfoFailure(Audio460219 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(Audio460219.DIALOG_PROGRESS);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
