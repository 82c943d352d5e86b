/*
 * Hosts the player UI. On create it hands the application context to ConfigSingleton, sends
 * INTENT_START to PlayerService and wires the play, sleep and history buttons. Each button either
 * sends an action intent to the service or swaps the fragment in the container. The play button's
 * label follows the service's local broadcasts, and the launching intent's action picks the first
 * screen.
 */
package com.calteto.mb04d72628;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * The app's start: starts PlayerService, holds the play control and shows the sleep timer or the
 * song history screen.
 */
public class MainActivity extends AppCompatActivity {

    Button playBtn;

    // Follows the service's local broadcasts to the UI.
    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlayerService.BROADCAST_AUDIO_BUFFERING.equals(intent.getAction())) {
                playBtn.setText("Buffering...");
            } else if (PlayerService.BROADCAST_AUDIO_PLAY.equals(intent.getAction())) {
                playBtn.setText("Pause");
            } else {
                // Any other action the filter lets through, which is BROADCAST_AUDIO_STOP, shows
                // Play.
                playBtn.setText("Play");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Settings are read through the singleton before the service's first command.
        final ConfigSingleton config = ConfigSingleton.getInstance();
        config.setParentContext(getApplicationContext());
        sendToPlayer(PlayerService.INTENT_START);

        playBtn = findViewById(R.id.playBtn);
        // The label starts from the singleton's wanted-playback flag rather than waiting for a
        // broadcast.
        playBtn.setText(config.getIsMusicPlaying() ? "Pause" : "Play");
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The choice is made from the flag at click time: while playback is wanted, even
                // during buffering, the click pauses.
                sendToPlayer(config.getIsMusicPlaying() ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY);
            }
        });

        findViewById(R.id.sleepBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show(new SleepFragment());
            }
        });
        findViewById(R.id.historyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show(new SongHistoryContentFragment());
            }
        });

        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        // Registered on the application context's manager and removed in onDestroy, so each
        // activity instance adds and drops its own receiver.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(playerReceiver, filter);

        // The notification's Alarm button asks for the sleep timer; Song History, a tap on the
        // notification and the launcher show the song history.
        if (PlayerService.INTENT_ALARM.equals(getIntent().getAction())) {
            show(new SleepFragment());
        } else {
            show(new SongHistoryContentFragment());
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(playerReceiver);
        super.onDestroy();
    }

    /**
     * Only the action is set; no extras are sent with any control.
     */
    private void sendToPlayer(String action) {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(action);
        startService(intent);
    }

    private void show(Fragment fragment) {
        // replace drops whichever fragment held the container, so repeated taps never stack
        // screens; commit only schedules the change on the main looper.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
