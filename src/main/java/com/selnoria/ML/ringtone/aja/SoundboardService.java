/*
 * A ringtone-stream audio service built on AudioService, controlled through intents whose actions
 * onStartCommand sends to play, pause, skip, stop, rewind, URL playback and the conditional pause
 * or play. Audio focus is requested with transient, duck-allowed gain, through a cached
 * AudioFocusRequest on API 26 and above or a plain gain type below that. focusState stops a second
 * request while focus is held and an abandon when it is not. When the player is ready, onPrepared
 * marks the state Playing, updates the notification and starts playback. The lifecycle hooks are
 * empty, so the base class's flow runs unchanged.
 */
package com.selnoria.ML.ringtone.aja;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import playback.PlayerCommand;

public class SoundboardService extends AudioService {
    /**
     * Built once by getFocusRequest, so requestFocus and abandonFocus hand the focus listener the
     * same request object.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    final void play(Intent intent){
        // Restart from the beginning if a sound is already playing
        if(playbackState == PlaybackState.Playing && player != null && player.supports(PlayerCommand.SEEK_TO))
            player.seekTo(0);
        // The seek only rewinds the current player; the base play then handles the intent as
        // usual.
        super.play(intent);
    }

    @Override
    protected final void onStart(){}

    @Override
    protected final void onPositionChanged(String source, long position){}

    @Override
    protected final void onTitleChanged(String title){}

    @Override
    protected final void onStop(){}

    @Override
    protected final void onComplete(){}

    @Override
    protected final void onRelease(){}

    @Override
    final int getPlaybackType(){
        return 1;
    }

    @Override
    final int getStreamType(){
        // Playback uses the ring stream, so the ringer volume controls it rather than the media
        // volume.
        return AudioManager.STREAM_RING;
    }

    @Override
    public final String getPlayAction(){
        // These action strings are the same literals that onStartCommand compares against, so a
        // change here must also be made there.
        return "com.selnoria.ML.ringtone.aja.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction(){
        return "com.selnoria.ML.ringtone.aja.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction(){
        return "com.selnoria.ML.ringtone.aja.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction(){
        return "com.selnoria.ML.ringtone.aja.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction(){
        return "com.selnoria.ML.ringtone.aja.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest getFocusRequest(){
        if(focusRequest == null){
            AudioFocusRequest.Builder builder = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            builder = builder.setAudioAttributes(getAudioAttributes());
            // With delayed gain accepted, the request can be granted later instead of failing at
            // once when focus is busy.
            builder = builder.setAcceptsDelayedFocusGain(true);
            // The service pauses instead of lowering its volume when another app takes focus with
            // ducking.
            builder = builder.setWillPauseWhenDucked(true);
            builder = builder.setOnAudioFocusChangeListener(focusListener);
            focusRequest = builder.build();
        }
        return focusRequest;
    }

    @Override
    final void abandonFocus(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // Focus is abandoned only while it is held, and the state becomes ABANDONED only if
            // the listener reports success; otherwise it stays REQUESTED.
            if(focusState == FocusState.REQUESTED && focusListener != null && focusListener.abandonFocus(getFocusRequest()))
                focusState = FocusState.ABANDONED;
        } else if(focusState == FocusState.REQUESTED && focusListener != null && focusListener.abandonFocus())
            focusState = FocusState.ABANDONED;
    }

    @Override
    final void requestFocus() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // Skips repeat requests while focus is held. Pre-26 devices pass the gain type
            // directly, the same gain the builder uses.
            if(focusState != FocusState.REQUESTED && focusListener != null && focusListener.requestFocus(getFocusRequest()))
                focusState = FocusState.REQUESTED;
        } else if(focusState != FocusState.REQUESTED && focusListener != null && focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
            focusState = FocusState.REQUESTED;
    }

    @Override
    public IBinder onBind(Intent intent){
        // Binding clients get a ServiceBinder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer){
        // The state is set to Playing before the notification and playback start. The notification
        // text is the track title followed by the localized "playing" string in parentheses, for
        // example "Bell (Playing)".
        setPlaybackState(PlaybackState.Playing);
        updateNotification((new StringBuilder()).append(getTrackTitle()).append(" (").append(getString(R.string.audio_notification_playing)).append(")").toString());
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // A null intent is skipped. An unknown action is also ignored, and the service still
        // returns START_NOT_STICKY.
        if(intent != null){
            String action = intent.getAction();
            if("com.selnoria.ML.ringtone.aja.soundboard.action.PLAY".equals(action))
                play(intent);
            else if("com.selnoria.ML.ringtone.aja.soundboard.action.PAUSE".equals(action))
                pause(true);
            else if("com.selnoria.ML.ringtone.aja.soundboard.action.SKIP".equals(action))
                skip();
            else if("com.selnoria.ML.ringtone.aja.soundboard.action.STOP".equals(action))
                stop();
            else if("com.selnoria.ML.ringtone.aja.soundboard.action.REWIND".equals(action))
                rewind();
            else if("com.selnoria.ML.ringtone.aja.soundboard.action.URL".equals(action))
                playUrl(intent);
            else if("com.selnoria.ML.ringtone.aja.soundboard.action.PAUSE_IF_PLAYING".equals(action))
                pauseIfPlaying();
            else if("com.selnoria.ML.ringtone.aja.soundboard.action.PLAY_IF_PAUSED".equals(action))
                playIfPaused(intent);
        }
        // After the process is killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }
}
