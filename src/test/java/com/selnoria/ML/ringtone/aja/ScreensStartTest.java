package com.selnoria.ML.ringtone.aja;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensStartTest {
	@Test
	public void eachLauncherEntryStartsAndListsItsSounds() throws Exception {
		List<String> started = new ArrayList<>();
		for (ResolveInfo entry : Start.launcherEntries()) {
			Activity screen = Start.startScreen(entry);
			String name = screen.getClass().getSimpleName();
			started.add(name);
			assertEquals(screen.getString(screen.getResources().getIdentifier(name + "_activity_title", "string", screen.getPackageName())),
					screen.getTitle().toString());
			String[] titles = screen.getResources().getStringArray(
					screen.getResources().getIdentifier(name + "_track_titles", "array", screen.getPackageName()));
			RecyclerView list = screen.findViewById(R.id.recycler);
			String[] shown = new String[list.getChildCount()];
			for (int i = 0; i < shown.length; i++) {
				shown[i] = ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString();
			}
			assertArrayEquals(titles, shown);
		}
		assertEquals(List.of("Audio345364", "Audio345374", "Audio345378"), started);
	}
}
