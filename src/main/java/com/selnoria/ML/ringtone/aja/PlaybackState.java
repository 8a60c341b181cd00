/*
 * Player states sent by name, so renaming a constant changes the broadcast value receivers
 * compare.
 */
package com.selnoria.ML.ringtone.aja;

/**
 * State of the audio service's player; broadcast by name in STATE_CHANGED.
 */
public enum PlaybackState {
    Idle, Preparing, Playing, Paused, Stopped
}
