/*
 * Parses a notification reply for one role, saving each notice through the cache controller,
 * recording the newest saved timestamp in the popup preferences and signalling listeners.
 * handleJson calls handleResult itself when the reply says whether more CS data exists.
 */
package com.wellavan.campusaffairs.response;

import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.cache.CacheController;
import com.wellavan.campusaffairs.model.Notice;
import com.wellavan.campusaffairs.util.AppConfig;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores notifications for one roleId and reports outcome codes through the cache controller.
 */
public class NotificationResponseHandler extends ResultCallback {

    private int roleId;

    public NotificationResponseHandler(int roleId) {
        this.roleId = roleId;
    }

    /**
     * An ID of -1 gives null, and callers skip that item.
     */
    private Notice parseNotificationItem(JSONObject itemJson) throws JSONException {
        long id = AppConfig.getLong(itemJson, "ID");
        if (id == -1) {
            return null;
        }

        Notice item = new Notice(id, roleId);
        item.setTitle(AppConfig.getString(itemJson, "Message"));
        item.setUrl(AppConfig.getString(itemJson, "MeantFor"));
        item.setPinned(AppConfig.getBoolean(itemJson, "DisplayAlert").booleanValue());
        item.setTimestamp(AppConfig.getLong(itemJson, "Time"));
        return item;
    }

    @Override
    public void handleResult(int result, String errorMessage) {
        CacheController cacheHelper = CampusAffairs.getInstance().getDatabaseHelper();

        // Codes 110 and 108 turn the role's AddCSNotifs flag off. Every code is forwarded to
        // notifyEvent.
        if (result == 110 || result == 108) {
            // Locale.US keeps the role number in ASCII digits whatever the device locale, so this
            // key matches the one handleJson writes.
            String key = String.format(Locale.US, "AddCSNotifs_%d", roleId);
            cacheHelper.saveMiscVar(key, "no");
        }

        cacheHelper.notifyEvent(result, errorMessage);
    }

    @Override
    public void handleJson(JSONObject jObj) throws JSONException {
        CacheController cacheHelper = CampusAffairs.getInstance().getDatabaseHelper();

        // Stored before the notices are read; a later 108 through handleResult overwrites it with
        // no.
        if (AppConfig.has(jObj, "DisplayCSData")) {
            String key = String.format(Locale.US, "AddCSNotifs_%d", roleId);
            cacheHelper.saveMiscVar(key, jObj.getString("DisplayCSData"));
        }

        boolean hasNew = false;
        // Only notices that saveNotification accepts count: with saved timestamps 100, 250 and 180
        // the value becomes 250, and when none is saved it stays -1 and nothing is written.
        long latestTimestamp = -1;
        if (AppConfig.has(jObj, "Notifs")) {
            JSONArray notifications = jObj.getJSONArray("Notifs");
            for (int i = 0; i < notifications.length(); i++) {
                Notice item = parseNotificationItem(notifications.getJSONObject(i));
                if (item != null && cacheHelper.saveNotification(item, roleId)) {
                    if (latestTimestamp < item.getTimestamp()) {
                        latestTimestamp = item.getTimestamp();
                    }
                    hasNew = true;
                }
            }
        }

        // Track latest time if new notifications were stored
        if (latestTimestamp > 0) {
            CampusAffairs.getInstance().getPopupPreferences().setLastNotifUpdateTime(roleId, latestTimestamp);
        }
        if (hasNew) {
            cacheHelper.notifyEventRefreshed();
        }

        if (AppConfig.has(jObj, "CSNewDataAvailable")) {
            // additional new data is available
            int result = 108;
            // A yes gives code 65286; any other value gives 108, unless new notices were saved, in
            // which case no result is reported.
            if (jObj.getString("CSNewDataAvailable").equals("yes")) {
                result = 65286;
            } else if (hasNew) {
                return;
            }

            handleResult(result, "");
        }
    }

}
