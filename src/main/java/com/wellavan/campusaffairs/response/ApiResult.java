/*
 * Each answer ends in exactly one listener call. handleJson reports success through
 * notifyNotificationItem, and handleResult reports failures through notifyNotification with the
 * code and message. For GetApiUrl, a reply without ApiUrl becomes failure 65284 instead. For
 * RegisterDevice, sentTokenToServer becomes true on success and false on any failure; ReportIt
 * only notifies.
 */
package com.wellavan.campusaffairs.response;

import android.content.Context;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.util.AppConfig;
import com.wellavan.campusaffairs.util.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the answers that need no screen data: the service url lookup, a sent report and the
 * device registration. The outcome goes to the notification listener with the request's type.
 */
public class ApiResult extends ResultCallback {

    public enum Announcement {GetApiUrl, ReportIt, RegisterDevice}

    private Context context;
    private Announcement type;

    public ApiResult(Context context, Announcement type) {
        this.context = context;
        this.type = type;
    }

    @Override
    public void handleJson(JSONObject result) throws JSONException {
        if (type == Announcement.GetApiUrl) {
            if (!AppConfig.hasValue(result, "ApiUrl")) {
                handleResult(65284, context.getString(R.string.parsing_failed));
                return;
            }
            // The new service url is saved before the listener is told.
            AppConfig.setServiceUrl(context, result.getString("ApiUrl"));
        } else if (type == Announcement.RegisterDevice) {
            PreferenceUtil.putValue(context, "", "sentTokenToServer", true);
        }
        CampusAffairs.getInstance().getDatabaseHelper().notifyNotificationItem(type);
    }

    @Override
    public void handleResult(int code, String message) {
        if (type == Announcement.RegisterDevice) {
            PreferenceUtil.putValue(context, "", "sentTokenToServer", false);
        }
        CampusAffairs.getInstance().getDatabaseHelper().notifyNotification(code, message, type);
    }
}
