/*
 * Measures AspectRatioImageView under Robolectric in two setups. The first inflates it from the
 * photo_content layout. The second builds it by hand with fit, parentId and ratio attributes under
 * a named ancestor. In both, a 200x100 ShapeDrawable supplies a 2:1 intrinsic size.
 */
package com.Galrovo.songs.safouanee;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private static ShapeDrawable drawable(int width, int height)
	{
		ShapeDrawable d = new ShapeDrawable();
		d.setIntrinsicWidth(width);
		d.setIntrinsicHeight(height);
		return d;
	}

	private static Context context()
	{
		Context app = RuntimeEnvironment.getApplication();
		// The themed wrapper lets the layout's theme attributes resolve during inflation.
		return new android.view.ContextThemeWrapper(app, R.style.AppTheme);
	}

	@Test
	public void layoutViewFitsItsDrawableInsideTheSpace()
	{
		View root = LayoutInflater.from(context()).inflate(R.layout.photo_content, null);
		AspectRatioImageView photo = root.findViewById(R.id.photo);
		photo.setImageDrawable(drawable(200, 100));
		// The space is 400 wide by 900 high. The 2:1 image filling the width is 400x200, which
		// fits the height, so those are the expected sizes.
		root.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(900, MeasureSpec.EXACTLY));
		assertEquals(400, photo.getMeasuredWidth());
		assertEquals(200, photo.getMeasuredHeight());
	}

	@Test
	public void namedAncestorCapsTheSizeByItsRatios()
	{
		FrameLayout ancestor = new FrameLayout(context());
		ancestor.setId(R.id.photo_frame);
		// Ratios of 0.5 against this 300x300 ancestor cap the view at 150x150. The 2:1 drawable
		// fitted into that cap gives 150x75, well inside the 1000 AT_MOST specs.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
		FrameLayout middle = new FrameLayout(context());
		ancestor.addView(middle);
		AspectRatioImageView view = new AspectRatioImageView(context(), Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fit, "width|height")
				.addAttribute(R.attr.parentId, "@id/photo_frame")
				.addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.heightRatio, "0.5")
				.build());
		middle.addView(view);
		view.setImageDrawable(drawable(200, 100));
		view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(150, view.getMeasuredWidth());
		assertEquals(75, view.getMeasuredHeight());
	}
}
