/*
 * Shadow of the platform context that answers bindService itself. It asks Host for the service
 * object of the intent's component and hands that object's onBind result to the caller's
 * connection.
 */
package com.britenia.mozika.rai.khalidmss;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part of bindService, which Robolectric leaves undone: the client is connected to the
 * binder of the real service that Host keeps for that class, as Android would do.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextImpl extends ShadowContextImpl {
	@Implementation
	@Override
	protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
		final IBinder binder = Host.service(intent.getComponent()).onBind(intent);
		// The connection is called from a posted task rather than inline, so bindService returns
		// before onServiceConnected runs. The client sees the binder only once the main looper
		// runs.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				connection.onServiceConnected(intent.getComponent(), binder);
			}
		});
		// Reports success always, even when onBind returned null.
		return true;
	}
}
