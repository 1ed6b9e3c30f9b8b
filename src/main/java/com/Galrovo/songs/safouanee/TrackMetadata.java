/*
 * Adds the tag title, empty by default, to the artist, album and year.
 */
package com.Galrovo.songs.safouanee;

/**
 * What MetadataFetchTask read from a track's tags: its title beside the details.
 */
class TrackMetadata extends TrackDetails
{
	String title = "";
}
