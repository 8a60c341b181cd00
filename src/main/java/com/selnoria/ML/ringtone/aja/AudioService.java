/*
 * Plays playlist tracks through one MediaPlayer at a time and reports state, position, track
 * changes and errors as broadcasts. Actions arrive in onStartCommand and go to the static active
 * instance when there is one; a bind returns a ServiceBinder through which screens set the
 * playlist and read state. Opening a track releases the previous player, requests audio focus and
 * prepares asynchronously. onPrepared starts the track, onCompletion advances by repeat mode, and
 * any error broadcasts ERROR and then stops. stop releases the player, gives up focus, clears
 * active and removes the notification.
 */
package com.selnoria.ML.ringtone.aja;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import playback.PlayerCommand;

import java.io.IOException;

/**
 * Plays the tracks of a playlist one at a time and reports what it does by broadcast. Intent
 * actions drive it; the screens bind it to hand over their playlist and to ask for its state.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Channel for the playback notification, created in updateNotification on API 26 and up.
     */
    private static final String CHANNEL_ID = "audio";
    /**
     * One fixed id, so each updateNotification replaces the last notification and stop cancels it.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The instance whose player was opened last. Actions sent to another instance (the ads send
     * theirs to AudioService.class) act on this one.
     */
    private static AudioService active;

    /** Set by the screens (always 1); sent as PLAYER_TYPE. */
    public int playbackSource;

    /**
     * Assigned only in setPlaybackState, which broadcasts every change.
     */
    PlaybackState playbackState = PlaybackState.Idle;
    /**
     * Null when nothing is open; release sets it back to null.
     */
    Player player;
    FocusListener focusListener = new FocusListener();
    /**
     * Records whether focus is held, so requestFocus and abandonFocus skip repeated calls.
     */
    FocusState focusState = FocusState.ABANDONED;

    private Playlist playlist;
    private boolean autoplay;
    private AudioFocusRequest focusRequest;

    /**
     * A MediaPlayer opened on one item, with the commands that item allows.
     */
    class Player {
        /**
         * Each Player owns a new MediaPlayer; open never reuses one, and release frees it.
         */
        final MediaPlayer mediaPlayer = new MediaPlayer();
        final AudioItem item;

        Player(AudioItem item) {
            this.item = item;
        }

        /** A live stream cannot seek. */
        boolean supports(PlayerCommand command) {
            // Example: a STREAM item gives false for SEEK_TO, while ASSET and FILE items give true
            // for every command.
            return command != PlayerCommand.SEEK_TO || !item.type.isLiveStream();
        }

        void seekTo(int position) {
            // The requested position is reported at once, without waiting for the seek to finish.
            mediaPlayer.seekTo(position);
            reportPosition(position);
        }
    }

    /**
     * Requests and abandons audio focus for the player. True means AudioManager granted the call.
     * Losing focus pauses.
     */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        private AudioManager audioManager() {
            return (AudioManager) getSystemService(AUDIO_SERVICE);
        }

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int gain) {
            // The pre-API-26 form ties focus to this listener and the stream type, so
            // abandonFocus() must pass the same listener.
            return audioManager().requestAudioFocus(this, getStreamType(), gain) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager().abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager().abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Negative codes are the losses, permanent or transient. Any loss pauses without
            // toggling, and a later gain does not resume.
            if (focusChange < 0) {
                pause(false);
                // A permanent loss ends the request, so the next play asks again.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
                    AudioService.this.abandonFocus();
            }
        }
    }

    /*
     * Hooks for subclasses, called at the matching moments. The broadcasts do not depend on them.
     */

    /** Playback has started or resumed. */
    protected void onStart() {}

    /** The player moved to position (ms) in the track at source. */
    protected void onPositionChanged(String source, long position) {}

    /** The current track changed; title is its title. */
    protected void onTitleChanged(String title) {}

    /** Playback stopped and the player is gone. */
    protected void onStop() {}

    /** A track played to its end. */
    protected void onComplete() {}

    /** The player was released. */
    protected void onRelease() {}

    int getPlaybackType() {
        return playbackSource;
    }

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    AudioAttributes getAudioAttributes() {
        // Only the legacy stream type is set, matching the STREAM_MUSIC stream used by the older
        // focus call.
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }

    /**
     * Built once, because on API 26+ focus must be abandoned with the request that requested it.
     */
    AudioFocusRequest getFocusRequest() {
        if (focusRequest == null)
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        return focusRequest;
    }

    void requestFocus() {
        // The request is skipped while focus is held. focusState changes only when AudioManager
        // grants, so a refused request leaves ABANDONED and the next play asks again.
        if (focusState != FocusState.REQUESTED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.requestFocus(getFocusRequest())
                : focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN)))
            focusState = FocusState.REQUESTED;
    }

    void abandonFocus() {
        // Mirrors requestFocus: abandoning is tried only while focus is held, and on API 26+ it
        // passes the same cached request.
        if (focusState == FocusState.REQUESTED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.abandonFocus(getFocusRequest())
                : focusListener.abandonFocus()))
            focusState = FocusState.ABANDONED;
    }

    /**
     * These strings are the ones onStartCommand compares, so a change here must be matched there.
     */
    public String getPlayAction() {
        return "com.selnoria.ML.ringtone.aja.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.selnoria.ML.ringtone.aja.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.selnoria.ML.ringtone.aja.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.selnoria.ML.ringtone.aja.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.selnoria.ML.ringtone.aja.audio.action.REWIND";
    }

    /*
     * Playlist and state, for the screens.
     */

    public Playlist getPlaylist() {
        return playlist;
    }

    /** With autoplay on, a playlist starts playing its current item. */
    public void setPlaylist(Playlist playlist) {
        // The old player is not stopped here; with autoplay, opening the new current item releases
        // it.
        this.playlist = playlist;
        if (autoplay && playlist != null)
            playCurrent();
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    /** Nothing is playing or paused. */
    public boolean isIdle() {
        return playbackState == PlaybackState.Idle || playbackState == PlaybackState.Stopped;
    }

    /** The player reads from the network rather than from the assets. */
    public boolean isStreaming() {
        // Example: a FILE or STREAM item counts as streaming, an ASSET does not, and no player
        // gives false.
        return player != null && !player.item.isAsset();
    }

    /** The item in the player, else the playlist's current item. */
    public AudioItem getCurrentItem() {
        if (player != null)
            return player.item;
        // Before a track is opened, or after stop, the playlist's current item is returned; with
        // neither a player nor a playlist, null.
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public boolean hasCurrentTrack() {
        return getCurrentItem() != null;
    }

    public String getTrackTitle() {
        AudioItem item = getCurrentItem();
        // Falls back to the no_track string when there is no item or its title is empty.
        return item != null && !TextUtils.isEmpty(item.title) ? item.title : getString(R.string.no_track);
    }

    /** Position in the current track in ms, -1 without a player. */
    public int getPosition() {
        return player != null ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    /** The position a newly loaded playlist takes over, 0 without a player. */
    public int getPlaylistPosition() {
        // Example: a player at 12000 ms gives 12000, while no player gives -1 from getPosition,
        // raised to 0.
        return Math.max(getPosition(), 0);
    }

    /** Stops playback and puts the current track back to its start. */
    public void clearPlaybackState() {
        stop();
        if (playlist != null)
            playlist.position = 0;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /*
     * Intent handlers.
     */

    /**
     * Plays the playlist item at the intent's TRACK_INDEX, or the current one. The track already in
     * the player goes on where it is (SoundboardService seeks it to its start first), or resumes
     * when paused.
     */
    void play(Intent intent) {
        // -1 means no index was given; an index the playlist rejects is ignored and the current
        // item stays.
        int index = intent.getIntExtra("com.selnoria.ML.ringtone.aja.extra.TRACK_INDEX", -1);
        if (playlist != null && playlist.isValidIndex(index))
            playlist.setCurrentIndex(index);
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        // A new player is opened when there is none, when there is no current item, when the track
        // differs, or in Idle, Stopped or Preparing state. Otherwise the same track is playing or
        // paused, and only a paused one resumes. Example: PLAY for the track already playing
        // changes nothing.
        if (player == null || item == null || !item.isSameAs(player.item) || !(isPlaying() || isPaused()))
            playCurrent();
        else if (isPaused())
            resume();
    }

    /** Pauses a playing track; with toggle, a paused track resumes instead. */
    void pause(boolean toggle) {
        if (playbackState == PlaybackState.Playing) {
            // The Playing check keeps MediaPlayer.pause away from a player that is still preparing
            // or already released.
            player.mediaPlayer.pause();
            setPlaybackState(PlaybackState.Paused);
            // The position is reported after the state change, so receivers see Paused first.
            reportPosition(player.mediaPlayer.getCurrentPosition());
        } else if (toggle && playbackState == PlaybackState.Paused)
            resume();
    }

    /** Plays the next track; nothing happens after the last one when the playlist does not wrap. */
    void skip() {
        // advance with MANUAL decides whether a next track exists; false leaves the current player
        // untouched.
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL))
            playCurrent();
    }

    /** Plays the previous track, or the first one again from its start. */
    void rewind() {
        if (playlist != null) {
            // playCurrent always runs, so the track is reopened from its start even when
            // previous() keeps the same index.
            playlist.previous();
            playCurrent();
        }
    }

    void stop() {
        // release frees the MediaPlayer before focus is given up. active is cleared only if it
        // points here, so another instance keeps its claim. The Stopped broadcast is sent once the
        // player is gone, so getCurrentItem already falls back to the playlist.
        release();
        abandonFocus();
        if (active == this)
            active = null;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        setPlaybackState(PlaybackState.Stopped);
        onStop();
    }

    /** Plays the URL in the intent's data as a stream. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        // The URL doubles as the title. Because isSameAs compares uri and type, replaying the same
        // URL sends no TRACK_CHANGED.
        open(new AudioItem(url, url, null, AudioItem.Type.STREAM));
    }

    void pauseIfPlaying() {
        pause(false);
    }

    /** Resumes a paused track, if it is the intent's AUDIO_ITEM when one is given. */
    void playIfPaused(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.selnoria.ML.ringtone.aja.extra.AUDIO_ITEM");
        // An AUDIO_ITEM for a different track leaves the pause in place.
        if (playbackState == PlaybackState.Paused && (item == null || item.isSameAs(player.item)))
            resume();
    }

    /*
     * Playback.
     */

    /** Opens the playlist's current item, or stops when there is none. */
    private void playCurrent() {
        // With no current item the result is stop, which also broadcasts Stopped.
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item != null)
            open(item);
        else
            stop();
    }

    /**
     * Opens the item in a new player. onPrepared starts it; a source that cannot be opened
     * reports an ERROR and stops.
     */
    private void open(AudioItem item) {
        // trackChanged is worked out before release, because release clears the player it compares
        // with. Example: reopening the same uri and type, as ONE_TRACK repeat does, sends no
        // TRACK_CHANGED.
        boolean trackChanged = player == null || !item.isSameAs(player.item);
        release();
        // Claiming active here routes later actions sent to other instances to this one.
        active = this;
        player = new Player(item);
        if (trackChanged) {
            onTitleChanged(getTrackTitle());
            sendBroadcast(broadcast("com.selnoria.ML.ringtone.aja.broadcast.TRACK_CHANGED"));
        }
        requestFocus();
        MediaPlayer mediaPlayer = player.mediaPlayer;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setAudioAttributes(getAudioAttributes());
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Asset paths are relative to the playlist folder when there is one. Example:
                // folder "songs" and uri "a.mp3" open "songs/a.mp3", and an empty or missing
                // folder opens "a.mp3". try-with-resources closes the descriptor after
                // setDataSource.
                try (AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)) {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else
                mediaPlayer.setDataSource(item.uri);
            // prepareAsync returns at once, and onPrepared or onError continues the flow while the
            // state is Preparing.
            mediaPlayer.prepareAsync();
            setPlaybackState(PlaybackState.Preparing);
        } catch (IOException e) {
            // Only IOException is caught here; it ends in an ERROR broadcast followed by stop.
            fail(e.toString());
        }
    }

    /** Starts the prepared or paused player. */
    void startPlayback() {
        // Callers set Playing first, so POSITION_CHANGED follows STATE_CHANGED.
        player.mediaPlayer.start();
        onStart();
        reportPosition(player.mediaPlayer.getCurrentPosition());
    }

    private void resume() {
        // Focus is asked for again because a permanent loss gave it up.
        requestFocus();
        setPlaybackState(PlaybackState.Playing);
        startPlayback();
    }

    private void release() {
        if (player != null) {
            // The reference is dropped before onRelease, so the hook sees player as null.
            player.mediaPlayer.release();
            player = null;
            onRelease();
        }
    }

    private void fail(String message) {
        // ERROR goes out before stop, so receivers get the message before the Stopped state.
        sendBroadcast(broadcast("com.selnoria.ML.ringtone.aja.broadcast.ERROR")
                .putExtra("com.selnoria.ML.ringtone.aja.extra.ERROR_MESSAGE", message));
        stop();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The notification is posted only here, once preparation ends, with the current title.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle());
        startPlayback();
    }

    /** Follows the playlist's repeat mode: the same track, the next one (wrapping), or stop. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onComplete();
        // advance(AUTOMATIC) decides whether a next track exists. When it gives false, ONE_TRACK
        // repeat still reopens the current item, and every other mode stops.
        if (playlist != null && (playlist.advance(Playlist.AdvanceMode.AUTOMATIC)
                || playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK))
            playCurrent();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("MediaPlayer error " + what + ", " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /*
     * State reports.
     */

    /** Sets the state and broadcasts STATE_CHANGED. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // The state is sent by name and the player type as the playbackSource value; AUDIO_ITEM is
        // added only when there is a current item.
        Intent intent = broadcast("com.selnoria.ML.ringtone.aja.broadcast.STATE_CHANGED")
                .putExtra("com.selnoria.ML.ringtone.aja.extra.STATE", state.name())
                .putExtra("com.selnoria.ML.ringtone.aja.extra.PLAYER_TYPE", getPlaybackType());
        AudioItem item = getCurrentItem();
        if (item != null)
            intent.putExtra("com.selnoria.ML.ringtone.aja.extra.AUDIO_ITEM", item);
        sendBroadcast(intent);
    }

    /** Posts the playback notification with this text and broadcasts NOW_PLAYING_TEXT_CHANGED. */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and up a notification needs a channel, so the channel is created on every call
        // before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .build());
        // This broadcast carries no extra with the text.
        sendBroadcast(broadcast("com.selnoria.ML.ringtone.aja.broadcast.NOW_PLAYING_TEXT_CHANGED"));
    }

    private void reportPosition(int position) {
        // Reads player.item, so it may run only while a player is open.
        onPositionChanged(player.item.uri, position);
        sendBroadcast(broadcast("com.selnoria.ML.ringtone.aja.broadcast.POSITION_CHANGED")
                .putExtra("com.selnoria.ML.ringtone.aja.extra.SEEK_POSITION", position));
    }

    private static Intent broadcast(String action) {
        // Every service broadcast gets the DEFAULT category, so receivers filter by action.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /*
     * Service.
     */

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Answers the audio.action set, on the playing instance when there is one. An instance that
     * is not playing stops itself afterwards.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Routing to active means a second started instance acts on the one that opened a player.
        // Example: a PAUSE delivered to a new instance pauses the active one.
        AudioService service = active != null ? active : this;
        String action = intent.getAction();
        if ("com.selnoria.ML.ringtone.aja.audio.action.PLAY".equals(action))
            service.play(intent);
        else if ("com.selnoria.ML.ringtone.aja.audio.action.PAUSE".equals(action))
            service.pause(true);
        else if ("com.selnoria.ML.ringtone.aja.audio.action.STOP".equals(action))
            service.stop();
        else if ("com.selnoria.ML.ringtone.aja.audio.action.SKIP".equals(action))
            service.skip();
        else if ("com.selnoria.ML.ringtone.aja.audio.action.REWIND".equals(action))
            service.rewind();
        else if ("com.selnoria.ML.ringtone.aja.audio.action.PAUSE_IF_PLAYING".equals(action))
            service.pauseIfPlaying();
        else if ("com.selnoria.ML.ringtone.aja.audio.action.PLAY_IF_PAUSED".equals(action))
            service.playIfPaused(intent);
        // An instance that is not active stops itself for this start id. This happens when it
        // passed the action on, when stop cleared active, or when the action was unknown. The
        // active instance keeps running.
        if (active != this)
            stopSelf(startId);
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // stop runs only while a player is open, so destroying an idle instance sends no Stopped
        // broadcast and leaves active alone.
        if (player != null)
            stop();
        super.onDestroy();
    }
}
