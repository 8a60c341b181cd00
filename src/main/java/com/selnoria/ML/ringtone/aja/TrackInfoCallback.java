package com.selnoria.ML.ringtone.aja;

/**
 * Receives stream metadata for the track info dialog, and records the message for some errors.
 */
final class TrackInfoCallback implements InfoLoader.MetadataListener {
	private final Audio345374 activity;
	private final AudioItem item;
	
	TrackInfoCallback(
			final Audio345374 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onError(final String message, final int code) {
		// Only fetch and not-a-status errors record the message; all other errors are ignored here.
		if (code != InfoLoader.ERROR_FETCH && code != InfoLoader.ERROR_NOT_STATUS) {
			return;
		}
		activity.lastErrorHtml = message;
	}
	
	@Override
	public final void onStatus(final StreamStatus status) {
		activity.showTrackInfo(item, status);
	}
}
