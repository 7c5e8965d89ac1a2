/*
 * Gives out 1, 2, 3 and so on; getAndIncrement keeps the values distinct across threads until the
 * int wraps.
 */
package com.britenia.mozika.rai.khalidmss;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes and ids unique within this process. */
final class IdGenerator {
	private static final AtomicInteger nextId = new AtomicInteger(1);

	private IdGenerator() {
	}

	static int nextId() {
		return nextId.getAndIncrement();
	}
}
