/* Stand-in for the NativeX ad SDK (an ad service, not available here): only the members this app calls. */
package com.nativex.monetization.listeners;

public interface SessionListener {
    void createSessionCompleted(boolean isValidSession, boolean isOfferWallAvailable, String errorMessage);
}
