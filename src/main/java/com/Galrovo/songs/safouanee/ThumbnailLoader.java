/*
 * A process-wide singleton. loadDrawable returns a cached BitmapDrawable at once, or queues a
 * decode on one background thread. The result comes back on the main thread, where it is cached
 * and set on the ImageView only if the view's tag still equals the asset path. Callers must
 * therefore tag the view with the path before calling, or the drawable is only cached.
 */
package com.Galrovo.songs.safouanee;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the thumbnails of asset photos in the background and keeps the recent ones in memory.
 */
public final class ThumbnailLoader
{
	private static ThumbnailLoader instance;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * A single thread decodes one thumbnail at a time, in request order.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	// Sized in kilobytes: an eighth of the memory the app may use.
	private final LruCache<String, BitmapDrawable> cache = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8))
	{
		@Override
		protected int sizeOf(String key, BitmapDrawable value)
		{
			// Entries are weighed in kilobytes to match the limit: a 200x200 ARGB_8888 bitmap is
			// 160000 bytes, which counts as 156.
			return value.getBitmap().getByteCount() / 1024;
		}
	};

	private ThumbnailLoader(Context context)
	{
		this.context = context.getApplicationContext();
	}

	/**
	 * Synchronized so that two first calls cannot create two loaders; the context passed to later
	 * calls is ignored.
	 */
	public static synchronized ThumbnailLoader getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new ThumbnailLoader(context);
		}

		return instance;
	}

	/**
	 * Returns the cached thumbnail, or null after starting to load it. The loaded thumbnail goes
	 * to the request's view only while the view's tag still names this path.
	 */
	public BitmapDrawable loadDrawable(final String assetPath, final ThumbnailRequest request)
	{
		BitmapDrawable cached = cache.get(assetPath);

		if (cached != null)
		{
			return cached;
		}

		ViewGroup.LayoutParams params = request.imageView.getLayoutParams();
		// Uses the larger side of the layout size. MATCH_PARENT and WRAP_CONTENT are negative, so
		// for those the size is at most 0 and the image is decoded at full size.
		final int size = (params != null) ? Math.max(params.width, params.height) : 0;

		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				final Bitmap bitmap = decode(assetPath, size);

				// A failed decode leaves the view untouched and caches nothing, so the next
				// request tries again.
				if (bitmap == null)
				{
					return;
				}

				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
						cache.put(assetPath, drawable);

						if (assetPath.equals(request.imageView.getTag()))
						{
							request.imageView.setImageDrawable(drawable);
							// Clearing the tag marks the view as served.
							request.imageView.setTag(null);
						}
					}
				});
			}
		});

		return null;
	}

	/**
	 * Decodes the asset, halving it while both sides stay at least the thumbnail size.
	 */
	private Bitmap decode(String assetPath, int size)
	{
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions. The asset is opened a second time below
			// because this first stream has been used up.
			options.inJustDecodeBounds = true;

			InputStream bounds = context.getAssets().open(assetPath);
			BitmapFactory.decodeStream(bounds, null, options);
			bounds.close();

			options.inSampleSize = 1;

			// Example: a 1600x1200 photo for a 300 px cell goes from sample 1 to 2 (800x600) and
			// then 4 (400x300). It stops there, since 1600/8 = 200 is below 300.
			while ((size > 0) && (options.outWidth / (options.inSampleSize * 2) >= size) && (options.outHeight / (options.inSampleSize * 2) >= size))
			{
				options.inSampleSize *= 2;
			}

			options.inJustDecodeBounds = false;

			InputStream stream = context.getAssets().open(assetPath);
			Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
			stream.close();

			return bitmap;
		}
		catch (IOException e)
		{
			e.printStackTrace();

			return null;
		}
	}
}
