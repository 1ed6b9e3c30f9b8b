// STAND-IN: the app's ad network is not rebuilt here. This loader serves no ad, so the ad slot
// stays empty and hidden.
package com.Galrovo.songs.safouanee;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader
{
	public static void load(Activity activity, LinearLayout adLayout)
	{
		adLayout.setVisibility(View.GONE);
	}
}
