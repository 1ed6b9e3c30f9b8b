/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.Galrovo.songs.safouanee;

import android.widget.Toast;

final class Audio572961$19 implements Runnable
{
	final Audio572961	audio;
	
	Audio572961$19(Audio572961 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
