/*
 * On every broadcast it receives, it re-checks the active network and stores the result in the
 * shared settings.
 */
package com.wellavan.campusaffairs.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wellavan.campusaffairs.CampusAffairs;

/**
 * Stores the network state (1 online, 0 offline) that requests check before they are sent
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean online = new NetworkStatus(context).isOnline();
        // The state is re-checked rather than read from the intent's extras.
        CampusAffairs.getInstance().getPopupPreferences().setNetworkState(online ? 1 : 0);
    }
}
