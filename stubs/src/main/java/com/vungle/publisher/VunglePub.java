// Stand-in for Vungle's VunglePub (not served here): plays no video. After init an ad is
// playable; playAd reports a start, a completed view and the end to the listeners, on the main
// thread.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VunglePub {
    private static final VunglePub instance = new VunglePub();
    private static final int DURATION_MILLIS = 15000;

    private EventListener[] listeners = new EventListener[0];
    private boolean playable;

    public static VunglePub getInstance() {
        return instance;
    }

    public void init(Context context, String appId) {
        playable = true;
    }

    public void setEventListeners(EventListener... listeners) {
        this.listeners = listeners;
    }

    public boolean isAdPlayable() {
        return playable;
    }

    public void playAd() {
        final EventListener[] to = listeners;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (EventListener l : to) {
                    l.onAdStart();
                    l.onVideoView(true, DURATION_MILLIS, DURATION_MILLIS);
                    l.onAdEnd(false);
                }
            }
        });
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
