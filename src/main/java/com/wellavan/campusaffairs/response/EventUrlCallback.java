/*
 * Handles the answer naming a role's calendar file: it stores the url and size for that role, runs
 * the cache's event cleanup, then tells brochure listeners to refresh.
 */
package com.wellavan.campusaffairs.response;

import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.cache.CacheController;
import com.wellavan.campusaffairs.util.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the url of a role's calendar ("EventURL", "Size") and tells the events screen through the
 * brochure listener, which then downloads the calendar.
 */
public class EventUrlCallback extends ResultCallback {

    private int roleId;

    public EventUrlCallback(int roleId) {
        this.roleId = roleId;
    }

    @Override
    public void handleResult(int result, String message) {
        CampusAffairs.getInstance().getDatabaseHelper().notifyBrochure(result, message);
    }

    @Override
    public void handleJson(JSONObject jObj) throws JSONException {
        // An answer without a usable EventURL is reported as error 110 with an empty message,
        // through the same path as server errors.
        if (!AppConfig.hasValue(jObj, "EventURL")) {
            handleResult(110, "");
            return;
        }
        CacheController cacheHelper = CampusAffairs.getInstance().getDatabaseHelper();
        // A missing Size is stored as -1.
        cacheHelper.saveEventUrl(jObj.getString("EventURL"), roleId, AppConfig.getLong(jObj, "Size"));
        cacheHelper.cleanUpEvents();
        cacheHelper.notifyBrochureRefreshed();
    }
}
