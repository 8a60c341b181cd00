/*
 * Plays Android's part for the tests under Robolectric. The constructor routes AsyncTask work into
 * a queue and answers binding to SoundboardService with the one playback instance; screens are
 * then started through launch or start, and every action that starts a service is followed by
 * runServices, which delivers the started intents to services kept one per class and runs queued
 * work until nothing is left. registerSounds and dataSource key the shadow MediaPlayer's sounds
 * the same way, so the tests can register or fail a sound by the name the screen plays.
 * answerPermissionRequest and ServiceLookup stand in for the system dialog and for service
 * resolution.
 */
package com.selnoria.ML.ringtone.aja;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.function.BooleanSupplier;

/**
 * Android's part under Robolectric: starts screens from their launcher intent, creates the services
 * they bind or start and hands each its intents, runs the screens' background tasks, and lets the
 * host's MediaPlayer open the assets.
 */
final class Host {
	/** Length of every sound, in ms, as the host's MediaPlayer plays it. */
	static final int DURATION = 1000;

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One instance per service class, created on first use and reused for every later intent.
	 */
	final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Also the service that binding returns, so screens and tests drive the same object.
	 */
	final SoundboardService playback;
	/** AsyncTask work, run by runServices, so a task cancelled before then never runs. */
	private final Queue<Runnable> background = new ArrayDeque<>();
	/**
	 * The controller of the screen started last, which rotate recreates.
	 */
	private ActivityController<? extends Activity> shown;
	/**
	 * Incremented for every delivered intent, so each onStartCommand gets a new start id as on a
	 * device.
	 */
	private int startId;

	Host() {
		// As Android does for an app: its temp folder is the app's cache dir (AudioCacheMap keeps its files there).
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		// AsyncTask work is queued instead of run, and only runServices runs it.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		playback = service(SoundboardService.class);
		// Every bindService to SoundboardService gets playback's binder, so a bound screen and a
		// started intent reach the same instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class),
				playback.onBind(new Intent()));
	}

	<T extends Service> T service(Class<T> type) {
		// Builds the service and calls its onCreate the first time a class is asked for; later
		// calls return that same instance.
		return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()));
	}

	Activity start(Class<? extends Activity> screen) {
		return launch(screen).get();
	}

	/** Starts a screen as start does and keeps its controller, to stop and restart it later. */
	ActivityController<? extends Activity> launch(Class<? extends Activity> screen) {
		// The same MAIN and LAUNCHER intent the launcher sends, for screens that read how they
		// were started.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
		// setup takes the screen through create, start and resume until it is visible.
		shown = Robolectric.buildActivity(screen, intent).setup();
		runServices();
		return shown;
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
			// getNextStartedService removes each intent as it is taken; the target class comes
			// from the intent's component, and an unknown class fails the test.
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
			// Drains the queue, including tasks that are queued while it runs.
			for (Runnable task; (task = background.poll()) != null; ) {
				task.run();
			}
			// Checked before idling: work on the main thread may start services or post more work,
			// so another pass is needed; the loop ends after a pass that starts with the main
			// thread idle and leaves no service intent waiting.
			mainHadWork = !shadowOf(main).isIdle();
			shadowOf(main).idle();
		} while (mainHadWork || shadowOf(app).peekNextStartedService() != null);
	}

	/**
	 * Runs the services until done holds, for at most ten seconds: FileDownloader and FileDeleter work on
	 * threads of their own, which runServices does not wait for.
	 */
	void runServicesUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// done is checked after each pass, so it returns right away if the first pass is enough;
		// otherwise there are 20 ms pauses between passes, and the test fails once 10000 ms have
		// passed.
		for (runServices(); !done.getAsBoolean(); runServices()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Answers the screen's permission request as a person would in the system's dialog: grants or
	 * refuses what it asks for, and hands the answer back to the screen.
	 */
	void answerPermissionRequest(Activity screen, boolean granted) {
		// requestPermissions leaves its request as an activity started for a result, with the
		// permission names as an extra.
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		int[] results = new int[names.length];
		// Every permission gets the same answer, one result for each name.
		Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (granted) {
			// Granted only on yes, so later permission checks in the app agree with the answer.
			shadowOf(app).grantPermissions(names);
		}
		// Sent back on the request's own intent, so the screen receives it as the result of that
		// request.
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
		runServices();
	}

	/**
	 * Lets the host's MediaPlayer open every sound the screens list: an asset keyed by its place in
	 * the apk, a remote one by its address.
	 */
	static void registerSounds() throws IOException {
		// Every asset descriptor is reduced to its offset in the apk, the same key dataSource
		// builds, so registered sounds and opened assets match.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		Application app = RuntimeEnvironment.getApplication();
		for (String screen : new String[] {"Audio345364", "Audio345374", "Audio345378"}) {
			// Each screen's file names come from its <screen>_track_files array, looked up by
			// resource name.
			String[] files = app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_files", "array", app.getPackageName()));
			for (String file : files) {
				// Every sound gets length DURATION and no preparation delay.
				ShadowMediaPlayer.addMediaInfo(dataSource(screen, file), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
			}
		}
	}

	/**
	 * startService as Android answers it: null when no service is found for the intent (one that
	 * is disabled, say). Tests that need it name it in their @Config(shadows).
	 */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class ServiceLookup extends ShadowContextImpl {
		@Implementation
		@Override
		protected ComponentName startService(Intent service) {
			// Null for an intent no service resolves, as Android returns; otherwise the normal
			// shadow handles it.
			return RuntimeEnvironment.getApplication().getPackageManager().resolveService(service, 0) == null
					? null : super.startService(service);
		}
	}

	static DataSource dataSource(String folder, String file) throws IOException {
		if (file.startsWith("http")) {
			return DataSource.toDataSource(file);
		}
		// The descriptor is opened only to read its offset in the apk, and is closed by the try.
		try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(folder + "/" + file)) {
			return DataSource.toDataSource("asset@" + fd.getStartOffset());
		}
	}
}
