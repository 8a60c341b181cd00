/*
 * Receives metadata for a non-stream item and turns it into the details dialog. The progress
 * dialog is removed; artist, album and year come from the metadata, or are blanked when it is
 * null; title and description come from the item; scrolling restarts at the top; and the pending
 * task is cleared before the dialog is shown.
 */
package com.selnoria.ML.ringtone.aja;

final class TrackInfoLoadedListener
		implements MetadataCallback {
	private final Audio345374 activity;
	private final AudioItem item;
	
	TrackInfoLoadedListener(
			final Audio345374 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataReady(final TrackMetadata metadata) {
		activity.removeDialog(Audio345374.DIALOG_GETTING_TRACK_INFO);
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTask = null;
		activity.showDialog(Audio345374.DIALOG_TRACK_INFO);
	}
}
