/*
 * Static helper for comparing two objects when either one may be null.
 */
package com.britenia.mozika.rai.khalidmss;

final class ObjectUtils {
	private ObjectUtils() {
	}

	/** Null-safe equality: two nulls are equal. */
	static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
