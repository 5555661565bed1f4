/* Stand-in for the NativeX ad SDK (an ad service, not available here): only the members this app calls. */
package com.nativex.monetization.listeners;

import com.nativex.monetization.communication.RedeemRewardData;

public interface RewardListener {
    void onRedeem(RedeemRewardData redeemRewardData);
}
