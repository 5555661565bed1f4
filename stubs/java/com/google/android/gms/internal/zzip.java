/* Stand-in for Google Play services (not available here): only the members this app calls. */
package com.google.android.gms.internal;

import android.os.Handler;
import android.os.Looper;

public class zzip {

    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
