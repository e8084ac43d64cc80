/* Stand-in for the Zenvovel ad SDK (an ad service, not available here). */
package com.zenvovel.ads;

import android.content.Context;

public final class ZenvovelSdk {
    private static boolean initialized;

    private ZenvovelSdk() {}

    public static void initialize(Context context, String appId) { initialized = true; }

    public static boolean isInitialized() { return initialized; }
}
