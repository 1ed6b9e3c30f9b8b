/*
 * Checks whether a photo can be handed to a wallpaper picker, run through DeviceUtils' application
 * context, plus the toast shown when it cannot.
 */
package com.Galrovo.songs.safouanee;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

public final class WallpaperHelper
{
	/**
	 * True when an installed app offers to set the wallpaper.
	 */
	public static boolean hasWallpaperChooser()
	{
		Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);

		// Resolves ACTION_SET_WALLPAPER against the installed activities; an empty match list
		// means no picker exists.
		return !DeviceUtils.application().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	/**
	 * True when the device runs in safe mode, where the apps that would handle the "set as"
	 * chooser are turned off.
	 */
	public static boolean isSafeMode()
	{
		return DeviceUtils.application().getPackageManager().isSafeMode();
	}

	/**
	 * Tells the user that the photo could not be set.
	 */
	public static void handleMissingChooser(Activity activity)
	{
		Toast.makeText(activity, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
	}
}
