/*
 * The constants fall into loading, expanding and saving groups, each with a running state and its
 * outcomes.
 */
package com.Galrovo.songs.safouanee;

/**
 * What the playlist service did last. The service stores it by name in its SharedPreferences.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
