/*
 * A Binder holding only a weak reference to the service, so a client's binder never keeps the
 * service from being collected; get() can then return null.
 */
package com.britenia.mozika.rai.khalidmss;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself, for calls within this process.
 */
public class LocalBinder<T> extends Binder {
	final WeakReference<T> serviceReference;

	public LocalBinder(T service) {
		this.serviceReference = new WeakReference<T>(service);
	}
}
