/*
 * Single-method callback that receives the tapped photo's position in the gallery.
 */
package com.Galrovo.songs.safouanee;

/**
 * Told when a photo of the gallery is tapped.
 */
public interface OnPhotoClickListener
{
	void onPhotoClick(int position);
}
