/*
 * Calls ConfigSingleton.stopMedia when a phone-state broadcast reports ringing or off-hook and
 * playback is wanted. An idle state, or a missing state extra (null), matches neither and leaves
 * playback alone.
 */
package com.calteto.mb04d72628;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Stops the radio when a call rings or is answered while it plays.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        ConfigSingleton config = ConfigSingleton.getInstance();

        if ((TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))
                && config.getIsMusicPlaying()) {
            config.stopMedia();
        }
    }
}
