package com.Galrovo.songs.safouanee;

/**
 * Metadata callback for one item.
 */
final class Audio572961$16 implements MetadataFetchTask.Callback
{
	final Audio572961	audio;
	final AudioItem		item;
	
	Audio572961$16(Audio572961 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata metadata) {
		// Metadata is applied to this item.
		audio.updateTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String message, int code) {
		// Only an HTTP error status or an HTML page keeps the message; other codes are ignored.
		switch (code) {
		case MetadataFetchTask.ERROR_HTTP_STATUS:
		case MetadataFetchTask.ERROR_HTML:
			audio.lastBadHtml = message;
			break;
		}
	}
}
