/*
 * Enumerates the states a job can report; since each is stored and sent by name, renaming a
 * constant breaks names already stored.
 */
package com.selnoria.ML.ringtone.aja;

/**
 * Latest state of a PlaylistManager job, stored by name in its SharedPreferences and sent in its
 * broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
