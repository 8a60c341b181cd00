/*
 * Two-valued record of whether the audio focus request is currently held or has been given up.
 */
package com.selnoria.ML.ringtone.aja;

/**
 * Whether the audio service holds a request for audio focus.
 */
public enum FocusState {
    REQUESTED, ABANDONED
}
