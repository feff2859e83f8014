/*
 * On success the brochure is saved, its ModifiedTime is recorded as the role's last brochure
 * update, and notifyNewsRefreshed is called. A reply without "Brochure" is treated as code 110 and
 * goes through handleResult. That removes the stored brochure and its file before passing the code
 * to notifyNews; every other code is passed on unchanged.
 */
package com.wellavan.campusaffairs.response;

import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.cache.CacheController;
import com.wellavan.campusaffairs.model.Announcement;
import com.wellavan.campusaffairs.util.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores a role's brochure ("Brochure": {"Intro", "PdfUrl", "ModifiedTime"}) and tells the
 * brochure screen through the news listener.
 */
public class BrochureCallback extends ResultCallback {

    private int roleId;

    public BrochureCallback(int roleId) {
        this.roleId = roleId;
    }

    @Override
    public void handleResult(int result, String message) {
        CacheController cacheHelper = CampusAffairs.getInstance().getDatabaseHelper();
        // 110: the role has no brochure (left); its row and downloaded file go
        if (result == 110) {
            Announcement old = cacheHelper.getBrochure(roleId);
            // With no stored brochure, an empty PDF url is passed.
            cacheHelper.deleteBrochure(roleId, old == null ? "" : old.getPdfUrl());
        }
        cacheHelper.notifyNews(result, message);
    }

    @Override
    public void handleJson(JSONObject jObj) throws JSONException {
        if (!AppConfig.hasValue(jObj, "Brochure")) {
            handleResult(110, "");
            return;
        }
        JSONObject item = jObj.getJSONObject("Brochure");
        Announcement brochure = new Announcement(roleId);
        brochure.setIntro(AppConfig.getString(item, "Intro"));
        brochure.setPdfUrl(AppConfig.getString(item, "PdfUrl"));
        // ModifiedTime becomes the brochure's timestamp, which is also stored below as the role's
        // update time.
        brochure.setTimestamp(AppConfig.getLong(item, "ModifiedTime"));

        CacheController cacheHelper = CampusAffairs.getInstance().getDatabaseHelper();
        cacheHelper.saveBrochure(brochure, roleId);
        // Recorded per role, after the save.
        CampusAffairs.getInstance().getPopupPreferences().setLastBrochureUpdateTime(roleId, brochure.getTimestamp());
        cacheHelper.notifyNewsRefreshed();
    }
}
