// Stand-in for the Facebook SDK 4.x class com.facebook.appevents.AppEventsLogger: only
// activateApp(Application), which CampusAffairs calls at start-up. No app events are logged or
// sent anywhere.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    /**
     * Would report an app activation to Facebook; the stand-in records nothing.
     */
    public static void activateApp(Application application) {
    }
}
