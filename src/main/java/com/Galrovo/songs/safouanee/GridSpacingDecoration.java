/*
 * Gives every grid cell the same inset on all four sides, computed once from a dp value.
 */
package com.Galrovo.songs.safouanee;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces the grid's cells: half the spacing on each side of a cell, so two neighbours are one
 * spacing apart.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration
{
	private final int halfSpacing; // Pixels

	public GridSpacingDecoration(Context context, float dp)
	{
		// Converts dp to pixels, then halves and rounds: 8 dp at density 2.0 is 16 px, so each
		// side gets 8 px.
		halfSpacing = Math.round(dp * context.getResources().getDisplayMetrics().density / 2);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
	{
		outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
	}
}
