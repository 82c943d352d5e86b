/*
 * Base for the Robolectric tests. Before each test it drops the ConfigSingleton, makes the stream
 * URL play an endless stream that prepares at once, and records each player local broadcast's
 * action in order. Helpers drive the main and background loopers on the simulated clock, wait on
 * real threads, read the player notification and run a local HTTP server on the station API's
 * port.
 */
package com.calteto.mb04d72628;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What the tests share: fresh app state, the local broadcasts seen, the clock and the station. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** A live stream has no end; the media player stand-in ends it at its duration. */
    static final int ENDLESS = Integer.MAX_VALUE;

    final Application app = RuntimeEnvironment.getApplication();
    final List<String> broadcasts = new ArrayList<>();

    @Before
    public void freshApp() {
        // The singleton survives between tests in one process, so without this reset a later test
        // would see the earlier test's player, flags and timer.
        ConfigSingleton.resetInstance();
        // MediaInfo(duration, preparation delay): ENDLESS with 0 ms means prepareAsync completes
        // on the next idle and playback never completes.
        stream(new ShadowMediaPlayer.MediaInfo(ENDLESS, 0));
        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_UPDATE);
        // Records each of the four actions in the order they arrive.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** What the media player stand-in plays for the station's stream. */
    void stream(ShadowMediaPlayer.MediaInfo info) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.stream_url)), info);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the clock a second at a time until done, and returns the seconds that took. Each
     * step gives the looper threads, which start on their own time, a moment to catch up.
     */
    static int tickUntil(BooleanSupplier done, int most) throws InterruptedException {
        int seconds = 0;
        // seconds is compared before it is incremented, so the returned count is the number of
        // one-second steps taken; a condition met after three steps returns 3.
        while (!done.getAsBoolean() && seconds++ < most) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The real sleep lets threads outside the simulated clock run before their loopers are
            // drained.
            Thread.sleep(20);
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                    shadowOf(looper).idle();
            idle();
        }
        assertTrue(done.getAsBoolean());
        return seconds;
    }

    /** Waits for work on plain threads, such as the history fetch. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 100 × 50 ms, about five seconds of real time, and idles the main looper
        // each round so results posted to it land.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    Notification notification() {
        // Reads the notification posted under the service's NOTIFICATION_ID, which is null when
        // none is showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(PlayerService.NOTIFICATION_ID);
    }

    static String info(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
    }

    static String actions(Notification n) {
        List<CharSequence> titles = new ArrayList<>();
        for (Notification.Action action : n.actions)
            titles.add(action.title);
        return titles.toString();
    }

    /** The station server of the tests' own, on the port that the station settings name. */
    class Station implements Closeable {
        final Map<String, byte[]> pages = new ConcurrentHashMap<>();
        final AtomicInteger hits = new AtomicInteger();
        final String base;
        private final HttpServer server;

        Station() throws IOException {
            // Binding to the port in the api_url setting lets the app's own URLs reach this
            // server, while base uses that port on localhost for artwork URLs.
            int port = new URL(app.getString(R.string.api_url)).getPort();
            base = "http://localhost:" + port;
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            server.createContext("/", exchange -> {
                hits.incrementAndGet();
                byte[] body = pages.get(exchange.getRequestURI().getPath());
                // A path with no page gets 404 and, with a length of -1, no body; removing a page
                // makes the next fetch fail.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null)
                    exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }

        void png(String path, int size) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Writes a blank square PNG of the given size, so a test can tell which image arrived
            // by its width.
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            pages.put(path, out.toByteArray());
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
