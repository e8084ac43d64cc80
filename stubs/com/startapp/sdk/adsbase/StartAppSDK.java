/*
 * Stand-in for the Start.io SDK (an ad service, not available here). init() runs the callback on
 * the main thread; ads never load (see StartAppAd).
 */
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class StartAppSDK {
    private StartAppSDK() {}

    public static void setTestAdsEnabled(boolean enabled) {}

    public static InitParams initParams(Context context, String appId) { return new InitParams(); }

    public static final class InitParams {
        private Runnable callback;

        public InitParams setReturnAdsEnabled(boolean enabled) { return this; }

        public InitParams setCallback(Runnable callback) { this.callback = callback; return this; }

        public void init() {
            if (callback != null) new Handler(Looper.getMainLooper()).post(callback);
        }
    }
}
