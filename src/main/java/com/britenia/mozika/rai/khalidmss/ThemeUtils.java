/*
 * Static helpers that read colours and resource ids from a context's theme and derive a dimmed
 * colour from the theme's alpha.
 */
package com.britenia.mozika.rai.khalidmss;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtils {
	private ThemeUtils() {
	}

	static int getAttributeColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		// Gives 0, which is fully transparent, when the attribute is unset.
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/** The resource an attribute of the context's theme names, or 0. */
	static int getAttributeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true resolves references through to the final resource.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** The theme's primary text colour, which is what it draws on its background. */
	static int getForegroundColor(Context context) {
		return getAttributeColor(context, android.R.attr.textColorPrimary);
	}

	static Context createThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The active colour dimmed by the theme's disabledAlpha. */
	static int getInactiveColor(Context context, int activeColor) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		// Only the alpha byte is scaled. With disabledAlpha 0.5, opaque 0xFF112233 becomes
		// 0x80112233, since 0.5 × 255 rounds to 128. The unsigned shift keeps the alpha in 0..255,
		// and a missing attribute falls back to 0.5.
		return (activeColor & 0x00FFFFFF) | (Math.round(alpha * (activeColor >>> 24)) << 24);
	}
}
