// Stand-in for the Google Play services class com.google.android.gms.gcm.GcmListenerService. GCM
// itself is not here: whatever plays its part starts the app's listener service (the one the
// manifest gives for "com.google.android.c2dm.intent.RECEIVE") with a push message's data as the
// intent's extras, the sender under "from", and the message goes to onMessageReceived.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            Bundle data = new Bundle(intent.getExtras());
            String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(String from, Bundle data) {
    }
}
