/*
 * Gathers app-wide helpers around stored preferences. The domain and app key fall back to built-in
 * defaults, and the lookup url is derived from the domain. The service url from GetApiUrl is
 * cached, with a default derived from that lookup url. JSON accessors turn missing or null keys
 * into fixed defaults, dialog helpers skip finishing activities, and date helpers take epoch
 * seconds.
 */
package com.wellavan.campusaffairs.util;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.app.AppCompatActivity;

import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.fragments.AlertDialogFragment;
import com.wellavan.campusaffairs.fragments.MessageDialogFragment;
import com.wellavan.campusaffairs.model.UserRole;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * App-wide settings (server domain, app key and the service url the server hands out), JSON
 * helpers, message dialogs and date formatting.
 */
public class AppConfig {

    /**
     * The school's server; the app-settings dialog edits it. A domain without a scheme is reached
     * over https.
     */
    private static final String DEFAULT_DOMAIN = "campus.acme.example";
    /**
     * Used until setAppKey stores another key.
     */
    private static final String DEFAULT_APP_KEY = "5f3a9c21-7d4e-4b86-a1c0-e29b64d8f713";

    public static String getDomain(Context context) {
        return PreferenceUtil.getString(context, "", "domain", DEFAULT_DOMAIN);
    }

    public static void setDomain(Context context, String domain) {
        PreferenceUtil.putValue(context, "", "domain", domain);
    }

    public static String getAppKey(Context context) {
        return PreferenceUtil.getString(context, "", "app_key", DEFAULT_APP_KEY);
    }

    public static void setAppKey(Context context, String appKey) {
        PreferenceUtil.putValue(context, "", "app_key", appKey);
    }

    /**
     * Base of the GetApiUrl lookup, without a trailing slash
     */
    public static String getApiLookupUrl(Context context) {
        String domain = getDomain(context);
        return (domain.contains("://") ? domain : "https://" + domain) + "/api";
    }

    /**
     * The service url that GetApiUrl returned, ending with a slash
     */
    public static String getServiceUrl(Context context) {
        // Until a service url is stored, the default is the lookup url plus a slash, so callers
        // can always append a path.
        return PreferenceUtil.getString(context, "", "service_url", getApiLookupUrl(context) + "/");
    }

    public static void setServiceUrl(Context context, String url) {
        // At most one slash is added: ".../svc" and ".../svc/" both become ".../svc/".
        PreferenceUtil.putValue(context, "", "service_url", url.endsWith("/") ? url : url + "/");
    }

    public static String getServicePath() {
        return "courses";
    }

    /**
     * The roles whose screens an earlier start cached; empty on a first start
     */
    public static List<UserRole> loadCachedData(Context context) {
        return CampusAffairs.getInstance().getPopupPreferences().getRoles();
    }

    public static boolean hasKey(JSONObject json, String key) {
        return json != null && json.has(key);
    }

    /**
     * Same as hasKey: true for a key holding JSON null, unlike hasValue.
     */
    public static boolean has(JSONObject json, String key) {
        return hasKey(json, key);
    }

    public static boolean hasValue(JSONObject json, String key) {
        return hasKey(json, key) && !json.isNull(key);
    }

    public static String getString(JSONObject json, String key) {
        // Missing or null gives ""; optString also returns numbers and booleans as their text.
        return hasValue(json, key) ? json.optString(key, "") : "";
    }

    public static long getLong(JSONObject json, String key) {
        // -1 stands for missing or null, and also for a value optLong cannot read as a number.
        return hasValue(json, key) ? json.optLong(key, -1) : -1;
    }

    public static Integer getInteger(JSONObject json, String key) {
        // Returns null, not 0, when the key is missing or null, so callers can tell absence from
        // zero.
        return hasValue(json, key) ? Integer.valueOf(json.optInt(key)) : null;
    }

    public static Boolean getBoolean(JSONObject json, String key) {
        // Missing, null or unreadable values all give false.
        return hasValue(json, key) && json.optBoolean(key, false);
    }

    public static <T extends AppCompatActivity & AlertDialogFragment.AlertDialogListener> void showMessageBox(
            String title, String message, int mode, T activity) {
        // The activity serves as both the dialog's host and its click listener.
        showMessageBox(activity, title, message, mode, activity);
    }

    public static void showMessageBox(AppCompatActivity activity, String title, String message, int mode,
                                      AlertDialogFragment.AlertDialogListener listener) {
        // No dialog is shown for a null or finishing activity, so a late call after the screen
        // closes does nothing.
        if (activity != null && !activity.isFinishing()) {
            AlertDialogFragment.newInstance(title, message, mode, false, listener)
                    .show(activity.getSupportFragmentManager(), "AlertDialogFragment");
        }
    }

    public static void showMessageDialog(AppCompatActivity activity, String title, String message, int code,
                                         MessageDialogFragment.FragmentCallbacks callbacks) {
        showMessageDialog(activity, title, message, code, false, callbacks);
    }

    /**
     * The fragment's callbacks get the code of the dialog back
     */
    public static void showMessageDialog(AppCompatActivity activity, String title, String message, int code,
                                         boolean showCancel, final MessageDialogFragment.FragmentCallbacks callbacks) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The adapter turns the dialog's clicks into the fragment callbacks and passes the dialog
        // id through; null callbacks make the clicks no-ops.
        AlertDialogFragment.newInstance(title, message, code, showCancel, new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onPositiveClick(int dialogid) {
                if (callbacks != null) callbacks.onPositiveButtonClick(dialogid);
            }

            @Override
            public void onNegativeClick(int dialogid) {
                if (callbacks != null) callbacks.onNegativeButtonClick(dialogid);
            }
        }).show(activity.getSupportFragmentManager(), "MessageDialogFragment");
    }

    /**
     * Epoch seconds as the device's date, and time unless withTime is false
     */
    public static String formatTimestamp(Context context, long timestamp, boolean withTime) {
        // Seconds are multiplied by 1000 because Date counts milliseconds; passing milliseconds
        // here would land far in the future.
        Date date = new Date(timestamp * 1000);
        String text = android.text.format.DateFormat.getMediumDateFormat(context).format(date);
        return withTime ? text + " " + android.text.format.DateFormat.getTimeFormat(context).format(date) : text;
    }

    public static String formatTimestamp(Context context, long timestamp) {
        return formatTimestamp(context, timestamp, true);
    }

    public static String formatTimestamp(long timestamp) {
        return formatDate(timestamp, "MMMM d, yyyy h:mm a");
    }

    public static String formatDate(long timestamp, String pattern) {
        // A new SimpleDateFormat on each call, since instances are not thread safe and the pattern
        // varies.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timestamp * 1000));
    }

    public static String getLocalizedString(Context context, int resId, Locale locale) {
        // A copy of the configuration is changed, so the context's own locale stays as it is.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration).getString(resId);
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
