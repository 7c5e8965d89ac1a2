/*
 * Shared setup for the app's screens: onCreate has the subclass set its layout, then makes the
 * layout's toolbar the action bar, with Up shown when isParentReachable says so. onPostCreate then
 * reads the toolbar's colours and passes them to onToolbarSwatchReady. Subclasses answer the
 * abstract questions that steer this setup, and ParentChecker works from the parent list they
 * supply.
 */
package com.britenia.mozika.rai.khalidmss;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the layout's toolbar as the action bar, its title, Up when a parent
 * screen can be reached, and the toolbar's colours handed to the screen once it is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	public abstract String[] getParentClassNamesArray();

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	/** Gets the toolbar's background and foreground colours, -1 for one that is unknown. */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the toolbar is looked up; called any earlier, findViewById
		// finds nothing and the screen gets no action bar.
		setContentView();
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (isToolbarEnabled() && toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			Drawable background = toolbar.getBackground();
			// Only a plain colour background yields a colour; a gradient, an image or no
			// background at all gives -1.
			int backgroundColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
			onToolbarSwatchReady(backgroundColor, ThemeUtils.getForegroundColor(toolbar.getContext()));
		}
	}

	protected void setToolbarTitle(int titleRes) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleRes);
		} else {
			setTitle(titleRes);
		}
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Called when a deferred ad may load; the screens load theirs in their override. */
	public void onDelayedAdLoad() {
	}

	/** Tells whether a screen has a parent screen to go Up to. */
	static class ParentChecker {
		/** True when the screen's parent list names an activity other than the screen itself. */
		boolean isReachable(AndromoActivity activity, String style) {
			String ownName = activity.getClass().getSimpleName();
			for (String className : activity.getParentClassNamesArray()) {
				// Any entry that differs from the screen's own simple class name counts, so an
				// empty list or one naming only this screen gives false; for a screen named Foo,
				// {"Foo", "Main"} gives true at "Main".
				if (!ownName.equals(className)) {
					return true;
				}
			}
			return false;
		}
	}
}
