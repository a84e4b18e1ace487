package com.mivorio.dev756127.app887496;

import android.widget.Toast;

/**
 * Run when no track info could be fetched. It ends with a toast only and shows no dialog.
 */
final class Audio460226_TrackInfoFailure
    implements Runnable
{

    final Audio460226 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed first so it does not stay on screen behind the toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio460226_TrackInfoFailure(Audio460226 audio)
    {
        this.audio = audio;
    }
}
