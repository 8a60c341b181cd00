/*
 * Glide module that changes one decoding option and registers no extra components.
 */
package com.selnoria.ML.ringtone.aja;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {

	@Override
	public final void applyOptions(final Context context, final GlideBuilder glideBuilder) {
		// Asks Glide to decode bitmaps as 32-bit ARGB (alpha plus 8 bits per channel) rather than
		// a lower-depth format, trading memory for colour quality.
		glideBuilder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(final Context context, final Glide glide) {
	}
}
