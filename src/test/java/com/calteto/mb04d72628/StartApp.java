package com.calteto.mb04d72628;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The README's start example, not a test: Robolectric is the app's host. It launches MainActivity,
 * hands PlayerService the intent the activity started it with, gives the media player stand-in the
 * station's stream, and prints what the notification and the main screen show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.getString(R.string.stream_url)),
                new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
        Intent started = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1);

        // The history screen fetches from the station on a thread of its own.
        ListView list = activity.findViewById(R.id.lvMain);
        for (int i = 0; i < 50 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Notification n = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(PlayerService.NOTIFICATION_ID);
        System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
        for (Notification.Action action : n.actions)
            System.out.println("  action: " + action.title);
        System.out.println("Main screen: [" + ((Button) activity.findViewById(R.id.playBtn)).getText() + "] [Sleep Timer] [Song History]");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.songTitle)).getText() + " / " + ((TextView) row.findViewById(R.id.songArtist)).getText());
        }
    }
}
