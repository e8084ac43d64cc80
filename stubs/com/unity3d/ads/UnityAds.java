/*
 * Stand-in for the Unity Ads SDK (an ad service, not available here). Initialization succeeds,
 * but there is no inventory: every load reports NO_FILL and every show reports NOT_READY.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * initialize ignores the game id and test mode and always completes, where the real Unity Ads SDK
 * can call onInitializationFailed.
 */
public final class UnityAds {
    public enum UnityAdsInitializationError { INTERNAL_ERROR }
    public enum UnityAdsLoadError { NO_FILL }
    public enum UnityAdsShowError { NOT_READY }
    public enum UnityAdsShowCompletionState { COMPLETED, SKIPPED }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static boolean initialized;

    private UnityAds() {}

    public static void initialize(Context context, String gameId, boolean testMode,
                                  final IUnityAdsInitializationListener listener) {
        MAIN.post(new Runnable() {
            @Override public void run() {
                initialized = true;
                if (listener != null) listener.onInitializationComplete();
            }
        });
    }

    public static boolean isInitialized() { return initialized; }

    public static void load(final String placementId, final IUnityAdsLoadListener listener) {
        MAIN.post(new Runnable() {
            @Override public void run() {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "no inventory");
            }
        });
    }

    public static void show(Activity activity, final String placementId, final IUnityAdsShowListener listener) {
        MAIN.post(new Runnable() {
            @Override public void run() {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "no ad loaded");
            }
        });
    }
}
