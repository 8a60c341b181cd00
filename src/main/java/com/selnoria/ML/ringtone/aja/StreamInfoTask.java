/*
 * Runs a TrackMetadata read on the background thread with the first URL as its data source, then
 * passes the result, null when unreadable, to the callback on the main thread.
 */
package com.selnoria.ML.ringtone.aja;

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
		// Only urls[0] is read; any further URLs are ignored.
		return TrackMetadata.read(retriever -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
	}
	
	@Override
	protected final void onPostExecute(final TrackMetadata metadata) {
		callback.onMetadataReady(metadata);
	}
}
