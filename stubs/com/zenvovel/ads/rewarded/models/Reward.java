/* Stand-in for the Zenvovel ad SDK (an ad service, not available here). */
package com.zenvovel.ads.rewarded.models;

public class Reward {
    public final String type;
    public final int amount;

    public Reward(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }
}
