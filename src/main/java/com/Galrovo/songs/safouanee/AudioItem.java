/*
 * A plain mutable record whose public fields are set directly; Audio572961 overwrites title with a
 * tag title when one is found.
 */
package com.Galrovo.songs.safouanee;

/**
 * One track of a playlist.
 */
public class AudioItem {
	/** Asset path relative to assets/, or an http(s) URL. */
	public String file;
	public String title;
	public String description;
	public String trackType;

	public AudioItem(String file, String title, String description, String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
