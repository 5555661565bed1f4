/* Stand-in for the NativeX ad SDK (an ad service, not available here): only the members this app calls. */
package com.nativex.monetization.enums;

public enum AdEvent {
    FETCHED
}
