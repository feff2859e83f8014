// Stand-in for the Google Play services class com.google.android.gms.common.GoogleApiAvailability,
// as SplashScreen uses it: getInstance, isGooglePlayServicesAvailable, isUserResolvableError and
// getErrorDialog. It plays the device's Play services, which are always available here.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    /**
     * The result code for "available".
     */
    public static final int SUCCESS = 0;

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    protected GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Always SUCCESS (0): the stand-in Play services are present and up to date.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }

    /**
     * There are no real Play services to install, update or enable, so no error is one the user
     * could fix.
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /**
     * A plain dialog naming the error code; requestCode is not used because the dialog starts no
     * activity.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
