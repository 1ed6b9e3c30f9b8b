/*
 * Pairs an asset path with the ImageView that should show it; ThumbnailLoader reads the view from
 * it.
 */
package com.Galrovo.songs.safouanee;

import android.widget.ImageView;

/**
 * A thumbnail to load: the asset path and the view that shows it.
 */
public class ThumbnailRequest
{
	final ImageView imageView;
	final String path;

	public ThumbnailRequest(ImageView imageView, String path)
	{
		this.imageView = imageView;
		this.path = path;
	}
}
