/*
 * Stand-in for the Start.io SDK (an ad service, not available here). There is no inventory: every
 * load reports onFailedToReceiveAd and showAd shows nothing.
 */
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.startapp.sdk.adsbase.adlisteners.VideoListener;

public class StartAppAd extends Ad {
    public enum AdMode { REWARDED_VIDEO }

    public StartAppAd(Context context) {}

    public void loadAd(AdMode mode, final AdEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() { listener.onFailedToReceiveAd(StartAppAd.this); }
        });
    }

    public void setVideoListener(VideoListener listener) {}

    public boolean showAd(AdDisplayListener listener) { return false; }
}
