/*
 * Static fields that any class in the package can read or set.
 */
package com.selnoria.ML.ringtone.aja;

/**
 * Largest bitmap size the hardware canvas accepts, stored by MaxTextureSizeLinearLayout on its
 * first accelerated draw; 0 until then.
 */
public class TextureLimits {
	static int maxWidth, maxHeight;
}
