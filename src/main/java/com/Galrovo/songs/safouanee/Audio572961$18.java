/*
 * Opens the track info dialog with only the item's title and description. Unlike the details
 * callback, it calls setDialogTrackInfoImage before the image is cleared.
 */
package com.Galrovo.songs.safouanee;

final class Audio572961$18 implements Runnable
{
	final Audio572961	audio;
	final AudioItem		item;
	
	Audio572961$18(Audio572961 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.cancelTrackInfoDialog();
		audio.setDialogTrackInfoImage();
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.clearTrackInfoImage();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
