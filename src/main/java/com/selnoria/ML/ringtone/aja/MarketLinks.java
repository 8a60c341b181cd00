/*
 * Turns Google Play style sub-links into URIs for the store chosen in STORE and opens them with a
 * view intent. packageOf pulls the id parameter from a "details?id=PKG" sub-link, and the Amazon
 * and Galaxy Store helpers rebuild their own paths from it. open falls back to a second URI when
 * no installed app takes the first.
 */
package com.selnoria.ML.ringtone.aja;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links for Market259373. Sub-links are Google Play's, e.g. "details?id=PKG".
 */
public class MarketLinks {

	/** The store this build is for: "google" (Google Play), "amazon" or "samsung". */
	static final String STORE = "google";

	/**
	 * With STORE fixed at "google", this and isOtherStore are both false.
	 */
	static boolean isAmazon() {
		return STORE.equals("amazon");
	}

	static boolean isOtherStore() {
		return STORE.equals("samsung");
	}

	/**
	 * The Amazon Appstore path ("android?p=PKG") for a "details?id=PKG" sub-link; "" for any
	 * other sub-link.
	 */
	static String toAmazonPath(String subLink) {
		String appId = packageOf(subLink);
		// For example, "details?id=com.example.app" gives "android?p=com.example.app", while
		// "search?q=x" gives "".
		return appId.length() > 0 ? "android?p=" + appId : "";
	}

	/**
	 * The Galaxy Store link for a "details?id=PKG" sub-link; null for any other sub-link. The
	 * https link opens the Galaxy Store app when it is installed and the browser otherwise.
	 */
	static String getStoreLink(Context context, String subLink) {
		String appId = packageOf(subLink);
		return appId.length() > 0 ? "https://galaxystore.samsung.com/detail/" + appId : null;
	}

	/**
	 * Opens the primary URI, or the fallback URI when no installed app handles the primary.
	 */
	static void open(Context context, String primaryUri, String fallbackUri) {
		try {
			context.startActivity(viewIntent(primaryUri));
		} catch (ActivityNotFoundException e) {
			// If nothing handles the fallback either, ActivityNotFoundException reaches the
			// caller.
			context.startActivity(viewIntent(fallbackUri));
		}
	}

	private static Intent viewIntent(String uri) {
		// The context may not be an activity, so the store opens in its own task.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	private static String packageOf(String subLink) {
		String appId = subLink.startsWith("details?") ? Uri.parse("market://" + subLink).getQueryParameter("id") : null;
		return appId != null ? appId : "";
	}
}
