package com.mivorio.dev756127.app887496;

import android.widget.Toast;

final class Audio460226$19
    implements Runnable
{

    final Audio460226 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay on screen
        // behind the toast.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio460226$19(Audio460226 audio460226)
    {
        this$0 = audio460226;
    }
}
