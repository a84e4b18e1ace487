package com.mivorio.dev756127.app887496;

/**
 * How the screens hand tracks to the player; stored by name in the preferences.
 */
public enum PlayerType {
    /**
     * Values are stored by name, so renaming a constant makes stored values unreadable.
     */
    STREAM
}
