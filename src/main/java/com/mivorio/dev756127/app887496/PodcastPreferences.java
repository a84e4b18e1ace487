/*
 * Looks up which PlayerType the user picked, stored by its enum name under PLAYER_TYPE in the
 * default shared preferences.
 */
package com.mivorio.dev756127.app887496;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the app's player settings from the default shared preferences.
 */
public final class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // An unset key yields STREAM, but a stored string that names no constant makes valueOf
        // throw IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
