/*
 * Drives MainActivity with Robolectric and hands the intents it sends to a real PlayerService, so
 * each test checks the UI and the notification together. The shadow application only queues the
 * app's startService calls; startService and handOver pull them off that queue in order and run
 * them, asserting the expected action on the way. Tests cover the first screen and notification,
 * the notification's screen links, the play button's labels, the sleep timer and the history list.
 */
package com.calteto.mb04d72628;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class MainActivityTest extends AppTest {

    private ActivityController<MainActivity> controller;

    private MainActivity launch(Intent intent) {
        // setup runs create, start and resume, so the activity's onCreate has already queued
        // INTENT_START.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /** Hands the next intent that the app sent to PlayerService over to the service, as Android does. */
    private PlayerService startService() {
        // startCommand(0, 1) runs onCreate and the first onStartCommand with the queued intent;
        // later handOvers use startId 2.
        return Robolectric.buildService(PlayerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
    }

    private static void handOver(PlayerService service, String action) {
        Intent sent = shadowOf(service.getApplication()).getNextStartedService();
        // Fails if the UI queued a different action or the queue order moved, for example a play
        // click sending INTENT_PAUSE.
        assertEquals(action, sent.getAction());
        service.onStartCommand(sent, 0, 2);
        idle();
    }

    private static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static Intent opens(PendingIntent pendingIntent) {
        Intent intent = shadowOf(pendingIntent).getSavedIntent();
        // Each link must open MainActivity; the intent is returned so the test can launch it and
        // see its action pick the screen.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(MainActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    @Test
    public void launchStartsPlayerServiceForegroundStoppedAndShowsHistory() {
        MainActivity activity = launch(null);
        // peek leaves the intent queued, so startService below can consume it.
        assertEquals(PlayerService.INTENT_START, shadowOf(app).peekNextStartedService().getAction());

        Notification n = shadowOf(startService()).getLastForegroundNotification();
        assertEquals("Stopped", info(n));
        assertEquals("[Alarm, Play, Song History]", actions(n));
        assertTrue(screen(activity) instanceof SongHistoryContentFragment);
        assertEquals("Play", text(activity, R.id.playBtn));
    }

    @Test
    public void notificationOpensItsScreens() {
        launch(null);
        startService();
        Notification n = notification();

        // Actions 0 and 2 are Alarm and Song History, in the order the first test checks.
        assertTrue(screen(launch(opens(n.actions[0].actionIntent))) instanceof SleepFragment);
        assertTrue(screen(launch(opens(n.actions[2].actionIntent))) instanceof SongHistoryContentFragment);
        assertTrue(screen(launch(opens(n.contentIntent))) instanceof SongHistoryContentFragment);
    }

    @Test
    public void playControlSendsIntentsAndFollowsThePlayer() {
        // A 1000 ms preparation delay keeps the player buffering until the clock moves, so the
        // Buffering... label can be seen.
        stream(new ShadowMediaPlayer.MediaInfo(ENDLESS, 1000));
        MainActivity activity = launch(null);
        PlayerService service = startService();
        Button play = activity.findViewById(R.id.playBtn);

        play.performClick();
        handOver(service, PlayerService.INTENT_PLAY);
        assertEquals("Buffering...", play.getText().toString());
        // One simulated second completes preparation, and the label turns to Pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Pause", play.getText().toString());

        play.performClick();
        handOver(service, PlayerService.INTENT_PAUSE);
        assertEquals("Play", play.getText().toString());
    }

    @Test
    public void sleepTimerCountsDownResumesStopsPlaybackAndCancels() {
        MainActivity activity = launch(new Intent(PlayerService.INTENT_ALARM));
        PlayerService service = startService();
        // Called directly, so this play intent never enters the queue that handOver reads later.
        service.onStartCommand(new Intent(PlayerService.INTENT_PLAY), 0, 2);
        ((NumberPicker) activity.findViewById(R.id.minutePicker)).setValue(1);
        activity.findViewById(R.id.sleepTimerBtn).performClick();
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Your sleep timer has been set.", text(dialog.getWindow().getDecorView(), android.R.id.message));
        // Showing the dialog takes a few ms of the clock.
        assertTrue(text(activity, R.id.sleepTimerView).matches("00:0(1:00|0:59)"));

        // Reopening the screen resumes the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        activity.findViewById(R.id.sleepBtn).performClick();
        idle();
        // The 60 s set minus the 20 s idled leaves 40 s, or 39 s once the few ms the dialog took
        // are counted.
        assertTrue(text(activity, R.id.sleepTimerView).matches("00:00:(40|39)"));
        assertEquals("Stop", text(activity, R.id.sleepTimerBtn));

        // The remaining 40 s finish the timer, whose onFinish queues INTENT_PAUSE for handOver to
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        handOver(service, PlayerService.INTENT_PAUSE);
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertEquals("Start", text(activity, R.id.sleepTimerBtn));

        // Stop cancels a running timer.
        ((NumberPicker) activity.findViewById(R.id.minutePicker)).setValue(1);
        activity.findViewById(R.id.sleepTimerBtn).performClick();
        // The second click, on the button that now reads Stop, cancels the timer just set.
        activity.findViewById(R.id.sleepTimerBtn).performClick();
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // With the timer cancelled, nothing has been queued for the service a minute and a second
        // later.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Resumes the history screen, which fetches again, and gives the fetch time to end. */
    private void refetch(Station station) throws InterruptedException {
        // The baseline lets the loop below wait, up to 5 s, until the resumed screen's request
        // reaches the station; the extra 200 ms covers the response.
        int hits = station.hits.get();
        controller.pause().resume();
        for (int i = 0; i < 500 && station.hits.get() == hits; i++)
            Thread.sleep(10);
        Thread.sleep(200);
    }

    @Test
    public void historyListsFetchedSongsAndKeepsThemWhenAFetchFails() throws Exception {
        try (Station station = new Station()) {
            station.png("/art.png", 4);
            // Two tracks: one titled "Artist - Title" with artwork on this server, and one with no
            // separator and an empty artwork URL.
            station.pages.put("/api/History", ("{\"tracks\":[{\"title\":\"Artist - Title\",\"artwork_url\":\"" + station.base
                    + "/art.png\"},{\"title\":\"Solo\",\"artwork_url\":\"\"}]}").getBytes("UTF-8"));
            MainActivity activity = launch(null);
            ListView list = activity.findViewById(R.id.lvMain);
            await(() -> list.getAdapter().getCount() == 2);

            View first = list.getAdapter().getView(0, null, list);
            View second = list.getAdapter().getView(1, null, list);
            assertEquals("Title", text(first, R.id.songTitle));
            assertEquals("Artist", text(first, R.id.songArtist));
            assertEquals("Solo", text(second, R.id.songTitle));
            // A title without " - " gives an empty artist.
            assertEquals("", text(second, R.id.songArtist));
            ImageView artwork = first.findViewById(R.id.songImage);
            // The 4-pixel width shows the downloaded bitmap replaced the placeholder.
            await(() -> ((BitmapDrawable) artwork.getDrawable()).getBitmap().getWidth() == 4);
            // The empty artwork URL leaves the avatar placeholder, and nothing is downloaded.
            assertEquals(R.drawable.avatar, shadowOf(((ImageView) second.findViewById(R.id.songImage)).getDrawable()).getCreatedFromResId());

            // With the page gone, the fetch fails with 404, and the list is expected to keep its
            // two songs.
            station.pages.remove("/api/History");
            refetch(station);
            idle();
            assertEquals(2, list.getAdapter().getCount());

            // A new history reaches the list on the UI thread only.
            station.pages.put("/api/History", "{\"tracks\":[]}".getBytes("UTF-8"));
            refetch(station);
            assertEquals(2, list.getAdapter().getCount());
            idle();
            assertEquals(0, list.getAdapter().getCount());
        }
    }
}
