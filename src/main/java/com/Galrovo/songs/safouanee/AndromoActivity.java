/*
 * onCreate calls the subclass's setContentView hook and only then looks up R.id.toolbar, so the
 * hook must set the layout first. isParentReachable decides both whether the Up arrow shows and
 * whether the home item is handled here, and Up always uses the first entry of
 * getParentClassNamesArray.
 */
package com.Galrovo.songs.safouanee;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Base of the app's screens: each screen sets its own layout, and the layout's toolbar becomes the
 * action bar, with Up leading to the screen's parent where it has one.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView();

		if (isToolbarEnabled())
		{
			// A layout without a toolbar is tolerated: the action bar setup is skipped.
			Toolbar toolbar = findViewById(R.id.toolbar);

			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Up starts the first parent screen and closes this one.
		if ((item.getItemId() == android.R.id.home) && isParentReachable())
		{
			try
			{
				Intent intent = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
				// CLEAR_TOP reuses the parent if it is already on the back stack and drops the
				// screens above it; finish then removes this one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
			catch (ClassNotFoundException e)
			{
				e.printStackTrace();
			}

			// Returns true even when the class was not found, so the home press never falls
			// through to super.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	protected void setToolbarTitle(int titleResId)
	{
		setTitle(titleResId);
	}

	/**
	 * The class names of the screens that Up may lead to, the first one preferred.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Sets the screen's layout; it holds the toolbar when isToolbarEnabled().
	 */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Called when the screen's ads may load; the ad slots load in the screens themselves.
	 */
	public void onDelayedAdLoad()
	{
	}

	public static class ActivityHelper
	{
		/**
		 * True when the activity names a parent screen.
		 */
		public boolean hasParent(AndromoActivity activity, String style)
		{
			String[] parents = activity.getParentClassNamesArray();

			// The style argument is not read. A null array, an empty array, or a null or empty
			// first name all count as no parent.
			return (parents != null) && (parents.length > 0) && (parents[0] != null) && !"".equals(parents[0]);
		}
	}
}
