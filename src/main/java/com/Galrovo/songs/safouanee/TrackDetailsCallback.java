/*
 * Receives a track's TrackDetails once they are ready.
 */
package com.Galrovo.songs.safouanee;

interface TrackDetailsCallback
{
	void onTrackDetails(TrackDetails details);
}
