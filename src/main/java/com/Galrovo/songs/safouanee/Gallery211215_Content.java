/*
 * Shows the gallery photo at the index passed in the "index_position" extra. The photo is decoded
 * straight from the assets into the layout's AspectRatioImageView. The other overrides only
 * configure the toolbar, the parent screen and the analytics labels.
 */
package com.Galrovo.songs.safouanee;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;

/**
 * The detail screen: one photo of the gallery, full size, chosen by the extra "index_position".
 */
public class Gallery211215_Content extends AndromoActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery211215_activity_title);

		// A missing extra falls back to 0, the first photo; an index past the array's end throws
		// ArrayIndexOutOfBoundsException.
		int position = getIntent().getIntExtra("index_position", 0);
		String[] photoFiles = getResources().getStringArray(R.array.Gallery211215_photo_files);

		try
		{
			// The asset path is the gallery folder plus the file name at this index, so the string
			// array and the folder's files must match.
			InputStream stream = getAssets().open("Gallery211215/gallery_1012884_833090_211215/" + photoFiles[position]);
			AspectRatioImageView photo = findViewById(R.id.photo);
			photo.setImageDrawable(Drawable.createFromStream(stream, null));
			stream.close();
		}
		catch (IOException e)
		{
			// A missing or unreadable asset is only logged, and the view stays empty.
			e.printStackTrace();
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return new String[] { Gallery211215.class.getName() };
	}

	@Override
	protected boolean isParentReachable()
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.photo_content);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery211215_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo Detail";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
}
