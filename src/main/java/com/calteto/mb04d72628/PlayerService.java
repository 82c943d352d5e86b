/*
 * Runs stream playback as a started service that owns one media-style notification and a media
 * session, while ConfigSingleton does the actual audio work. onStartCommand dispatches on the
 * intent action. INTENT_START enters the foreground, starts the metadata poller and binds the
 * playback listeners, and the play, pause and quit actions arrive from the notification's own
 * buttons. The listeners from bindAudioEvents swap the notification's action row, send local
 * broadcasts and update the session state. Meanwhile the poller thread fetches "NowPlaying" data
 * every five seconds and rewrites the title, text and large icon. Every notification variant
 * reuses the single builder made in onCreate.
 */
package com.calteto.mb04d72628;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {

    // Declaring Broadcast constants
    final public static String BROADCAST_AUDIO_BUFFERING = "com.calteto.mb04d72628.player.broadcast.audio.buffering";
    /**
     * All playback broadcasts go through LocalBroadcastManager, so only receivers inside this
     * app's process get them. BUFFERING is sent on INTENT_PLAY and when audio cuts out, while PLAY
     * and STOP come from the ConfigSingleton listeners bound in bindAudioEvents.
     */
    final public static String BROADCAST_AUDIO_PLAY = "com.calteto.mb04d72628.player.broadcast.audio.play";
    final public static String BROADCAST_AUDIO_STOP = "com.calteto.mb04d72628.player.broadcast.audio.stop";
    /**
     * Sent after each tick that parsed "NowPlaying" data and pushed it into the notification.
     */
    final public static String BROADCAST_UPDATE = "com.calteto.mb04d72628.player.broadcast.update";

    // Declaring Intent action constants
    final public static String ACTION_MAIN = "com.calteto.mb04d72628.player.action.main";
    /**
     * Of these actions, onStartCommand handles START, PLAY, PAUSE and QUIT. HISTORY and ALARM are
     * set on intents to MainActivity behind the notification's side buttons.
     */
    final public static String INTENT_START = "com.calteto.mb04d72628.player.intent.start";
    final public static String INTENT_PAUSE = "com.calteto.mb04d72628.player.intent.pause";
    final public static String INTENT_PLAY = "com.calteto.mb04d72628.player.intent.play";
    final public static String INTENT_QUIT = "com.calteto.mb04d72628.player.intent.quit";
    final public static String INTENT_HISTORY = "com.calteto.mb04d72628.player.intent.history";
    final public static String INTENT_ALARM = "com.calteto.mb04d72628.player.intent.alarm";

    /**
     * One id is used for startForeground, every notify and the cancel, so each state change
     * replaces the same notification rather than adding another.
     */
    static final int NOTIFICATION_ID = 1337;
    private ConfigSingleton configSingleton;
    /**
     * Shared by all states. The get*Notification methods clear and refill its actions and info
     * text, while the title, text and large icon set by the poller stay in place across state
     * changes.
     */
    private NotificationCompat.Builder builder;

    private PendingIntent historyIntent;
    private PendingIntent alarmIntent;

    private NotificationManager notificationManager;

    //Storage class for album art from URLS
    private MemoryCache cache = new MemoryCache();

    /**
     * Current metadata poller. It is null until the first INTENT_START, replaced by each later
     * start, and interrupted on quit or task removal.
     */
    private Thread thread = null;

    /**
     * Its token is attached to the MediaStyle in onCreate, and its playback state is set to
     * buffering, playing or stopped as events arrive.
     */
    private MediaSessionCompat mSession;

    /**
     * Both receivers are registered once in onCreate and unregistered on INTENT_QUIT or in
     * onTaskRemoved.
     */
    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneSateReceiver;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs when the app's task is removed. Playback, notification, poller and receivers are torn
     * down, and then the process is killed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);

        if (thread != null)
            thread.interrupt();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is no longer
        // registered, as after an INTENT_QUIT; catching it lets the remaining teardown run.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneSateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        stopForeground(true);
        stopSelf();
        ConfigSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);

        // Killing the process ends everything at once, including any handler posts still queued on
        // the poller or reconnect threads.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        networkStateReceiver = new NetworkStateReceiver();
        phoneSateReceiver = new PhoneStateReceiver();

        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(phoneSateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        configSingleton = ConfigSingleton.getInstance();

        Intent homeIntent = new Intent(this, MainActivity.class);
        homeIntent.setAction(ACTION_MAIN);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent homePendingIntent = PendingIntent.getActivity(this, 0 , homeIntent, 0);

        Intent cancelIntent = new Intent(this, PlayerService.class);
        cancelIntent.setAction(INTENT_QUIT);
        PendingIntent pCancelIntent = PendingIntent.getService(this, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent alarmActivity = new Intent(this, MainActivity.class);
        alarmActivity.setAction(INTENT_ALARM);
        alarmActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // All three PendingIntents use request code 0, but their intents differ in action, so the
        // system keeps them apart. FLAG_UPDATE_CURRENT only refreshes extras on the one that
        // matches.
        alarmIntent = PendingIntent.getActivity(this, 0 , alarmActivity, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent historyActivity = new Intent(this, MainActivity.class);
        historyActivity.setAction(INTENT_HISTORY);
        historyActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        historyIntent = PendingIntent.getActivity(this, 0 , historyActivity, PendingIntent.FLAG_UPDATE_CURRENT);

        // For native 8+ notification support

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one passed to the builder below. IMPORTANCE_LOW shows
            // the notification without sound.
            NotificationChannel channel = new NotificationChannel(
                "media_playback_channel",
                "Playback Notification",
                NotificationManager.IMPORTANCE_LOW);

            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }

        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // Ongoing and not auto-cancelled, so the notification stays through taps and swipes.
        // setShowActionsInCompactView(0, 1, 2) refers to the alarm, play/pause and history actions
        // that every get*Notification method adds in that order.
        builder = new NotificationCompat.Builder(this, "media_playback_channel")
            .setContentTitle("")
            .setContentText("")
            .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
            .setContentIntent(homePendingIntent)
            .setOngoing(true)
            .setAutoCancel(false)
            .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                .setCancelButtonIntent(pCancelIntent)
                .setShowCancelButton(true)
                .setCancelButtonIntent(pCancelIntent)
                .setShowActionsInCompactView(0, 1, 2)
                .setMediaSession(mSession.getSessionToken()))
            .setContentInfo("Stopped")
            .setShowWhen(false);
        super.onCreate();
    }

    /**
     * Stopped state: alarm, play and history actions with "Stopped" info. mActions is cleared
     * first because addAction appends, so without the clear every state change would lengthen the
     * row. The action getters and updateNowPlaying all synchronize on the service, so a poller
     * update never runs inside a clear-and-refill.
     */
    private synchronized NotificationCompat.Builder getPlayNotification(){
        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);
        PendingIntent pPlayIntent = PendingIntent.getService(this, 0, playIntent, 0);
        builder.mActions.clear();

        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
            .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pPlayIntent)
            .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent).setContentInfo("Stopped");
    }

    /**
     * Same actions as the stopped state; only the info text changes, to bold "Buffering..."
     * rendered by Html.fromHtml.
     */
    private synchronized NotificationCompat.Builder getBufferingNotification(){
        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);
        PendingIntent pPlayIntent = PendingIntent.getService(this, 0, playIntent, 0);

        builder.mActions.clear();
        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
            .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pPlayIntent)
            .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
            .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    /**
     * Playing state: the middle action becomes Pause and sends INTENT_PAUSE back to this service.
     */
    private synchronized NotificationCompat.Builder getPauseNotification(){
        Intent pauseIntent = new Intent(this, PlayerService.class);
        pauseIntent.setAction(INTENT_PAUSE);
        PendingIntent pPauseIntent = PendingIntent.getService(this, 0, pauseIntent, 0);
        builder.mActions.clear();

        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pPauseIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent).setContentInfo("Now Playing");
    }

    /**
     * Not synchronized itself; its only caller, updateNowPlaying, holds the lock. image is null
     * whenever getBitmapFromURL failed.
     */
    private NotificationCompat.Builder getUpdatedNotification(String title, String currentTrack, Bitmap image){
        return builder
                .setContentTitle(title)
                .setContentText(currentTrack)
                .setLargeIcon(image);
    }

    // Update and push now playing notifications
    private synchronized void updateNowPlaying(String title, String currentTrack, Bitmap image) {
        notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(title, currentTrack, image).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the system restarts a sticky service it may deliver a null intent. Returning early
        // keeps the service alive but idle until an action arrives.
        if (intent == null || intent.getAction() == null)
            return START_STICKY;

        configSingleton.setParentContext(getBaseContext());

        // The action checks are separate ifs, but the constants differ, so at most one branch runs
        // per command. A repeated INTENT_START restarts the poller and calls bindAudioEvents
        // again.
        if (intent.getAction().equals(INTENT_START)) {
            startForeground(NOTIFICATION_ID, getPlayNotification().build());

            // Starts periodic API calls to update metadata
            startUpdaterThread();
            bindAudioEvents();
        }

        if (intent.getAction().equals(INTENT_PLAY)) {
            PlaybackState.Builder mBuilder = new PlaybackState.Builder();

            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this.getApplicationContext());
            Intent broadcastIntent = new Intent(BROADCAST_AUDIO_BUFFERING);
            manager.sendBroadcast(broadcastIntent);

            // The session reports buffering before startMedia. It moves to playing only when
            // ConfigSingleton fires the onPlay listener that INTENT_START registered.
            mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(mBuilder.setState(PlaybackState.STATE_BUFFERING, 0, 0)
                    .build()));

            configSingleton.startMedia();
            notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
        }

        if (intent.getAction().equals(INTENT_PAUSE)) {
            // Only stops the audio. The notification, broadcast and session change come from the
            // OnStopMediaListener, when bindAudioEvents has registered it.
            configSingleton.stopMedia();
        }

        // Sent by the notification's cancel button. Polling and the receivers end with the service.
        if (intent.getAction().equals(INTENT_QUIT)) {
            configSingleton.stopMedia();
            if (thread != null)
                thread.interrupt();
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneSateReceiver);
            stopForeground(true);
            stopSelf();
        }

        return START_STICKY;
    }

    /**
     * Registers four ConfigSingleton callbacks that keep the notification, foreground status,
     * local broadcasts and session state in step with playback. The stop and play callbacks share
     * one PlaybackState.Builder and always set position 0 and speed 0.
     */
    private void bindAudioEvents() {
        final PlaybackState.Builder mBuilder = new PlaybackState.Builder();

        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // stopForeground(false) drops foreground status but leaves the notification
                // showing, now with the Play action.
                stopForeground(false);

                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
                Intent intent = new Intent(BROADCAST_AUDIO_STOP);
                manager.sendBroadcast(intent);

                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(mBuilder.setState(PlaybackState.STATE_STOPPED, 0, 0).build()));
            }
        });

        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());

                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
                Intent intent = new Intent(BROADCAST_AUDIO_PLAY);
                manager.sendBroadcast(intent);

                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(mBuilder.setState(PlaybackState.STATE_PLAYING, 0, 0).build()));
            }
        });

        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // A connection error resets the notification to the stopped row and leaves the
                // foreground, but sends no broadcast and does not change the session state.
                stopForeground(false);
            }
        });

        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
                Intent intent = new Intent(BROADCAST_AUDIO_BUFFERING);
                manager.sendBroadcast(intent);

                // Each cut starts a new ReconnectThread, which retries every 5 seconds until
                // playback resumes or it gives up.
                new ReconnectThread(configSingleton).start();
            }
        });
    }

	// Updater thread that runs in background and receives updated metadata every 5 seconds
    private void startUpdaterThread() {
        // A newer start replaces the running poller.
        if (thread != null)
            thread.interrupt();

        // The poller runs on its own thread with a Looper, so a Handler can repost the fetch every
        // 5 seconds while the network and image downloads stay off the main thread.
        thread = new Thread() {
            public void run() {

                Looper.prepare();

                final Handler handler = new Handler();
                // The first fetch runs 5 seconds after start, not immediately.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // An interrupted poller posts nothing more, and its looper quits.
                        if (Thread.currentThread().isInterrupted()) {
                            Looper.myLooper().quit();
                            return;
                        }

                        String title;
                        String currentTrack;

                        JSONObject data;

                        if (configSingleton.isPlaying) {
                            // A null result skips this tick's update; the runnable is still
                            // reposted below.
                            data = APIManager.getDataFromServer("NowPlaying");

                            if (data != null) {
                                try {
                                    JSONObject trackData = data.getJSONObject("current_track");

                                    // Titles arrive as "Artist - Song". Example: "A - B" gives
                                    // currentTrack "A" and title "B". "A - B - C" gives currentTrack
                                    // "A" and title "B - C". "A - " gives one element, since split
                                    // removes trailing empty strings. " - " alone gives an empty array.
                                    String pattern = " - ";
                                    if (!trackData.getString("title").contains(pattern)) {
                                        title = trackData.getString("title");
                                        currentTrack = "";
                                    } else {
                                        String[] temp = trackData.getString("title").split(pattern);

                                        if (temp.length != 0) {
                                            if (temp.length != 1) {
                                                title = TextUtils.join(pattern, Arrays.copyOfRange(temp, 1, temp.length));
                                                currentTrack = temp[0];
                                            } else {
                                                title = temp[0];
                                                currentTrack = "";
                                            }
                                        } else {
                                            title = "";
                                            currentTrack = "";
                                        }
                                    }

									// Live streams with artwork enabled show the track artwork, everything else the station logo
                                    if (configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none")) {
                                        // A missing "artwork_url_large" or "title" key throws
                                        // JSONException, so that tick pushes no notification and
                                        // sends no BROADCAST_UPDATE.
                                        updateNowPlaying(title, currentTrack, getBitmapFromURL(trackData.getString("artwork_url_large")));
                                    } else {
                                        updateNowPlaying(title, currentTrack, getBitmapFromURL(configSingleton.getLogoImage()));
                                    }

                                    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
                                    Intent intent = new Intent(BROADCAST_UPDATE);
                                    manager.sendBroadcast(intent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // When not playing, each tick blanks the title and text and shows the
                            // station logo.
                            updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));
                        }

                        // Once onTaskRemoved or a quit interrupts the thread, the runnable is not
                        // reposted and polling ends.
                        if (!thread.isInterrupted()) {
                            handler.postDelayed(this, 5000);
                        }
                    }
                }, 5000);

                // Blocks this thread until the runnable quits the looper after an interrupt.
                Looper.loop();

            }
        };

        thread.start();
    }

    /**
     * Looks up the URL in the cache first, and otherwise downloads and decodes the image and
     * stores the result under the same URL. Runs on the poller thread. MalformedURLException is an
     * IOException, so a bad link returns null just as a failed connection does.
     */
    private Bitmap getBitmapFromURL(String link) {
        try {
            Bitmap image = cache.get(link);

            if (cache.get(link) != null)
                return image;

            URL url = new URL(link);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();

            cache.put(link, myBitmap);

            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
