/* Stand-in for the Zenvovel ad SDK (an ad service, not available here). */
package com.zenvovel.ads;

public final class AdSettings {
    private static boolean testEnabled;

    private AdSettings() {}

    public static void setTestEnabled(boolean enabled) { testEnabled = enabled; }
}
