/*
 * Two-constant choice with no behaviour of its own; callers branch on it.
 */
package com.selnoria.ML.ringtone.aja;

/**
 * How a remote track is played: streamed from its address, or from the cache.
 */
enum PlayerType {
	STREAM,
	CACHE
}
