/* Stand-in for the NativeX ad SDK (an ad service, not available here): only the members this app calls. */
package com.nativex.monetization.business.reward;

public class Reward {

    private String rewardName;
    private String rewardId;
    private double amount;

    public String getRewardName() {
        return rewardName;
    }

    public String getRewardId() {
        return rewardId;
    }

    public double getAmount() {
        return amount;
    }
}
