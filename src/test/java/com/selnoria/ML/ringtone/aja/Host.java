package com.selnoria.ML.ringtone.aja;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

/**
 * Android's part under Robolectric: starts screens from their launcher intent, creates the services
 * they bind or start and hands each its intents, runs the screens' background tasks, and lets the
 * host's MediaPlayer open the assets.
 */
final class Host {
	/** Length of every sound, in ms, as the host's MediaPlayer plays it. */
	static final int DURATION = 1000;

	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> services = new HashMap<>();
	final SoundboardService playback;
	/** AsyncTask work, run by runServices, so a task cancelled before then never runs. */
	private final Queue<Runnable> background = new ArrayDeque<>();
	private ActivityController<? extends Activity> shown;
	private int startId;

	Host() {
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		playback = service(SoundboardService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class),
				playback.onBind(new Intent()));
	}

	<T extends Service> T service(Class<T> type) {
		return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()));
	}

	Activity start(Class<? extends Activity> screen) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
		shown = Robolectric.buildActivity(screen, intent).setup();
		runServices();
		return shown.get();
	}

	/**
	 * Turns the device: the screen started last saves its state, is destroyed and is created
	 * again from that state.
	 */
	Activity rotate() {
		shown.recreate();
		runServices();
		return shown.get();
	}

	/**
	 * Hands every started intent to its service and lets the services', the background tasks' and
	 * the main thread's work run, until nothing is left.
	 */
	void runServices() {
		Looper main = Looper.getMainLooper();
		boolean mainHadWork;
		do {
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				try {
					service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
							.onStartCommand(intent, 0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
			// Waits for the services' worker threads before the main thread takes their results.
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != main) {
					shadowOf(looper).idle();
				}
			}
			for (Runnable task; (task = background.poll()) != null; ) {
				task.run();
			}
			mainHadWork = !shadowOf(main).isIdle();
			shadowOf(main).idle();
		} while (mainHadWork || shadowOf(app).peekNextStartedService() != null);
	}

	/**
	 * Lets the host's MediaPlayer open every sound the screens list: an asset keyed by its place in
	 * the apk, a remote one by its address.
	 */
	static void registerSounds() throws IOException {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		Application app = RuntimeEnvironment.getApplication();
		for (String screen : new String[] {"Audio345364", "Audio345374", "Audio345378"}) {
			String[] files = app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_files", "array", app.getPackageName()));
			for (String file : files) {
				ShadowMediaPlayer.addMediaInfo(dataSource(screen, file), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
			}
		}
	}

	static DataSource dataSource(String folder, String file) throws IOException {
		if (file.startsWith("http")) {
			return DataSource.toDataSource(file);
		}
		try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(folder + "/" + file)) {
			return DataSource.toDataSource("asset@" + fd.getStartOffset());
		}
	}
}
