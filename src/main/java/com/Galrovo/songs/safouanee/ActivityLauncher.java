/*
 * The single entry point for starting screens, passed straight to Activity.startActivity.
 */
package com.Galrovo.songs.safouanee;

import android.app.Activity;
import android.content.Intent;

public final class ActivityLauncher
{
	/**
	 * Starts the screen that the intent names from the given activity.
	 */
	public static void launch(Activity activity, Intent intent)
	{
		activity.startActivity(intent);
	}
}
