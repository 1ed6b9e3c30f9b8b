/*
 * Picks the grid's column count from the screen width: 360 dp gives 3 columns, and 100 dp gives 0,
 * which is raised to 1.
 */
package com.Galrovo.songs.safouanee;

import android.content.Context;

public final class ScreenColumns
{
	private static final int COLUMN_WIDTH_DP = 120;

	/**
	 * The number of columns of COLUMN_WIDTH_DP that fit across the screen, at least one.
	 */
	public static int compute(Context context)
	{
		return Math.max(1, context.getResources().getConfiguration().screenWidthDp / COLUMN_WIDTH_DP);
	}
}
