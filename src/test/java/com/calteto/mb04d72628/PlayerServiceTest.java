/*
 * Exercises PlayerService directly. Each test builds it, sends INTENT_START and then feeds action
 * intents straight into onStartCommand. It then checks the shared ConfigSingleton, the
 * notification, the recorded local broadcasts and the media session state. Each test sets the
 * stream's behaviour through a ShadowMediaPlayer MediaInfo to cover buffering, pause, quit,
 * swipe-away, dropped and silent streams, player errors, the call and connectivity receivers, and
 * the now-playing poll against the local station server.
 */
package com.calteto.mb04d72628;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

public class PlayerServiceTest extends AppTest {

    private PlayerService service;
    private ConfigSingleton config;

    @Before
    public void startService() {
        // Only create runs here, with no start command; INTENT_START is then sent the way
        // MainActivity sends it.
        service = Robolectric.buildService(PlayerService.class).create().get();
        send(PlayerService.INTENT_START);
        // Read after the base class has reset the singleton, so this is this test's instance.
        config = ConfigSingleton.getInstance();
    }

    private void send(String action) {
        service.onStartCommand(new Intent(action), 0, 1);
        idle();
    }

    private int sessionState() throws Exception {
        // mSession is a private field, read by reflection to check the playback state the service
        // publishes.
        Field session = PlayerService.class.getDeclaredField("mSession");
        session.setAccessible(true);
        return ((MediaSessionCompat) session.get(service)).getController().getPlaybackState().getState();
    }

    private void assertStopped() {
        assertFalse(config.getMediaPlayerPlaying());
        assertEquals("Stopped", info(notification()));
        assertEquals("[Alarm, Play, Song History]", actions(notification()));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void playBuffersThenShowsPauseAndNowPlaying() throws Exception {
        // Sent without idle, so the notification is checked while preparation is still pending.
        service.onStartCommand(new Intent(PlayerService.INTENT_PLAY), 0, 2);
        assertEquals("Buffering...", info(notification()));
        idle();

        assertTrue(config.getMediaPlayerPlaying());
        assertEquals("Now Playing", info(notification()));
        assertEquals("[Alarm, Pause, Song History]", actions(notification()));
        // Exactly these two broadcasts, in order: BUFFERING at the request and PLAY once the
        // stream is prepared.
        assertEquals(Arrays.asList(PlayerService.BROADCAST_AUDIO_BUFFERING, PlayerService.BROADCAST_AUDIO_PLAY), broadcasts);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
    }

    @Test
    public void pauseBringsBackPlayAndLeavesForeground() throws Exception {
        send(PlayerService.INTENT_PLAY);
        send(PlayerService.INTENT_PAUSE);

        assertStopped();
        assertFalse(config.getIsMusicPlaying());
        assertEquals(PlayerService.BROADCAST_AUDIO_STOP, broadcasts.get(broadcasts.size() - 1));
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState());
    }

    @Test
    public void quitStopsPlaybackPollingAndService() throws Exception {
        // The test expects that quitting after two starts leaves no receiver registered.
        send(PlayerService.INTENT_START); // the app was opened again
        send(PlayerService.INTENT_PLAY);
        send(PlayerService.INTENT_QUIT);

        assertFalse(config.getMediaPlayerPlaying());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        // No poll puts the notification back.
        long end = SystemClock.uptimeMillis() + 12000;
        // Watches 12 s of uptime, in at most 15 one-second steps, for a notification to reappear;
        // the lambda also ends the wait at the time limit, so tickUntil's assertion passes.
        tickUntil(() -> notification() != null || SystemClock.uptimeMillis() > end, 15);
        assertNull(notification());
    }

