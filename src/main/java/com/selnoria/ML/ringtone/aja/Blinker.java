/*
 * Keeps one runnable that is given at construction; the class offers no way to read or run it.
 */
package com.selnoria.ML.ringtone.aja;

/**
 * Holds the runnable that toggles the time view on each blink; the screens never start it.
 */
final class Blinker {
	private final Runnable blink;

	Blinker(Runnable blink) {
		this.blink = blink;
	}
}
