/*
 * Replaces Activity's showDialog(int, Bundle) and removeDialog with shadow methods that call
 * through to the framework's own implementations on realActivity. The managed-dialog bookkeeping
 * of Activity therefore runs as on a device.
 */
package com.britenia.mozika.rai.khalidmss;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's own managed dialogs: Robolectric's removeDialog leaves the dialog showing, and its
 * dialogs are not saved with the activity's state, so none would come back after a recreate.
 */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {
	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(DialogReflector.class, realActivity).showDialog(id, args);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(DialogReflector.class, realActivity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface DialogReflector {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void removeDialog(int id);
	}
}
