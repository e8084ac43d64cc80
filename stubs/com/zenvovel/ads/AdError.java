/* Stand-in for the Zenvovel ad SDK (an ad service, not available here). */
package com.zenvovel.ads;

public enum AdError {
    NO_FILL("no inventory"), NOT_LOADED("no ad loaded");

    private final String message;

    AdError(String message) { this.message = message; }

    public String getMessage() { return message; }
}
