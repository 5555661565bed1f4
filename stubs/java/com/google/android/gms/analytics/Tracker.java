/* Stand-in for Google Play services (not available here): only the members this app calls. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/** Logs each hit it is sent, under the tag "Tracker", with the current screen name. */
public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("Tracker", trackingId + " screen=" + screenName + " " + hit);
    }
}
