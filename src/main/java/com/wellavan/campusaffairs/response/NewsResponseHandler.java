package com.wellavan.campusaffairs.response;

import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.cache.CacheController;
import com.wellavan.campusaffairs.model.Report;
import com.wellavan.campusaffairs.util.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores news items from a server JSON reply for one roleId and reports outcome codes through
 * the cache controller.
 */
public class NewsResponseHandler extends ResultCallback {

    private int roleId;
    private int loginType;

    public NewsResponseHandler(int roleId, int loginType) {
        this.roleId = roleId;
        this.loginType = loginType;
    }

    /**
     * An ID of -1 makes this return null, and callers skip the item.
     */
    private Report parseNewsItem(JSONObject itemJson) throws JSONException {
        long id = AppConfig.getLong(itemJson, "ID");
        if (id == -1) {
            return null;
        }

        Report item = new Report(id, roleId);
        item.setTitle(AppConfig.getString(itemJson, "Title"));
        item.setIntro(AppConfig.getString(itemJson, "Intro"));
        item.setPdfUrl(AppConfig.getString(itemJson, "DocUrl"));
        item.setWebUrl(AppConfig.getString(itemJson, "URL"));
        item.setTimestamp(AppConfig.getLong(itemJson, "ModifiedTimeStamp"));

        return item;
    }

    @Override
    public void handleResult(int result, String errorMessage) {
        CacheController cacheHelper = CampusAffairs.getInstance().getDatabaseHelper();

        // Code 110 clears the role's PDF news items, passing an empty id list.
        if (result == 110) {
            cacheHelper.deleteNewsPdfs("", roleId);
        }

        // The AddCSNews flag is set to "no" only when roleId is positive, the error text is
        // non-empty, and the code is 110 or 108. handleJson passes "", so its calls always take
        // the else branch.
        if (roleId > 0 && !errorMessage.isEmpty() && (
                result == 110 || result == 108)) {
            String key = String.format("AddCSNews_%d", roleId);
            cacheHelper.saveMiscVar(key, "no");
            cacheHelper.notifyRssRefreshed();
        } else {
            cacheHelper.notifyRss(result, errorMessage);
        }
    }

    @Override
    public void handleJson(JSONObject jObj) throws JSONException {
        CacheController cacheHelper = CampusAffairs.getInstance().getDatabaseHelper();

        boolean hasNew = false;
        if (AppConfig.has(jObj, "NewsBytes")) {
            // contains news data
            JSONArray bytes = jObj.getJSONArray("NewsBytes");
            // minUpdateTime is seeded from the first saved item, so it ends as the smallest saved
            // timestamp. For example, saved timestamps 50, 20 and 80 give min 20 and max 80. Both
            // stay 0 when nothing was saved, and the 0 is still written as the min time.
            long maxUpdateTime = 0;
            long minUpdateTime = 0;

            for (int i = 0; i < bytes.length(); i++) {
                Report item = parseNewsItem(bytes.getJSONObject(i));
                if (item != null && cacheHelper.saveNewsByte(item)) {
                    if (!hasNew) {
                        minUpdateTime = item.getTimestamp();
                    }
                    if (item.getTimestamp() > maxUpdateTime) {
                        maxUpdateTime = item.getTimestamp();
                    }
                    if (item.getTimestamp() < minUpdateTime) {
                        minUpdateTime = item.getTimestamp();
                    }
                    hasNew = true;
                }
            }

            // Track latest time
            if (loginType == 1) {
                CampusAffairs.getInstance().getPopupPreferences().setLastNbUpdateMaxTime(roleId, maxUpdateTime);
            }
            CampusAffairs.getInstance().getPopupPreferences().setLastNbUpdateMinTime(roleId, minUpdateTime);

            // CS news items are available
            if (AppConfig.has(jObj, "DisplayCSData")) {
                String key = String.format("AddCSNews_%d", roleId);
                cacheHelper.saveMiscVar(key, jObj.getString("DisplayCSData"));
                hasNew = true;
            }

            // clean up existing PDF news items
            if (AppConfig.has(jObj, "ExistingIds") &&
                    cacheHelper.deleteNewsPdfs(jObj.getString("ExistingIds"), roleId)) {
                hasNew = true;
            }
        }

        if (AppConfig.has(jObj, "NewsByte")) {
            // single news item
            Report item = parseNewsItem(jObj.getJSONObject("NewsByte"));
            if (item != null && cacheHelper.saveNewsByte(item)) {
                hasNew = true;
            }
        }

        if (hasNew) {
            cacheHelper.notifyRssRefreshed();
        }

        // "yes" reports 65286. Any other value reports 108, unless something new was stored, in
        // which case nothing is reported.
        if (AppConfig.has(jObj, "CSNewDataAvailable")) {
            // additional new data is available
            int result = 108;
            if (jObj.getString("CSNewDataAvailable").equals("yes")) {
                result = 65286;
            } else if (hasNew) {
                return;
            }

            handleResult(result, "");
        }
    }

}
