// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad service, not rebuilt here; a plain replacement that lets the project's code run.
package com.google.android.gms.ads.reward;

/**
 * The reward handed out when a rewarded video has been watched.
 */
public final class RewardItem {
    private final String type;
    private final int amount;

    /**
     * The real RewardItem is an interface.
     */
    public RewardItem(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }
}
