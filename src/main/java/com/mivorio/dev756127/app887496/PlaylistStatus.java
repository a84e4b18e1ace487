package com.mivorio.dev756127.app887496;

/** State of a playlist manager's last task, as kept in its shared preferences. */
public enum PlaylistStatus {
	/**
	 * Each task kind (load, expand, save) has a running state and its outcomes; UNKNOWN means none
	 * is recorded.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
