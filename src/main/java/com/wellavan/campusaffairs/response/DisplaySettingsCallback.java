/*
 * Applies a display-settings answer to the shared DisplaySettings: school fields present in the
 * answer overwrite the stored ones, and the role list is rebuilt and saved whole. For a
 * single-role request that role is then made current, and only after that are navigation listeners
 * notified. Failed requests reach the same settings object through notifyNavigationItem.
 */
package com.wellavan.campusaffairs.response;

import android.content.Context;

import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.cache.DisplaySettings;
import com.wellavan.campusaffairs.model.UserRole;
import com.wellavan.campusaffairs.util.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the school's settings and the screens of each role ("Roles": [{"Role": role + 1,
 * "Screens": [screen ids]}]). Asked for one role, that role becomes the current one.
 */
public class DisplaySettingsCallback extends ResultCallback {

    private Context context;
    private int roleId;
    /**
     * When true the answer covers every role and the current role is left as it was, so roleId
     * goes unused.
     */
    private boolean allRoles;

    public DisplaySettingsCallback(Context context, int roleId, boolean allRoles) {
        this.context = context;
        this.roleId = roleId;
        this.allRoles = allRoles;
    }

    @Override
    public void handleJson(JSONObject result) throws JSONException {
        DisplaySettings settings = CampusAffairs.getInstance().getPopupPreferences();
        // Keys that are absent or JSON null leave the stored value unchanged.
        if (AppConfig.hasValue(result, "SchoolName")) {
            settings.setSchoolName(result.getString("SchoolName"));
        }
        if (AppConfig.hasValue(result, "SchoolDesc")) {
            settings.setSchoolDesc(result.getString("SchoolDesc"));
        }
        if (AppConfig.hasValue(result, "ShowFarLogo")) {
            settings.setShowFarLogo(result.getBoolean("ShowFarLogo"));
        }
        if (AppConfig.hasValue(result, "SignatureUrl")) {
            settings.setSignatureUrl(result.getString("SignatureUrl"));
        }

        List<UserRole> roles = new ArrayList<>();
        JSONArray array = AppConfig.hasValue(result, "Roles") ? result.getJSONArray("Roles") : new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // Screens is required on every role entry; without it getJSONArray throws and the
            // roles are not saved.
            JSONArray screens = item.getJSONArray("Screens");
            Integer[] ids = new Integer[screens.length()];
            for (int j = 0; j < ids.length; j++) {
                ids[j] = screens.getInt(j);
            }
            // Example: "Role": 3 becomes role id 2.
            roles.add(new UserRole(context, item.getInt("Role") - 1, ids));
        }
        // A missing or null Roles key saves an empty list.
        settings.saveRoles(roles);

        if (!allRoles) {
            settings.setCurrentRoleId(roleId);
        }
        settings.notifyNavigationChanged();
    }

    @Override
    public void handleResult(int code, String message) {
        CampusAffairs.getInstance().getPopupPreferences().notifyNavigationItem(code, message);
    }
}
