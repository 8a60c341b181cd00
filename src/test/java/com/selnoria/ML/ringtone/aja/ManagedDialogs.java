/*
 * Hands Activity's showDialog, dismissDialog and removeDialog back to the real Activity code
 * through a Robolectric reflector, so the framework's own managed-dialog handling runs in place of
 * ShadowActivity's.
 */
package com.selnoria.ML.ringtone.aja;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Lets an activity manage its dialogs as Android does: onPrepareDialog before every showing, and
 * the dialogs kept in the saved state and shown again after a rotation. Robolectric's own shadow
 * prepares a dialog only when it creates it, and keeps its dialogs out of the saved state.
 * Registered for every test in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		// @Direct calls the real Activity method instead of this shadow, so there is no recursion.
		return reflector(Dialogs.class, realActivity).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(Dialogs.class, realActivity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(Dialogs.class, realActivity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Dialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
