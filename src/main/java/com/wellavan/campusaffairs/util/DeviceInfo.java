/*
 * Gives a stable device id, falling back to a random UUID kept in the default preferences.
 */
package com.wellavan.campusaffairs.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceInfo {

    /**
     * The device's Android id, or an id made once for this install when the device has none
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The UUID is made only when none is stored, so later calls read the same one back.
        if (TextUtils.isEmpty(id)) {
            id = PreferenceUtil.getString(context, "", "device_id", "");
            if (id.isEmpty()) {
                id = UUID.randomUUID().toString();
                PreferenceUtil.putValue(context, "", "device_id", id);
            }
        }
        return id;
    }
}
