/*
 * Retries a dropped stream on its own looper thread. Every 5 seconds it calls reconnectMedia, at
 * most five times, and quits as soon as ConfigSingleton reports the player playing. If the sixth
 * check, about 30 seconds in, still finds nothing playing, it stops and force-stops the media and
 * ends.
 */
package com.calteto.mb04d72628;

import android.os.Handler;
import android.os.Looper;

public class ReconnectThread extends Thread {
    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton config){
        this.config = config;
    }

    public void run(){
        Looper.prepare();

        // A one-element array, so the anonymous runnable can change the count.
        final int timesTried[] = {0};

        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {

                if (config.getMediaPlayerPlaying()){
                    Thread.currentThread().interrupt();
                }

                if (!config.getMediaPlayerPlaying() && timesTried[0] > 4){
                    config.stopMedia();
                    config.forceStop();
                    Thread.currentThread().interrupt();
                }

                if (!isInterrupted() && timesTried[0] <= 4)
                {
                    timesTried[0]++;
                    config.reconnectMedia();
                    handler.postDelayed(this, 5000);
                } else {
                    // Retrying is over, so the looper quits and the thread ends.
                    Looper.myLooper().quit();
                }

            }
        }, 5000);

        Looper.loop();
    }
}
