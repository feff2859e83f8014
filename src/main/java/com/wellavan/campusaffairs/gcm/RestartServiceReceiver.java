/*
 * Picks one of two MainService starts by action. The register action starts it with the current
 * role id; every other action starts it with no role and -1.
 */
package com.wellavan.campusaffairs.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.MainService;

/**
 * Keeps MainService running across device events, and starts the push registration (action 14)
 * when the app asks for it with "<package>.gcm.action.REGISTER".
 */
public class RestartServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((context.getPackageName() + ".gcm.action.REGISTER").equals(intent.getAction())) {
            MainService.startAction(context, CampusAffairs.getInstance().getPopupPreferences().getCurrentRoleId());
        } else {
            MainService.startActionNoRole(context, -1);
        }
    }
}
