/*
 * Base class for screen tests that each run once per screen class. Subclasses create host and
 * start screen in their own setup. The helpers here read a screen's track arrays by name, wait for
 * its list to lay out, tap rows and read what the playback service plays.
 */
package com.selnoria.ML.ringtone.aja;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a test class on each of the three screens, with the helpers the screens' tests share.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class ScreenTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {{Audio345364.class}, {Audio345374.class}, {Audio345378.class}});
	}

	protected final Class<? extends Activity> screenClass;
	protected Host host;
	protected Activity screen;

	protected ScreenTest(Class<? extends Activity> screenClass) {
		this.screenClass = screenClass;
	}

	/** The screen's string array of its tracks' kind: "titles", "files", "types" or "descriptions". */
	protected String[] array(String kind) {
		// The resource name is the class's simple name, then "_track_", then the kind, for example
		// Audio345374_track_files.
		return host.app.getResources().getStringArray(host.app.getResources().getIdentifier(
				screenClass.getSimpleName() + "_track_" + kind, "array", host.app.getPackageName()));
	}

	/** The screen's list of tracks, once the main looper has laid it out. */
	protected RecyclerView rows() {
		// Advancing the main looper's clock by 100 ms runs the list's layout and posted work
		// before its children are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return screen.findViewById(R.id.recycler);
	}

	protected void tapRow(int position) {
		// The position is a child index of the laid-out list; any service the click starts only
		// runs when runServices is called.
		rows().getChildAt(position).performClick();
		host.runServices();
	}

	/** The title of the track the service plays, or null when it plays none. */
	protected String playing() {
		return host.playback.isPlaying() ? host.playback.getCurrentItem().title : null;
	}
}
