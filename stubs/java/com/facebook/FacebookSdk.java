// Stand-in for the Facebook SDK 4.x class com.facebook.FacebookSdk: only sdkInitialize, which
// MainActivity calls before anything else from the SDK is used. Nothing is sent to Facebook.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    /**
     * Remembers the application context; the stand-in needs no other set-up.
     */
    public static synchronized void sdkInitialize(Context context) {
        if (context != null) {
            applicationContext = context.getApplicationContext();
        }
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }
}
