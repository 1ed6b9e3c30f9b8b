/*
 * Keeps the playlist handed to either hook in one static field; the later call wins, and nothing
 * synchronizes the field.
 */
package com.Galrovo.songs.safouanee;

/**
 * The player service of the larger program is not part of this code. These are the two hooks the
 * playlist service calls; the playlist each is handed is kept as the one the player would use.
 */
public class AudioService {
	static Playlist playlist;

	public static void onPlaylistLoaded(Playlist playlist) {
		AudioService.playlist = playlist;
	}

	public static void onPlaylistExpanded(Playlist playlist) {
		AudioService.playlist = playlist;
	}
}
