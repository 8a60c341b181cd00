package com.selnoria.ML.ringtone.aja;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

	/**
	 * Prefer 32-bit ARGB_8888 decoding, trading extra memory for image quality.
	 */
	@Override
	public final void a(final GlideBuilder glideBuilder) {
		glideBuilder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
