/* Stand-in for the Start.io SDK (an ad service, not available here). */
package com.startapp.sdk.adsbase;

public class Ad {
    public String getErrorMessage() { return "no fill"; }
}
