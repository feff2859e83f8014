/*
 * Handles one role's contacts reply: handleJson stores whichever fields arrived under roleId in
 * the shared DisplaySettings, then fires a changed notification, while handleResult passes on an
 * outcome code. Both route to the report, contacts or navigation listener according to screenId.
 */
package com.wellavan.campusaffairs.response;

import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.cache.DisplaySettings;
import com.wellavan.campusaffairs.util.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores per-role contacts, help text, report box state and contents, then signals one of three
 * listeners chosen by screenId: 7, 5, or any other value.
 */
public class ContactsResponseHandler extends ResultCallback {

    /**
     * Both default to -1; screenId 7 selects the report listener, 5 the contacts listener, and any
     * other value the navigation listener.
     */
    private int roleId = -1;
    private int screenId = -1;

    public ContactsResponseHandler(int roleId, int screenId) {
        this.roleId = roleId;
        this.screenId = screenId;
    }

    @Override
    public void handleResult(int result, String errorMessage) {
        DisplaySettings preferences = CampusAffairs.getInstance().getPopupPreferences();

        // Code 110 clears stored contacts only when screenId is 7.
        if (result == 110 && screenId == 7) {
            preferences.setContacts(roleId, "");
        }

        if (screenId == 7) {
            preferences.notifyReportItem(result, errorMessage);
        } else if (screenId == 5) {
            preferences.notifyContactsItem(result, errorMessage);
        } else {
            preferences.notifyNavigationItem(result, errorMessage);
        }
    }

    @Override
    public void handleJson(JSONObject jObj) throws JSONException {
        DisplaySettings preferences = CampusAffairs.getInstance().getPopupPreferences();

        // Each field is optional and stored only when present; the changed notification below
        // fires even if none arrived.
        if (AppConfig.has(jObj, "Contacts")) {
            // role contacts data was returned
            preferences.setContacts(roleId, jObj.getString("Contacts"));
        }

        if (AppConfig.has(jObj, "HelpText")) {
            preferences.setHelpText(roleId, jObj.getString("HelpText"));
        }

        if (AppConfig.has(jObj, "ReportItBoxState")) {
            preferences.setReportItBoxState(roleId, jObj.getInt("ReportItBoxState"));
        }

        if (AppConfig.has(jObj, "Contents")) {
            preferences.setContents(roleId, jObj.getString("Contents"));
        }

        if (screenId == 7) {
            preferences.notifyReportChanged();
        } else if (screenId == 5) {
            preferences.notifyContactsChanged();
        } else {
            preferences.notifyNavigationChanged();
        }
    }

}
