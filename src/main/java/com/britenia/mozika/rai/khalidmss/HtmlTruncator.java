/*
 * Declares only the Callback that a page truncation reports to: onTruncated with the result, or
 * onError with the raw HTML and a code.
 */
package com.britenia.mozika.rai.khalidmss;

final class HtmlTruncator {
	private HtmlTruncator() {
	}

	/** Receives a status page once it is cut down to its data, or the HTML it could not read. */
	interface Callback {
		void onError(String html, int code);

		void onTruncated(TruncatedHtml result);
	}
}
