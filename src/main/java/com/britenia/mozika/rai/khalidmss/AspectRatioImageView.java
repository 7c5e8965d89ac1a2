package com.britenia.mozika.rai.khalidmss;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from the aspect ratio of its drawable.
 *
 * The first attribute is a bitmask:
 * 1 - the height follows from the width,
 * 2 - the width follows from the height,
 * 3 - the image is fitted into both.
 * The available size can be limited to a ratio of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
	                            int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// Bit 1 and bit 2 of aspectMode are tested separately, so the value 3 sets both flags.
		this.useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
		this.useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
		// NO_ID means no ancestor limit; the search below only runs for another id.
		this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		// Both ratios default to 1.
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int paddingH = getPaddingLeft() + getPaddingRight();
		final int paddingV = getPaddingTop() + getPaddingBottom();

		// The limits are computed for the content area, so padding is removed here and added back
		// to every computed spec.
		double w = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
		double h = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

		double parentW = -1;
		double parentH = -1;

		// The ancestor is searched for only when an id is set and at least one ratio differs from
		// 1.
		if (parentViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			// find a view in the tree with the id
			ViewParent v = getParent();
			while (v instanceof View) {
				View parent = (View) v;
				if (parent.getId() == parentViewId) {
					// get parent dimensions
					ViewGroup.LayoutParams plp = parent.getLayoutParams();
					if (plp != null) {
						// A fixed layout size wins over the measured size. MATCH_PARENT,
						// WRAP_CONTENT and 0 fall back to the last measured size. For example, a
						// width of 400 with ratio 0.5 and padding 20 gives a limit of 180.
						parentW = plp.width > 0 ? plp.width : parent.getMeasuredWidth();
						parentW = (parentW * widthRatio) - paddingH;
						parentH = plp.height > 0 ? plp.height : parent.getMeasuredHeight();
						parentH = (parentH * heightRatio) - paddingV;
					}

					// The search stops at the nearest ancestor with the id. If that ancestor has
					// no layout params, no limit applies.
					break;
				}
				v = parent.getParent();
			}
		}

		// A limit of 0 or less leaves the spec size unchanged.
		if (parentW > 0 && w > parentW) {
			w = parentW;
		}
		if (parentH > 0 && h > parentH) {
			h = parentH;
		}

		final Drawable d = getDrawable();
		if (d != null) {
			if (useWidthRatio && useHeightRatio) {
				// image scaling
				double wF = d.getIntrinsicWidth();
				double hF = d.getIntrinsicHeight();
				if (wF > 0 && hF > 0) {
					// The smaller factor makes the image fit inside both sizes. For example, a
					// 300x300 area and a 100x50 drawable give min(3, 6) = 3, so the view measures
					// 300x150.
					double factor = Math.min(Math.abs(w / wF), Math.abs(h / hF));

					super.onMeasure(
									MeasureSpec.makeMeasureSpec((int) (wF * factor + 0.5) + paddingH, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec((int) (hF * factor + 0.5) + paddingV, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useWidthRatio) {
				// image height scaling
				double wF = d.getIntrinsicWidth();
				// Drawables without an intrinsic size report 0 or less, and then the given specs
				// are used unchanged.
				if (wF > 0) {
					// The width spec is passed on unchanged, but the height comes from w, which
					// may be clamped by the ancestor limit. For example, a 200x100 drawable with w
					// = 300 gives a height of 150 plus vertical padding.
					super.onMeasure(widthMeasureSpec,
									MeasureSpec.makeMeasureSpec((int) (d.getIntrinsicHeight() * w / wF + 0.5) + paddingV, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (useHeightRatio) {
				// image width scaling
				double hF = d.getIntrinsicHeight();
				if (hF > 0) {
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (d.getIntrinsicWidth() * h / hF + 0.5) + paddingH, MeasureSpec.EXACTLY),
									heightMeasureSpec);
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