    @Test
    public void swipingAwayTearsDown() {
        send(PlayerService.INTENT_PLAY);
        service.onTaskRemoved(null);

        assertFalse(config.getMediaPlayerPlaying());
        assertNull(notification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // A new instance means the service reset the singleton on teardown.
        assertNotSame(config, ConfigSingleton.getInstance());
    }

    /** The stream plays for a second, then drops. */
    private ShadowMediaPlayer.MediaInfo dropStream() throws InterruptedException {
        // Duration 1000 ms with no preparation delay: the stream starts at once and completes
        // after one second, and the test expects BUFFERING to be sent again.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
        stream(info);
        send(PlayerService.INTENT_PLAY);
        tickUntil(() -> !config.getMediaPlayerPlaying(), 2);
        assertEquals(PlayerService.BROADCAST_AUDIO_BUFFERING, broadcasts.get(broadcasts.size() - 1));
        return info;
    }

    @Test
    public void droppedStreamIsRetriedUntilItPlays() throws Exception {
        // Changing the returned MediaInfo, which is registered for the stream URL, makes later
        // preparations endless.
        dropStream().duration = ENDLESS;

        // The test expects at least five one-second steps before playback resumes.
        assertTrue(tickUntil(() -> config.getMediaPlayerPlaying(), 10) >= 5);
        assertEquals("Now Playing", info(notification()));
        assertEquals(PlayerService.BROADCAST_AUDIO_PLAY, broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void silentStreamIsForceStoppedAfter30s() throws Exception {
        // A 60 s preparation delay means no reconnect finishes, and after at least 30 s the test
        // expects a force stop.
        dropStream().setPreparationDelay(60000);

        assertTrue(tickUntil(() -> "Stopped".equals(info(notification())), 40) >= 30);
        assertStopped();
        assertFalse(config.getIsMusicPlaying());
    }

    @Test
    public void playerErrorShowsPlayWithoutReconnecting() throws Exception {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(ENDLESS, 0);
        // At 500 ms into playback the player reports an I/O error; the test expects Stopped with
        // no further BUFFERING broadcast.
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        stream(info);
        send(PlayerService.INTENT_PLAY);

        tickUntil(() -> "Stopped".equals(info(notification())), 2);
        assertStopped();
        assertEquals(Arrays.asList(PlayerService.BROADCAST_AUDIO_BUFFERING, PlayerService.BROADCAST_AUDIO_PLAY), broadcasts);
    }

    @Test
    public void ringingCallAndLostConnectionStopPlayback() {
        send(PlayerService.INTENT_PLAY);
        // An idle call state matches neither ringing nor off-hook, so playback goes on.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        idle();
        assertTrue(config.getMediaPlayerPlaying());

        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        idle();
        assertStopped();

        send(PlayerService.INTENT_PLAY);
        // A connectivity broadcast without EXTRA_NO_CONNECTIVITY counts as connected.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(config.getMediaPlayerPlaying());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        idle();
        assertStopped();
    }

    @Test
    public void nowPlayingPollSetsTitleTextAndArtwork() throws Exception {
        try (Station station = new Station()) {
            station.pages.put("/api/NowPlaying", nowPlaying(station, "Artist - Title"));
            station.png("/art.png", 4);
            station.png("/logo.png", 2);
            send(PlayerService.INTENT_PLAY);
            // Up to 10 simulated seconds are given for the first now-playing update to be
            // broadcast.
            tickUntil(() -> broadcasts.contains(PlayerService.BROADCAST_UPDATE), 10);

            Notification n = notification();
            assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("Artist", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // Width 4 is the artwork PNG, not the 2-pixel logo.
            assertEquals(4, n.getLargeIcon().getBitmap().getWidth());
        }
    }

    @Test
    public void nowPlayingSplitsOtherTitlesAndShowsLogoWhileStopped() throws Exception {
        try (Station station = new Station()) {
            station.png("/art.png", 4);
            station.png("/logo.png", 2);
            // While playback is stopped and no now-playing page is served, the test expects the
            // 2-pixel logo and empty text.
            tickUntil(() -> notification().getLargeIcon() != null, 10);
            assertEquals(2, notification().getLargeIcon().getBitmap().getWidth());
            assertEquals("", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            send(PlayerService.INTENT_PLAY);
            // Each row holds the served title, the expected notification title and the expected
            // text; for example, "A - B - C" splits at the first " - " into text "A" and title "B
            // - C".
            String[][] cases = {{"Solo", "Solo", ""}, {" - ", "", ""}, {"A - ", "A", ""}, {"A - B - C", "B - C", "A"}};
            for (String[] c : cases) {
                station.pages.put("/api/NowPlaying", nowPlaying(station, c[0]));
                tickUntil(() -> title(c[1], c[2]), 10);
            }
        }
    }

    private static byte[] nowPlaying(Station station, String title) throws Exception {
        // Builds {"current_track":{"title":…,"artwork_url_large":…}} pointing at this station's
        // art.png.
        return new org.json.JSONObject().put("current_track", new org.json.JSONObject().put("title", title)
                .put("artwork_url_large", station.base + "/art.png")).toString().getBytes("UTF-8");
    }

    private boolean title(String title, String text) {
        Notification n = notification();
        // String.valueOf turns a missing value into "null", so the check fails to match instead of
        // throwing.
        return title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                && text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }
}
