/*
 * Shows the details dialog from the item's own title and description when its asset cannot be
 * opened. It clears the pending fetch, removes the progress dialog, blanks artist, album, year and
 * stream fields, resets the scroll position and marks the dialog as showing.
 */
package com.selnoria.ML.ringtone.aja;

final class TrackInfoFallbackRunnable
		implements Runnable {
	private final Audio345374 activity;
	private final AudioItem item;
	
	TrackInfoFallbackRunnable(
			final Audio345374 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audio345374.DIALOG_GETTING_TRACK_INFO);
		activity.pendingItem = null;
		activity.pendingTask = null;
		
		activity.trackInfoTitle =
				item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription =
				item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio345374.DIALOG_TRACK_INFO);
	}
}
