/*
 * Reads a track's metadata from an asset by pointing the retriever at the asset's offset and
 * length inside its file, then passes the result to the callback in onPostExecute.
 */
package com.selnoria.ML.ringtone.aja;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the metadata of an asset through its file descriptor, which it closes when done.
 */
final class AssetMetadataTask
		extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
	private final MetadataCallback callback;
	
	AssetMetadataTask(final MetadataCallback callback) {
		this.callback = callback;
	}
	
	@Override
	protected final TrackMetadata doInBackground(final AssetFileDescriptor... fds) {
		// Only the first descriptor is used; any others passed are neither read nor closed.
		final AssetFileDescriptor fd = fds[0];
		try {
			return TrackMetadata.read(retriever -> retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
		} finally {
			try {
				fd.close();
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
