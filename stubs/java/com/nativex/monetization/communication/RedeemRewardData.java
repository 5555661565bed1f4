/* Stand-in for the NativeX ad SDK (an ad service, not available here): only the members this app calls. */
package com.nativex.monetization.communication;

import com.nativex.monetization.business.reward.Reward;

import java.util.ArrayList;
import java.util.List;

public class RedeemRewardData {

    private final List<Reward> rewards = new ArrayList<>();

    public List<Reward> getRewards() {
        return rewards;
    }
}
