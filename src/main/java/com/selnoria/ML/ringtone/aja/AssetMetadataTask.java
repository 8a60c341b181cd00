package com.selnoria.ML.ringtone.aja;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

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
		final AssetFileDescriptor fd = fds[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return TrackMetadata.read(retriever);
		} catch (final RuntimeException e) {
			// Not a readable media file: the dialog shows no metadata.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (final IOException e) {
				e.printStackTrace();
			}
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
