package com.selnoria.ML.ringtone.aja;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year read from an audio file. A field is null when the file does not hold it.
 */
final class TrackMetadata {
	public String artist;
	public String album;
	public String year;
	
	/**
	 * Reads the fields from a retriever whose data source is already set.
	 */
	static TrackMetadata read(final MediaMetadataRetriever retriever) {
		final TrackMetadata metadata = new TrackMetadata();
		metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return metadata;
	}
}
