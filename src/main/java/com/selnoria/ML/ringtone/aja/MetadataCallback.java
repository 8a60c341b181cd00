package com.selnoria.ML.ringtone.aja;

/**
 * Receives the metadata read from a file, on the UI thread.
 */
interface MetadataCallback {
	/**
	 * @param metadata
	 * 		The artist, album and year, or null when they could not be read.
	 */
	void onMetadataReady(TrackMetadata metadata);
}
