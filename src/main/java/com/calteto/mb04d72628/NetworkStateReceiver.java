/*
 * Calls ConfigSingleton.stopMedia when a connectivity broadcast carries EXTRA_NO_CONNECTIVITY as
 * true and playback is wanted; a broadcast without that extra counts as connected.
 */
package com.calteto.mb04d72628;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Stops the radio when connectivity is lost while it plays.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConfigSingleton config = ConfigSingleton.getInstance();

        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) && config.getIsMusicPlaying()) {
            config.stopMedia();
        }
    }
}
