/*
 * Fills the activity's track info fields from the item and the fetched details, clears the old
 * image, marks track info as showing, then swaps dialog 3 for dialog 2.
 */
package com.Galrovo.songs.safouanee;

final class Audio572961$17 implements TrackDetailsCallback
{
	final Audio572961	audio;
	final AudioItem		item;
	
	Audio572961$17(Audio572961 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(final TrackDetails details) {
		audio.removeDialog(3);
		audio.cancelTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (details != null) {
			audio.trackInfoArtist = details.artist;
			audio.trackInfoAlbum = details.album;
			audio.trackInfoYear = details.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.clearTrackInfoImage();
		audio.showingTrackInfo = true;
		audio.setDialogTrackInfoImage();
		audio.showDialog(2);
	}
}
