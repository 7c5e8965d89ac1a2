/*
 * Checks how AspectRatioImageView sizes itself from a 200x100 drawable under different aspectMode
 * flags and widthRatio values. Each case builds the view from an attribute set and places it in a
 * 400x400 parent whose id matches parentViewId. It then measures the view with an exact width and
 * an at-most height, so the expected sizes follow from the drawable's 2:1 shape.
 */
package com.britenia.mozika.rai.khalidmss;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/** Measures a view with the given flags around a 200x100 drawable in a width x height area. */
	private AspectRatioImageView measure(String flags, String widthRatio, int width, int height) {
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMode, flags).addAttribute(R.attr.widthRatio, widthRatio)
				.addAttribute(R.attr.parentViewId, "@id/recycler").build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		parent.setId(R.id.recycler);
		parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		parent.addView(view);
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		return view;
	}

	@Test
	public void sizesFromDrawableAsFlagsSay() {
		// With flag 1 the width stays 300 and the height follows the 2:1 drawable, giving 150.
		// With flag 2 a height of 60 gives a width of 120. With flag 3 in a 300x300 area, both
		// dimensions are fitted to 300 by 150.
		assertEquals(150, measure("1", "1", 300, 1000).getMeasuredHeight());
		assertEquals(120, measure("2", "1", 300, 60).getMeasuredWidth());
		AspectRatioImageView fitted = measure("3", "1", 300, 300);
		assertEquals(300, fitted.getMeasuredWidth());
		assertEquals(150, fitted.getMeasuredHeight());
		// The ancestor limits the width to 400 * 0.25 = 100, so the height is 50.
		assertEquals(50, measure("1", "0.25", 300, 1000).getMeasuredHeight());

		// In a window where no ancestor has the id, the search ends at the root and sets no limit.
		AspectRatioImageView view = measure("1", "0.25", 300, 1000);
		// Clearing the parent's id and giving it a window leaves no ancestor with the id, so the
		// view is measured again without the 0.25 limit.
		FrameLayout parent = (FrameLayout) view.getParent();
		parent.setId(View.NO_ID);
		Robolectric.setupActivity(Activity.class).setContentView(parent);
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(150, view.getMeasuredHeight());
	}
}
