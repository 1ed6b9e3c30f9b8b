/*
 * Device helpers that need no caller context: a wallpaper capability check, and the application
 * lookup that NetworkChecker and WallpaperHelper also rely on.
 */
package com.Galrovo.songs.safouanee;

import android.app.WallpaperManager;
import android.content.Context;
import android.os.Build;

public final class DeviceUtils
{
	/**
	 * True when the device has no wallpaper or does not let this user change it.
	 */
	public static boolean isWallpaperUnsupported()
	{
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(application());

		// Each check runs only on the API level that added its method: isWallpaperSupported on 23
		// (M) and isSetWallpaperAllowed on 24 (N). Below 23 both halves are false, so the result
		// is false.
		return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !wallpaperManager.isWallpaperSupported())
				|| ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && !wallpaperManager.isSetWallpaperAllowed());
	}

	/**
	 * The running application, for the helpers that are called without a context. The platform
	 * keeps it in ActivityThread, which the public SDK hides, so it is read reflectively.
	 */
	static Context application()
	{
		try
		{
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		}
		catch (ReflectiveOperationException e)
		{
			// A failed reflective lookup becomes an unchecked IllegalStateException, so callers
			// need no try block.
			throw new IllegalStateException(e);
		}
	}
}
