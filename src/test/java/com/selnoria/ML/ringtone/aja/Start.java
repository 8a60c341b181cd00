/*
 * Resolves the launcher activities like ScreensStartTest but checks nothing: it starts each one
 * through the host and prints its title, then the title of each list item, indented.
 */
package com.selnoria.ML.ringtone.aja;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: each launcher entry of the manifest is started as Android would, and its title
 * and the titles of the sounds it lists are printed. Run with {@code mvn -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
		for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
			Activity screen = host.start(Class.forName(entry.activityInfo.name).asSubclass(Activity.class));
			System.out.println(screen.getTitle());
			AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
			// Reads the adapter instead of the laid-out rows, so every item is printed even when
			// it is not on screen; each item must be an AudioItem.
			for (int i = 0; i < adapter.getItemCount(); i++) {
				System.out.println("  " + ((AudioItem) adapter.getItem(i)).title);
			}
		}
	}
}
