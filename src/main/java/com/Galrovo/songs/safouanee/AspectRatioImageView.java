/*
 * Sizes an ImageView so its box follows the drawable's intrinsic aspect ratio. The constructor
 * reads the layout attributes once into final fields. onMeasure first takes the content space from
 * the measure specs minus padding, and may shrink it to a scaled size of a named ancestor. It then
 * picks a branch from the fit flags and hands ImageView's onMeasure exact specs, adding the
 * padding back to each.
 */
package com.Galrovo.songs.safouanee;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean	fitWidthFlag;
	private final boolean	fitHeightFlag;
	/**
	 * -1 means no ancestor was named, so onMeasure skips the ancestor lookup.
	 */
	private final int		parentId;
	/**
	 * These scale the ancestor's width and height; when both are 1.0 the ancestor lookup is
	 * skipped even if parentId is set.
	 */
	private final double	widthRatio;
	private final double	heightRatio;
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
	    this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
	    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The fit attribute is a bit set. Bit 1 fits the width, bit 2 fits the height, and both bits
        // together scale the image to fit inside both.
        fitWidthFlag = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        fitHeightFlag = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
        // The TypedArray must be recycled after the last read, so every field is filled before
        // this call.
        a.recycle();
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int widthMode =  MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int width =      MeasureSpec.getSize(widthMeasureSpec);
		final int height =     MeasureSpec.getSize(heightMeasureSpec);
		
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();

		// Content space available to the image; padding is subtracted here and added back to every
		// spec passed to super.
		double dWidth = width - horizontalPadding;
		double dHeight = height - verticalPadding;
		
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent viewParent = getParent();
			View parentView = null;
			while (viewParent != null) {
				parentView = (View) viewParent;
				if (parentView.getId() == parentId) {
					ViewGroup.LayoutParams params = parentView.getLayoutParams();
					if (params != null) {
						double parentWidth;
						// A positive explicit layout size wins; MATCH_PARENT and WRAP_CONTENT are
						// negative and 0 is not positive, so those fall back to the measured size,
						// which comes from an earlier pass. Example: width 400, widthRatio 0.5,
						// padding 20 gives 180.
						if (params.width > 0)
							parentWidth = params.width;
						else
							parentWidth = parentView.getMeasuredWidth();
						parentWidth = parentWidth * widthRatio;
						parentWidth -= horizontalPadding;
						
						double parentHeight;
						if (params.height > 0)
							parentHeight = params.height;
						else
							parentHeight = parentView.getMeasuredHeight();
						parentHeight = parentHeight * heightRatio;
						parentHeight -= verticalPadding;
						
						// use the width and height from our parent
						// only if they are less than the ones from
						// the measure specs.
						if (parentWidth > 0 && dWidth > parentWidth)
							dWidth = parentWidth;
						if (parentHeight > 0 && dHeight > parentHeight)
							dHeight = parentHeight;
					}
					// Only the nearest ancestor with the id is used; if none matches, the walk
					// ends at the root and nothing changes.
					break;
				}
				viewParent = parentView.getParent();
			}
		}

		
		final Drawable d = this.getDrawable();
		
		if(d != null)
		{			
			// Both flags take the smaller of the two scale factors so the image fits inside both
			// limits. Example: a 200x100 drawable in 300x300 space gives scaleX 1.5 and scaleY 3,
			// so scale 1.5 and a 300x150 box; the + .5 rounds to the nearest pixel.
			if (fitWidthFlag && fitHeightFlag) {
				double imageWidth = d.getIntrinsicWidth();
				double imageHeight = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so they fall back to the plain
				// specs.
				if (imageWidth > 0 && imageHeight > 0) {
					double viewScaleX = Math.abs(dWidth / imageWidth);
					double viewScaleY = Math.abs(dHeight / imageHeight);
					double scale = Math.min(viewScaleX, viewScaleY);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (imageWidth * scale + .5) + horizontalPadding,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (imageHeight * scale + .5) + verticalPadding,
									MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);					
			}
			else if (fitWidthFlag) {
				// Width keeps its original spec and height is derived from it. Example: dWidth 300
				// and a 200x100 drawable give height 150 plus vertical padding.
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0){
					// height follows the width at the drawable's aspect ratio
					super.onMeasure(
						widthMeasureSpec, 
						MeasureSpec.makeMeasureSpec((int) (.5 + dWidth * d.getIntrinsicHeight()/ intrinsicWidth) + verticalPadding, MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (fitHeightFlag) {
				// Mirror of the width case: dHeight 150 and a 200x100 drawable give width 300 plus
				// horizontal padding.
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0)
					// width follows the height at the drawable's aspect ratio
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) (.5 + dHeight * d.getIntrinsicWidth()/ intrinsicHeight) + horizontalPadding, MeasureSpec.EXACTLY),
						heightMeasureSpec);
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else // no drawable, leave dimensions as-is
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
