package com.calteto.mb04d72628;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.SystemClock;

import java.io.IOException;

/**
 * App-wide state: the station settings, the stream's media player with its listeners, and the
 * sleep timer.
 */
public class ConfigSingleton {

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    public interface OnAudioCutListener {
        void onCompletion();
    }

    private static ConfigSingleton instance;

    /** Whether playback is wanted; the player may still be buffering or reconnecting. */
    public volatile boolean isPlaying = false;

    private Context context;
    private MediaPlayer mediaPlayer;

    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

    private CountDownTimer countDownTimer;
    private long countDownEnd;

    public static synchronized ConfigSingleton getInstance() {
        if (instance == null)
            instance = new ConfigSingleton();
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    public void setParentContext(Context context) {
        this.context = context;
    }

    public boolean getIsMusicPlaying() {
        return isPlaying;
    }

    public boolean getMediaPlayerPlaying() {
        MediaPlayer player = mediaPlayer;
        return player != null && player.isPlaying();
    }

    public boolean getLive() {
        return context.getResources().getBoolean(R.bool.live);
    }

    public String getArtwork() {
        return context.getString(R.string.artwork);
    }

    public String getLogoImage() {
        return context.getString(R.string.logo_url);
    }

    public String getApiUrl() {
        return context.getString(R.string.api_url);
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener) {
        onAudioCutListener = listener;
    }

    /** Playback is wanted from now on; onPlay fires once the stream is prepared and started. */
    public void startMedia() {
        isPlaying = true;
        prepareStream();
    }

    public void stopMedia() {
        isPlaying = false;
        if (mediaPlayer != null)
            mediaPlayer.reset();
        if (onStopMediaListener != null)
            onStopMediaListener.onStop();
    }

    /** Called by ReconnectThread: prepares the stream again while playback is still wanted. */
    public void reconnectMedia() {
        if (isPlaying)
            prepareStream();
    }

    /** Ends a reconnect attempt that did not succeed: the player is let go. */
    public void forceStop() {
        isPlaying = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        connectionError();
    }

    private void connectionError() {
        if (onConnectionErrorListener != null)
            onConnectionErrorListener.onError();
    }

    private void prepareStream() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    if (onPlayMediaListener != null)
                        onPlayMediaListener.onPlay();
                }
            });
            // A live stream only completes when it ends or drops.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (isPlaying && onAudioCutListener != null)
                        onAudioCutListener.onCompletion();
                }
            });
            // Returning true keeps the error from being reported as a completion as well.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    connectionError();
                    return true;
                }
            });
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(context.getString(R.string.stream_url));
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            connectionError();
        }
    }

    /** Starts the sleep timer; when it runs out, playback stops as INTENT_PAUSE stops it. */
    public void setCountDownTimer(long millis, final Context context) {
        cancelCountDownTimer();
        countDownEnd = SystemClock.elapsedRealtime() + millis;
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                countDownTimer = null;
                Intent intent = new Intent(context, PlayerService.class);
                intent.setAction(PlayerService.INTENT_PAUSE);
                context.startService(intent);
            }
        };
        // A timer of 0 ms finishes within start(), so it is kept before it starts.
        countDownTimer.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDowndRemains() {
        return countDownEnd - SystemClock.elapsedRealtime();
    }

    public void cancelCountDownTimer() {
        if (countDownTimer != null)
            countDownTimer.cancel();
        countDownTimer = null;
    }
}
