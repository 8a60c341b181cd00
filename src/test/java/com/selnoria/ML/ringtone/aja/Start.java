package com.selnoria.ML.ringtone.aja;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app: each launcher entry of the manifest is started as Android would, and its title
 * and the titles of the sounds it lists are printed. Run with {@code mvn -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		for (ResolveInfo entry : launcherEntries()) {
			Activity screen = startScreen(entry);
			System.out.println(screen.getTitle());
			RecyclerView list = screen.findViewById(R.id.recycler);
			AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
			for (int i = 0; i < adapter.getItemCount(); i++) {
				System.out.println("  " + ((AudioItem) adapter.getItem(i)).title);
			}
		}
	}

	/**
	 * Android's part of a bind: creates SoundboardService and hands its binder to the screen.
	 */
	static SoundboardService bindPlaybackService() {
		Application app = RuntimeEnvironment.getApplication();
		SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class),
				service.onBind(new Intent()));
		return service;
	}

	static Iterable<ResolveInfo> launcherEntries() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		return RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
	}

	static Activity startScreen(ResolveInfo entry) throws ClassNotFoundException {
		bindPlaybackService();
		Class<? extends Activity> screen = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
