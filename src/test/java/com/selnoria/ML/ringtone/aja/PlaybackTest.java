/*
 * Plays sounds from each screen through the screen, SoundboardService and AudioService as the app
 * joins them, checking the rows, notification, audio focus and transport controls. Every tap or
 * click is followed by Host.runServices, and the end of a track is produced by advancing the main
 * looper by the sound's length before running the services again. Titles and file names come from
 * the screen's own resource arrays, so the same checks hold for every screen class.
 */
package com.selnoria.ML.ringtone.aja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

/**
 * Playing sounds from each screen, through the screen, SoundboardService and AudioService as the
 * app joins them.
 */
public class PlaybackTest extends ScreenTest {
	private String[] titles;

	public PlaybackTest(Class<? extends Activity> screenClass) {
		super(screenClass);
	}

	@Before
	public void startScreen() throws IOException {
		Host.registerSounds();
		host = new Host();
		screen = host.start(screenClass);
		titles = array("titles");
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.runServices();
	}

	@Test
	public void tappingARowPlaysItAndTheRowShowsIt() {
		tapRow(1);
		assertEquals(titles[1], playing());
		Notification notification = shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		// The service's notification titles the tapped track and marks it as playing.
		assertEquals(titles[1] + " (playing)", notification.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(rows().getChildAt(1).isActivated());
		assertFalse(rows().getChildAt(0).isActivated());
		// Playback asks for transient audio focus that allows ducking.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
				shadowOf((AudioManager) screen.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().durationHint);
	}

	@Test
	public void transportControlsActOnTheServiceThatPlaysThisPlaylist() {
		tapRow(0);
		click(R.id.pause);
		assertTrue(host.playback.isPaused());
		click(R.id.play);
		assertEquals(titles[0], playing());
		click(R.id.next);
		assertEquals(titles[1], playing());
		click(R.id.prev);
		assertEquals(titles[0], playing());
		click(R.id.stop);
		assertTrue(host.playback.isIdle());
		// Stopping gives back the audio focus taken for playing.
		assertNotNull(shadowOf((AudioManager) screen.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusRequest());
	}

	@Test
	public void prevAndNextMoveTheSelectionWhileTheServicePlaysAnotherScreen() {
		// The other screen's sound makes the service play its playlist, not this screen's.
		Activity other = host.start(screenClass == Audio345364.class ? Audio345374.class : Audio345364.class);
		((RecyclerView) other.findViewById(R.id.recycler)).getChildAt(0).performClick();
		host.runServices();
		String otherSound = playing();
		screen = host.start(screenClass);
		click(R.id.next);
		click(R.id.next);
		// Here next and prev only move this screen's selection; the service goes on with the other
		// sound.
		assertTrue(rows().getChildAt(1).isActivated());
		click(R.id.prev);
		assertTrue(rows().getChildAt(0).isActivated());
		assertEquals(otherSound, playing());
	}

	@Test
	public void repeatControlCyclesAndTheServiceFollowsItAtTheEndOfATrack() {
		int last = titles.length - 1;
		// The first click turns on single-track repeat, so the last track plays again when it
		// ends.
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		tapRow(last);
		finishTrack();
		assertEquals(titles[last], playing());

		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		// Repeat all goes from the last track back to the first.
		finishTrack();
		assertEquals(titles[0], playing());

		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals("OFF", screen.getSharedPreferences("com.selnoria.ML.ringtone.aja.SoundBoardActivity", 0)
				.getString("REPEAT_MODE", null));
		finishTrack();
		assertEquals(titles[1], playing());
		tapRow(last);
		finishTrack();
		// With repeat off, the last track ends with nothing playing.
		assertNull(playing());
	}

	private void finishTrack() {
		// Advances the main looper by the whole length of a sound, so the MediaPlayer reaches its
		// end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.DURATION));
		host.runServices();
	}

	@Test
	public void aTrackThatCannotBeOpenedShowsItsErrorOnTheScreen() throws IOException {
		String file = array("files")[2];
		// The failure is keyed by the same data source registerSounds uses, so opening that row
		// fails.
		ShadowMediaPlayer.addException(Host.dataSource(screenClass.getSimpleName(), file), new IOException("damaged file"));
		tapRow(2);
		assertNull(playing());
		// The exception's text is shown in the track title field.
		assertEquals("java.io.IOException: damaged file", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}
}
