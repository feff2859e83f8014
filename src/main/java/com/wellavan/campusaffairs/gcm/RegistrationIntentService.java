/*
 * Each start runs on the IntentService worker thread, so the blocking token request stays off the
 * main thread. The token is saved under "gcmToken" before MainService is asked to send it with the
 * current role id. Any failure while getting the token or starting the send marks it as not sent.
 */
package com.wellavan.campusaffairs.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.campusaffairs.acmecampus.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.MainService;
import com.wellavan.campusaffairs.util.PreferenceUtil;

/**
 * Gets this install's push token and has MainService register it with the school's server
 * (action 13); the answer sets "sentTokenToServer".
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    /**
     * Convenience starter; each call queues one more registration.
     */
    public static void start(Context context) {
        context.startService(new Intent(context, RegistrationIntentService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            PreferenceUtil.putValue(this, "", "gcmToken", token);
            MainService.startAction(this, 13, token,
                    CampusAffairs.getInstance().getPopupPreferences().getCurrentRoleId());
        } catch (Exception e) {
            Log.e("RegistrationIntentService", "no push token", e);
            PreferenceUtil.putValue(this, "", "sentTokenToServer", false);
        }
    }
}
