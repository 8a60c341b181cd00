/*
 * Sends the service actions that no screen control sends straight to SoundboardService and
 * AudioService. Each test starts with Audio345364's first sound playing, and every intent goes
 * through startService and then Host.runServices, so the assertions see the playback service's
 * state once the intent has been handled.
 */
package com.selnoria.ML.ringtone.aja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * The intent actions of SoundboardService and AudioService that no control of a screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
	private Host host;

	@Before
	public void playFirstSound() throws IOException {
		Host.registerSounds();
		host = new Host();
		RecyclerView rows = host.start(Audio345364.class).findViewById(R.id.recycler);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		rows.getChildAt(0).performClick();
		host.runServices();
	}

	private void send(Intent intent) {
		// startService only queues the intent; runServices delivers it.
		host.app.startService(intent);
		host.runServices();
	}

	@Test
	public void urlActionStreamsTheGivenAddress() {
		String url = "http://radio.test/live";
		// Registering the address lets the MediaPlayer open the stream.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(Host.DURATION, 0));
		send(new Intent("com.selnoria.ML.ringtone.aja.soundboard.action.URL", Uri.parse(url), host.app, SoundboardService.class));
		assertTrue(host.playback.isPlaying());
		// The URI given as the intent's data is streamed, and its address becomes the track title.
		assertTrue(host.playback.isStreaming());
		assertEquals(url, host.playback.getTrackTitle());
	}

	@Test
	public void audioActionsPauseThePlayingSoundAndResumeOnlyThatOne() {
		AudioItem playing = host.playback.getCurrentItem();
		// AudioService's pause reaches the SoundboardService that is playing.
		send(new Intent("com.selnoria.ML.ringtone.aja.audio.action.PAUSE_IF_PLAYING", null, host.app, AudioService.class));
		assertTrue(host.playback.isPaused());
		send(new Intent("com.selnoria.ML.ringtone.aja.audio.action.PLAY_IF_PAUSED", null, host.app, AudioService.class)
				.putExtra("com.selnoria.ML.ringtone.aja.extra.AUDIO_ITEM", host.playback.getPlaylist().getItem(1)));
		// PLAY_IF_PAUSED with another item does nothing; only the paused item resumes.
		assertTrue(host.playback.isPaused());
		send(new Intent("com.selnoria.ML.ringtone.aja.audio.action.PLAY_IF_PAUSED", null, host.app, AudioService.class)
				.putExtra("com.selnoria.ML.ringtone.aja.extra.AUDIO_ITEM", playing));
		assertTrue(host.playback.isPlaying());
		assertEquals(playing, host.playback.getCurrentItem());
		send(new Intent("com.selnoria.ML.ringtone.aja.soundboard.action.PAUSE_IF_PLAYING", null, host.app, SoundboardService.class));
		// A second pause in a row leaves the sound paused.
		send(new Intent("com.selnoria.ML.ringtone.aja.soundboard.action.PAUSE_IF_PLAYING", null, host.app, SoundboardService.class));
		assertTrue(host.playback.isPaused());
		send(new Intent("com.selnoria.ML.ringtone.aja.soundboard.action.PLAY_IF_PAUSED", null, host.app, SoundboardService.class));
		assertTrue(host.playback.isPlaying());
	}
}
