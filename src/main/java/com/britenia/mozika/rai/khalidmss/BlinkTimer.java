/*
 * Repeats a tick on the handler of the thread that built the timer, as long as running stays set.
 */
package com.britenia.mozika.rai.khalidmss;

import android.os.Handler;

/**
 * Runs a task every intervalMillis while running is set; the caller posts it the first time.
 */
class BlinkTimer {
	boolean running;
	final Handler handler = new Handler();
	final long intervalMillis = 500;
	final Runnable task;

	BlinkTimer(final Runnable tick) {
		this.task = new Runnable() {
			public void run() {
				tick.run();
				// Clearing running ends the chain after the tick that is already running; setting
				// it again does not restart it.
				if (running) {
					handler.postDelayed(this, intervalMillis);
				}
			}
		};
	}
}
