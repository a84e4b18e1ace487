/*
 * An image view that sizes itself to keep its drawable's aspect ratio. The constructor reads,
 * once, the match flags, an optional ancestor id and two size ratios from the XML attributes.
 * onMeasure first takes the space offered by the measure specs, minus padding. If a ratio is set,
 * it caps that space by a fraction of the named ancestor's size. It then derives one or both
 * dimensions from the drawable's intrinsic size and hands exact specs to ImageView's own
 * measurement.
 */
package com.mivorio.dev756127.app887496;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Set from bit 0x1 of the aspectMatch attribute, and matchHeight from bit 0x2, so a value of 3
	 * sets both.
	 */
	private final boolean matchWidth;
	
	private final boolean matchHeight;

	/**
	 * Id of the ancestor whose size caps the measured area; View.NO_ID, the default, turns the cap
	 * off.
	 */
	private final int parentViewId;

	/**
	 * Fraction of the ancestor's width, and heightRatio of its height, allowed for this view; both
	 * default to 1.0.
	 */
	private final double widthRatio;

	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		
		this.matchWidth         = (styledAttributes.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x1) == 0x1;
		this.matchHeight        = (styledAttributes.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x2) == 0x2;
		this.parentViewId       = styledAttributes.getResourceId(R.styleable.AspectRatioImageView_parentView, View.NO_ID);
		this.widthRatio         = styledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio        = styledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		// The TypedArray must not be read after recycle, so every attribute is copied into a final
		// field first.
		styledAttributes.recycle();
	}

	@SuppressWarnings("unused")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int desiredWidthMode         = MeasureSpec.getMode(widthMeasureSpec);
		final int desiredHeightMode        = MeasureSpec.getMode(heightMeasureSpec);
		final int desiredWidthUnconstrained  = MeasureSpec.getSize(widthMeasureSpec);
		final int desiredHeightUnconstrained = MeasureSpec.getSize(heightMeasureSpec);
		
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();

		// The spec size is used whatever its mode, so with padding larger than the spec this value
		// goes negative.
		double desiredWidth       = MeasureSpec.getSize(widthMeasureSpec)  - horizontalPadding;
		double desiredHeight      = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		// When both ratios are 1.0, the ancestor search is skipped even if an id is given.
		if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parentView = (View)getParent();
			
			// Walks up the parent chain and stops at the first ancestor with the matching id.
			while (parentView != null) {
				if (parentView.getId() == parentViewId) {
					ViewGroup.LayoutParams lp  = parentView.getLayoutParams();
					
					if (lp != null) {
						double maxWidth = 0;
						
						// A positive layout size is an explicit pixel size. MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured size is used
						// instead. Example: lp.width 600, widthRatio 0.5, padding 20 gives
						// maxWidth 280.
						if (lp.width > 0) {
							maxWidth = (lp.width * widthRatio) - horizontalPadding;
						} else {
							maxWidth = (parentView.getMeasuredWidth() * widthRatio) - horizontalPadding;
						}
						
						double maxHeight = 0;
						
						if (lp.height > 0) {
							maxHeight = (lp.height * heightRatio) - verticalPadding;
						} else {
							maxHeight = (parentView.getMeasuredHeight() * heightRatio) - verticalPadding;
						}
						
						// The cap only ever shrinks the space; a non-positive maximum is ignored.
						if (maxWidth > 0 && desiredWidth > maxWidth) {
							desiredWidth = maxWidth;
						}
						
						if (maxHeight > 0 && desiredHeight > maxHeight) {
							desiredHeight = maxHeight;
						}
					}
					
					break;
				}
				
				parentView = (View)parentView.getParent();
			}
		}
		
		final Drawable drawable = getDrawable();
		
		if (drawable != null) {
			// With both flags set, the drawable is fitted inside the space using the smaller
			// scale. Example: a 200x100 drawable in 300x300 gives scales 1.5 and 3, so 1.5 yields
			// 300x150 plus padding, both EXACTLY.
			if (matchWidth && matchHeight) {
				final double drawableWidth = drawable.getIntrinsicWidth();
				final double drawableHeight = drawable.getIntrinsicHeight();

				if (drawableWidth > 0 && drawableHeight > 0) {
					// Math.abs keeps the scale positive when padding has made the desired size
					// negative.
					final double widthScale = Math.abs(desiredWidth / drawableWidth);
					final double heightScale = Math.abs(desiredHeight / drawableHeight);
		
					final double scale = Math.min(widthScale, heightScale);
		
					final int scaledWidth = (int)(drawableWidth * scale + 0.5);
					final int scaledHeight = (int)(drawableHeight * scale + 0.5);
		
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(scaledWidth + horizontalPadding,
							MeasureSpec.EXACTLY);
									
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(scaledHeight + verticalPadding,
							MeasureSpec.EXACTLY);
									
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// Drawables with no intrinsic size report -1, so they fall back to normal
					// ImageView measurement.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) {
				final double drawableWidth = drawable.getIntrinsicWidth();
				
				if (drawableWidth > 0) {
					// Only the height spec is replaced; the width spec passes through unchanged.
					// Example: desiredWidth 300 with a 200x100 drawable gives height 150.
					final int scaledHeight = (int)(0.5 + desiredWidth * drawable.getIntrinsicHeight() / drawableWidth);
		
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(
							scaledHeight + verticalPadding, MeasureSpec.EXACTLY);
		
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) {
				final double drawableHeight = drawable.getIntrinsicHeight();
				
				if (drawableHeight > 0) {
					// Mirror of the width case: the width is derived from desiredHeight and the
					// height spec is kept.
					final int scaledWidth = (int)(0.5 + desiredHeight * drawable.getIntrinsicWidth() / drawableHeight);
		
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(
							scaledWidth + horizontalPadding, MeasureSpec.EXACTLY);
		
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
