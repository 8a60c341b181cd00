/*
 * Reads a file's artist, album and year through a MediaMetadataRetriever. The caller's consumer
 * sets the source on it, for example a URL in StreamInfoTask. The retriever is released whether
 * the read succeeds or fails.
 */
package com.selnoria.ML.ringtone.aja;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * Artist, album and year read from an audio file. A field is null when the file does not hold it.
 */
final class TrackMetadata {
	public String artist;
	public String album;
	public String year;
	
	/**
	 * Reads the fields from the data source that source sets on a retriever; null when it is not a
	 * readable media file.
	 */
	static TrackMetadata read(final Consumer<MediaMetadataRetriever> source) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			source.accept(retriever);
			final TrackMetadata metadata = new TrackMetadata();
			metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return metadata;
		} catch (final RuntimeException e) {
			// Any RuntimeException, such as an IllegalArgumentException from setDataSource for an
			// unreadable source, yields null instead of reaching the caller.
			return null;
		} finally {
			try {
				// release declares IOException, which is only printed here so that it cannot
				// replace the value already returned.
				retriever.release();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}
}
