/*
 * Reads the chosen player type from the default shared preferences, giving STREAM when none is
 * stored.
 */
package com.selnoria.ML.ringtone.aja;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings.
 */
final class PodcastPreferences {
	static PlayerType getPlayerType(Context context) {
		// Enum.valueOf throws IllegalArgumentException when the stored string names no PlayerType
		// constant.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
