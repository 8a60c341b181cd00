package com.selnoria.ML.ringtone.aja;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a remote audio file from its URL.
 */
final class StreamInfoTask
		extends TrackInfoTask<String, TrackMetadata> {
	private final MetadataCallback callback;
	
	StreamInfoTask(final MetadataCallback callback) {
		this.callback = callback;
	}
	
	@Override
	protected final TrackMetadata doInBackground(final String... urls) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return TrackMetadata.read(retriever);
		} catch (final RuntimeException e) {
			// Unreachable or not a media file: the dialog shows no metadata.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected final void onPostExecute(final TrackMetadata metadata) {
		callback.onMetadataReady(metadata);
	}
}
