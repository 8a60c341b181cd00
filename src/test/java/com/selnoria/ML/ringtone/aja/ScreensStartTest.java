/*
 * Resolves the app's launcher activities as the system launcher would and starts each one through
 * the host. For each, it checks that the title comes from the "<name>_activity_title" string and
 * that the list shows every title of "<name>_track_titles" in order. It also fixes which screens
 * are launcher entries and in what order.
 */
package com.selnoria.ML.ringtone.aja;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensStartTest {
	@Test
	public void eachLauncherEntryStartsAndListsItsSounds() throws Exception {
		Host host = new Host();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
		List<String> started = new ArrayList<>();
		for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
			Activity screen = host.start(Class.forName(entry.activityInfo.name).asSubclass(Activity.class));
			// Lets the list lay out its rows before they are counted.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			String name = screen.getClass().getSimpleName();
			started.add(name);
			assertEquals(screen.getString(screen.getResources().getIdentifier(name + "_activity_title", "string", screen.getPackageName())),
					screen.getTitle().toString());
			String[] titles = screen.getResources().getStringArray(
					screen.getResources().getIdentifier(name + "_track_titles", "array", screen.getPackageName()));
			RecyclerView list = screen.findViewById(R.id.recycler);
			// Only laid-out children are compared, so every track must have a row on screen for
			// the two arrays to match.
			String[] shown = new String[list.getChildCount()];
			for (int i = 0; i < shown.length; i++) {
				shown[i] = ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString();
			}
			assertArrayEquals(titles, shown);
		}
		// Exactly these three classes, in this order, answer the launcher intent.
		assertEquals(List.of("Audio345364", "Audio345374", "Audio345378"), started);
	}
}
