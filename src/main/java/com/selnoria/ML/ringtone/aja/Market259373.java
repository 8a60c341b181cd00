/*
 * Builds a store link from a string resource and opens it in the Amazon store, another configured
 * store, or Google Play, depending on the build's market.
 */
package com.selnoria.ML.ringtone.aja;

import android.content.Context;
import android.widget.Toast;

public class Market259373 {

	public void runIntent(Context context) {
		String subLink = context.getApplicationContext().getResources().getString(R.string.Market259373_sublink);
		// On Amazon an empty converted id shows a toast; in the other-store branch a null or empty
		// link does nothing at all.
		if (MarketLinks.isAmazon()) {
			String appId = MarketLinks.toAmazonPath(subLink);
			if (appId.length() > 0) {
				String amazonPackage = "amzn://apps/" + appId;
				String defaultPackage = "http://www.amazon.com/gp/mas/dl/" + appId;
				MarketLinks.open(context, amazonPackage, defaultPackage);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketLinks.isOtherStore()) {
			String appId = MarketLinks.getStoreLink(context, subLink);
			if (appId != null && !appId.equals("")) {
				MarketLinks.open(context, appId, appId);
			}
		} else {
			String market = "market://";
			String defaultMarketPackage = market + subLink;

			String link = "";
			if (subLink.startsWith("details?") || subLink.startsWith("developer?")) {
				link = "http://play.google.com/store/apps/";
			} else if (subLink.startsWith("dev?")) {
				link = "https://play.google.com/store/apps/";
			} else {
				link = "http://play.google.com/store/";
			}

			String defaultWebLink = link + subLink;
			MarketLinks.open(context, defaultMarketPackage, defaultWebLink);
		}
	}
}
