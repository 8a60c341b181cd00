/*
 * Starts each screen with external storage mounted and the storage permission granted, then works
 * its long-press menu. longPress reads the menu entries, choose clicks one and runs the services
 * it started, and pressOk accepts a permission dialog. The checks read the default sounds back
 * from RingtoneManager and the media store. Permission and storage cases change the shadow state
 * before choosing. SetRingtoneService's success broadcasts are counted across the whole test, so
 * the counts add up over its steps.
 */
package com.selnoria.ML.ringtone.aja;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The long-press menu of each screen: setting a sound as ringtone, notification or alarm sound
 * through the permission steps and SetRingtoneService, and sharing it.
 */
public class SetSoundTest extends ScreenTest {
	private String[] titles;
	private String[] files;

	public SetSoundTest(Class<? extends Activity> screenClass) {
		super(screenClass);
	}

	@Before
	public void startScreen() {
		host = new Host();
		// Mounted storage and a granted permission are the starting state; single tests take one
		// of them away.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen = host.start(screenClass);
		titles = array("titles");
		files = array("files");
	}

	/** Long-presses the row and gives the entries of the context menu that opens, whose header is the row's title. */
	private List<String> longPress(int row) {
		// The row is a child index of the laid-out list, and the menu read is the latest alert
		// dialog shown.
		rows().getChildAt(row).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(titles[row], shadowOf(menu).getTitle().toString());
		List<String> entries = new ArrayList<>();
		ListAdapter adapter = menu.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			entries.add(adapter.getItem(i).toString());
		}
		return entries;
	}

	/** Long-presses the row, chooses the entry and lets the started services run. */
	private void choose(int row, int entry) {
		// Entries are found by their text, so the entry's string must be among those the menu
		// offers on this screen.
		int index = longPress(row).indexOf(screen.getString(entry));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		host.runServices();
	}

	/** Presses OK in the permission dialog the screen shows with the message. */
	private void pressOk(int message) {
		// The permission dialogs are support-library dialogs, so the cast fails if the latest
		// dialog is of another kind.
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.runServices();
	}

	private void allowWriteSettings(boolean allowed) {
		// The write-settings grant is kept as an app op for this app's uid and package, set to
		// MODE_ALLOWED or MODE_ERRORED.
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** How many sounds SetRingtoneService reported set. */
	private int soundsSet() {
		int count = 0;
		// Broadcasts are never cleared in this class, so the count covers every sound set since
		// the host was created.
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if ("com.selnoria.ML.ringtone.aja.SetRingtoneService.RINGTONE_SET".equals(intent.getAction())) count++;
		}
		return count;
	}

	@Test
	public void eachSoundTypeSetFromTheMenuIsStoredInItsFolderAndMadeTheDefault() throws IOException {
		// Each case is {row, menu entry, RingtoneManager type, storage folder, media store flag
		// column}; row 1 serves for both the notification and the alarm.
		Object[][] cases = {
				{0, R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE},
				{1, R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION},
				{1, R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM}};
		for (Object[] c : cases) {
			int row = (int) c[0];
			choose(row, (int) c[1]);
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, (int) c[2]);
			try (Cursor stored = screen.getContentResolver().query(sound, new String[] {MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.TITLE, (String) c[4]}, null, null, null);
			     InputStream asset = screen.getAssets().open(screenClass.getSimpleName() + "/" + files[row])) {
				assertTrue(stored.moveToFirst());
				File file = new File(stored.getString(0));
				// The copy lies directly in the folder for its type under external storage, such
				// as the ringtones folder in the first case.
				assertEquals(new File(Environment.getExternalStorageDirectory(), (String) c[3]), file.getParentFile());
				// The file's bytes must equal the asset the screen ships under its own folder.
				assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
				assertEquals(titles[row], stored.getString(1));
				// The type's flag column is 1, which marks the row as that kind of sound.
				assertEquals(1, stored.getInt(2));
			}
		}
		// One RINGTONE_SET broadcast per case.
		assertEquals(3, soundsSet());
	}

	@Test
	public void writeSettingsAskedForInTheSystemScreenWhoseAnswerDropsOrContinuesTheRequest() {
		allowWriteSettings(false);
		for (boolean allowed : new boolean[] {false, true}) {
			choose(0, R.string.audio_context_menu_alarm_sound);
			pressOk(R.string.write_settings_permission_request);
			ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
			allowWriteSettings(allowed);
			// The result code is RESULT_CANCELED in both passes, so only the grant set just before
			// decides. The first pass sets nothing and the second sets one sound, so the running
			// count reaches 1.
			shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
			host.runServices();
			assertEquals(allowed ? 1 : 0, soundsSet());
		}
	}

	@Test
	public void storagePermissionAskedForWithItsRationaleAndTheAnswerDecidesTheRequest() {
		shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		choose(1, R.string.audio_context_menu_notification_sound);
		// Only the storage permission is requested, and refusing it sets no sound.
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
		host.answerPermissionRequest(screen, false);
		assertEquals(0, soundsSet());

		// Once refused, Android has the app give its rationale first.
		shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		choose(1, R.string.audio_context_menu_notification_sound);
		// When a rationale is due, the screen shows its explanation first and asks again only
		// after OK.
		pressOk(R.string.file_save_permission_request);
		host.answerPermissionRequest(screen, true);
		try (Cursor sound = screen.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION),
				new String[] {MediaStore.Audio.Media.TITLE}, null, null, null)) {
			assertTrue(sound.moveToFirst());
			assertEquals(titles[1], sound.getString(0));
		}
	}

	@Test
	public void missingStorageRefusesWithItsToastAndNoPhoneHasNoRingtoneEntry() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(0, R.string.audio_context_menu_alarm_sound);
		// Without storage, a toast names the sound type and no default is set.
		assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

		// With no phone type, the ringtone entry is gone while the alarm entry stays.
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		List<String> entries = longPress(0);
		assertFalse(entries.contains(screen.getString(R.string.audio_context_menu_ringtone)));
		assertTrue(entries.contains(screen.getString(R.string.audio_context_menu_alarm_sound)));
	}

	/** How many sounds the media store holds. */
	private int storedSounds() {
		try (Cursor sounds = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			return sounds.getCount();
		}
	}

	@Test
	public void aSoundThatCannotBeCopiedBroadcastsAnErrorAndLeavesNoRow() {
		int stored = storedSounds();
		// The service is started directly, outside the menu, with an asset the screen does not
		// ship.
		host.app.startService(new Intent(screen, SetRingtoneService.class)
				.putExtra("com.selnoria.ML.ringtone.aja.SetRingtoneService.AUDIO_ITEM",
						new AudioItem("missing.wav", "Missing", null, AudioItem.Type.ASSET))
				.putExtra("com.selnoria.ML.ringtone.aja.SetRingtoneService.AUDIO_FOLDER", screenClass.getSimpleName()));
		host.runServices();
		// The last broadcast must be the error, and its message names the file that could not be
		// copied.
		Intent error = shadowOf(host.app).getBroadcastIntents().get(shadowOf(host.app).getBroadcastIntents().size() - 1);
		assertEquals("com.selnoria.ML.ringtone.aja.SetRingtoneService.ERROR", error.getAction());
		assertTrue(error.getStringExtra("com.selnoria.ML.ringtone.aja.extra.ERROR_MESSAGE").contains("missing.wav"));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
		// A failed copy leaves no new media store row and no ringtone default.
		assertEquals(stored, storedSounds());
	}

	@Test
	public void shareSendsTheSoundsText() {
		// The first and the last rows are both shared; a file starting with "http" adds its
		// address to the text.
		for (int row : new int[] {0, files.length - 1}) {
			choose(row, R.string.audio_context_menu_share);
			Intent send = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals("text/plain", send.getType());
			// A remote sound's address goes with its title.
			assertEquals("Listening to " + titles[row] + (files[row].startsWith("http") ? " " + files[row] : ""),
					send.getStringExtra(Intent.EXTRA_TEXT));
		}
	}
}
