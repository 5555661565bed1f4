/* Stand-in for the NativeX ad SDK (an ad service, not available here): only the members this app calls. */
package com.nativex.monetization;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.RewardListener;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.mraid.AdInfo;

import java.util.HashSet;
import java.util.Set;

/** Every session is valid and every fetch succeeds; a shown ad is only logged. */
public class MonetizationManager {

    private static final Set<String> fetched = new HashSet<>();
    private static RewardListener rewardListener;

    public static void createSession(Context context, String appId, String userId, final SessionListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.createSessionCompleted(true, false, null);
            }
        });
    }

    public static void fetchAd(Activity activity, final String placement, final OnAdEventV2 listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fetched.add(placement);
                listener.onEvent(AdEvent.FETCHED, new AdInfo(placement), "fetched");
            }
        });
    }

    public static void showReadyAd(Activity activity, String placement, OnAdEventV2 listener) {
        Log.i("NativeX", fetched.remove(placement) ? "showing ad " + placement : "no ad ready for " + placement);
    }

    /**
     * The listener is only stored and never invoked, so onRedeem never fires here, unlike the SDK,
     * which calls it when rewards are granted.
     */
    public static void setRewardListener(RewardListener listener) {
        rewardListener = listener;
    }
}
