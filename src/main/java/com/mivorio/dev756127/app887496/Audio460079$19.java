package com.mivorio.dev756127.app887496;

import android.widget.Toast;

final class Audio460079$19 implements Runnable {
    final Audio460079 outer;

    Audio460079$19(Audio460079 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure toast appears.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
