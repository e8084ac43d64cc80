/* Stand-in for the Start.io SDK (an ad service, not available here). */
package com.startapp.sdk.adsbase.adlisteners;

public interface VideoListener {
    void onVideoCompleted();
}
