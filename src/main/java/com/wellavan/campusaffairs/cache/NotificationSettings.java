package com.wellavan.campusaffairs.cache;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Wraps the "_notification_settings" preference file. The boolean getters default to true, which
 * matches what initDefaults writes.
 */
public class NotificationSettings {

    private Context context;

    /**
     * Constructor
     *
     * @param context The context
     */
    public NotificationSettings(Context context) {
        this.context = context;
    }

    /**
     * Get Alert tone preference.
     *
     * @return alert_tone.
     */
    public String getAlertTone(String defaultValue) {
        return PreferenceUtil.getString(context, "_notification_settings", "alert_tone",
                defaultValue);
    }

    /**
     * Get whether to play sound.
     *
     * @return true for play sound.
     */
    public boolean isPlaySound() {
        return PreferenceUtil.getBoolean(context, "_notification_settings", "play_sound",
                true);
    }

    /**
     * Get display popup.
     *
     * @return true for display pop up.
     */
    public boolean isDisplayPopup() {
        return PreferenceUtil.getBoolean(context, "_notification_settings",
                "display_popup", true);
    }

    /**
     * Get show alert.
     *
     * @return true for show alert.
     */
    public boolean isShowAlert() {
        return PreferenceUtil.getBoolean(context, "_notification_settings", "show_alert",
                true);
    }

    /**
     * Get vibrate.
     *
     * @return true for vibrate.
     */
    public boolean isVibrate() {
        return PreferenceUtil.getBoolean(context, "_notification_settings", "vibrate",
                true);
    }

    private void putSetting(String key, Object value) {
        PreferenceUtil.putValue(context, "_notification_settings", key, value);
    }

    /**
     * Init the settings to the defaults.
     */
    public void initDefaults() {
        // The body runs only while "first_time" is not yet stored as true. It writes the alert
        // defaults and seeds roles 0, 1 and 2 with now in epoch seconds.
        if (!PreferenceUtil.getBoolean(context, "_notification_settings", "first_time",
                false)) {
            // This can be null when the device has no default notification tone. alert_tone is
            // then left unset, and getAlertTone returns the caller's default.
            Uri defaultUri = RingtoneManager.getActualDefaultRingtoneUri(context,
                    RingtoneManager.TYPE_NOTIFICATION);
            setShowAlert(true);
            setDisplayPopup(true);
            setPlaySound(true);
            setVibrate(true);
            if (defaultUri != null)
                setAlertTone(defaultUri.toString());
            // Init popup Prefs
            CampusAffairs.getInstance().getPopupPreferences().setLastNotifUpdateTime(0,
                    System.currentTimeMillis() / 1000);
            CampusAffairs.getInstance().getPopupPreferences().setLastNotifUpdateTime(1,
                    System.currentTimeMillis() / 1000);
            CampusAffairs.getInstance().getPopupPreferences().setLastNotifUpdateTime(2,
                    System.currentTimeMillis() / 1000);

            // Written last, so if any step above throws, the whole setup runs again on the next
            // call.
            putSetting("first_time", true);
        }
    }

    /**
     * Get the previously stored notification messages.
     *
     * @return notification messages
     */
    public ArrayList<String> getPreviousNotifMsgs() {
        return PreferenceUtil.getStringList(context,
                "_notification_settings", "previous_notif_msgs");
    }

    /**
     * Get the navigation icon resource name stored for a role.
     *
     * @param roleId role id.
     * @return icon resource name.
     */
    public String getNavResId(int roleId) {
        // Locale.US keeps the key digits ASCII on any device locale. Example: roleId 3 gives
        // "nav_res_id_3", with "ic_menu_24dp" as the fallback.
        return PreferenceUtil.getString(
                context,
                "_notification_settings",
                String.format(Locale.US, "nav_res_id_%d", roleId),
                "ic_menu_24dp");
    }

    /**
     * Get whether the notification has arrived.
     *
     * @return true if arrived.
     */
    public boolean isNotifArrived(int roleId) {
        return PreferenceUtil.getBoolean(
                context,
                "_notification_settings",
                String.format(Locale.US, "notif_arrived_%d", roleId),
                false);
    }

    public void setAlertTone(String value) {
        putSetting("alert_tone", value);
    }

    public void setDisplayPopup(boolean value) {
        putSetting("display_popup", value);
    }

    /**
     * Store a previous notification msg.
     *
     * @param previousNotifMsgs notification msg
     */
    public void setPreviousNotifMsgs(String previousNotifMsgs) {
        // Goes through addToStringList under "previous_notif_msgs" rather than putValue.
        // clearPreviousNotifMsgs removes the whole entry.
        PreferenceUtil.addToStringList(context,
                "_notification_settings", "previous_notif_msgs",
                previousNotifMsgs);
    }

    public void setPlaySound(boolean value) {
        putSetting("play_sound", value);
    }

    public void setNotifArrived(int roleId, boolean value) {
        putSetting(String.format(Locale.US, "notif_arrived_%d", roleId), value);
    }

    public void setNavResId(int roleId, String iconName) {
        putSetting(String.format(Locale.US, "nav_res_id_%d", roleId), iconName);
    }

    public void setVibrate(boolean value) {
        putSetting("vibrate", value);
    }

    public void setShowAlert(boolean value) {
        putSetting("show_alert", value);
    }

    public void clearPreviousNotifMsgs() {
        PreferenceUtil.remove(context, "_notification_settings",
                "previous_notif_msgs");
    }

}
