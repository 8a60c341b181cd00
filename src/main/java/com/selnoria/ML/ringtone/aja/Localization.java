/*
 * Fixed language lookup: every context maps to language id 0, and the app name always comes from
 * the default string resource whatever id is passed.
 */
package com.selnoria.ML.ringtone.aja;

import android.content.Context;

/**
 * The app ships one language, its default resources.
 */
final class Localization {
	static int getLanguageId(Context context) {
		return 0;
	}

	/**
	 * The app's name in the given language.
	 */
	static String getAppName(Context context, int languageId) {
		return context.getString(R.string.app_name);
	}
}
