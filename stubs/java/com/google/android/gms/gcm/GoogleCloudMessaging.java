// Stand-in for the Google Play services class com.google.android.gms.gcm.GoogleCloudMessaging:
// only INSTANCE_ID_SCOPE, the scope passed to InstanceID.getToken for a GCM push token.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
