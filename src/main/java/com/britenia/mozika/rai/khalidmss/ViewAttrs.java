package com.britenia.mozika.rai.khalidmss;

/** The attribute sets that this app's custom views read. */
final class ViewAttrs {
	private ViewAttrs() {
	}

	static final class Styleable {
		/** 0: int flags, 1: height ratio, 2: parent view id, 3: width ratio (res/values/attrs.xml). */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private Styleable() {
		}
	}
}
