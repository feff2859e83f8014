package com.wellavan.campusaffairs.response;

import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.cache.DisplaySettings;
import com.wellavan.campusaffairs.util.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores per-course contacts, help text, report box state and contents, then signals one of three
 * listeners chosen by contentType: 7, 5, or any other value.
 */
public class ContactsResponseHandler extends ResultCallback {

    private int courseId = -1;
    private int contentType = -1;

    public ContactsResponseHandler(int courseId, int contentType) {
        this.courseId = courseId;
        this.contentType = contentType;
    }

    @Override
    public void handleResult(int result, String errorMessage) {
        DisplaySettings preferences = CampusAffairs.getInstance().getPopupPreferences();

        // Code 110 clears stored contacts only when contentType is 7.
        if (result == 110 && contentType == 7) {
            preferences.setContacts(courseId, "");
        }

        if (contentType == 7) {
            preferences.notifyReportItem(result, errorMessage);
        } else if (contentType == 5) {
            preferences.notifyContactsItem(result, errorMessage);
        } else {
            preferences.notifyNavigationItem(result, errorMessage);
        }
    }

    @Override
    public void handleJson(JSONObject jObj) throws JSONException {
        DisplaySettings preferences = CampusAffairs.getInstance().getPopupPreferences();

        // Each value is written only when its key is present, so absent keys keep what was stored
        // before.
        if (AppConfig.has(jObj, "Contacts")) {
            // course contacts data was returned
            preferences.setContacts(courseId, jObj.getString("Contacts"));
        }

        if (AppConfig.has(jObj, "HelpText")) {
            preferences.setHelpText(courseId, jObj.getString("HelpText"));
        }

        if (AppConfig.has(jObj, "ReportItBoxState")) {
            preferences.setReportItBoxState(courseId, jObj.getInt("ReportItBoxState"));
        }

        if (AppConfig.has(jObj, "Contents")) {
            preferences.setContents(courseId, jObj.getString("Contents"));
        }

        // The change signal is sent even when none of the keys was present.
        if (contentType == 7) {
            preferences.notifyReportChanged();
        } else if (contentType == 5) {
            preferences.notifyContactsChanged();
        } else {
            preferences.notifyNavigationChanged();
        }
    }

}
