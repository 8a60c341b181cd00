/*
 * Removes the progress dialog and shows a toast saying track info is unavailable; the activity
 * posts it when there is no pending item.
 */
package com.selnoria.ML.ringtone.aja;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Audio345374 activity;
	
	TrackInfoErrorRunnable(
			final Audio345374 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audio345374.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
