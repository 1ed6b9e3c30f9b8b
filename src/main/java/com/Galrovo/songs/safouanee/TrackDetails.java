/*
 * Plain holder whose fields start empty, never null, until someone fills them in.
 */
package com.Galrovo.songs.safouanee;

/**
 * The details that the track info dialog shows beside a track's own title and description.
 */
class TrackDetails
{
	String artist = "";
	String album = "";
	String year = "";
}
