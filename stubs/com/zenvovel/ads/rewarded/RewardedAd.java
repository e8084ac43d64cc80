/*
 * Stand-in for the Zenvovel ad SDK (an ad service, not available here). There is no inventory:
 * loadAd reports NO_FILL and showAd reports NOT_LOADED, on the main thread.
 */
package com.zenvovel.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenvovel.ads.AdError;
import com.zenvovel.ads.rewarded.models.Reward;

public class RewardedAd {
    public interface Listener {
        void onRewardedLoaded(RewardedAd ad);
        void onRewardedFailedToLoad(RewardedAd ad, AdError error);
        void onRewardedShown(RewardedAd ad);
        void onRewardedCompleted(RewardedAd ad, Reward reward);
        void onRewardedDismissed(RewardedAd ad);
        void onRewardedFailedToShow(RewardedAd ad, AdError error);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private Listener listener;

    public RewardedAd(Context context, String adUnitId) {}

    public void setListener(Listener listener) { this.listener = listener; }

    public void loadAd(String bidResponse) { report(AdError.NO_FILL, false); }

    public boolean isAvailable() { return false; }

    public void showAd(Activity activity) { report(AdError.NOT_LOADED, true); }

    public void destroy() { listener = null; }

    private void report(final AdError error, final boolean show) {
        main.post(new Runnable() {
            @Override public void run() {
                Listener l = listener;
                if (l == null) return;
                if (show) l.onRewardedFailedToShow(RewardedAd.this, error);
                else l.onRewardedFailedToLoad(RewardedAd.this, error);
            }
        });
    }
}
