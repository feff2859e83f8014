package com.wellavan.campusaffairs.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.wellavan.campusaffairs.model.UserRole;
import com.wellavan.campusaffairs.util.PreferenceUtil;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Contains UI Application settings
 */
@SuppressLint("DefaultLocale")
public class DisplaySettings {

    /**
     * Only one listener of each kind is held. Registering another replaces it, and null
     * unregisters.
     */
    private NavigationListener navigationListener;
    private ReportListener reportListener;
    private ContactsListener contactsListener;
    /**
     * Every value below lives in the "_displaysettings" preference file. Per-role values have the
     * role id formatted into the key.
     */
    private Context context;

    /**
     * Constructor
     *
     * @param context The context
     */
    public DisplaySettings(Context context) {
        this.context = context;
    }

    /**
     * Returns the role with the given id, or null if no screens are cached for it
     *
     * @return The role
     */
    public UserRole getRole(int roleId) {
        // Example key: roleId 2 gives "screens_role_2". The %d is formatted with the default
        // locale, which is why the class suppresses the DefaultLocale lint check.
        String key = String.format("screens_role_%d", roleId);
        Integer[] screens = PreferenceUtil.getIntegerArray(context, "_displaysettings", key);
        // A missing array and an empty array both count as no role, so null is returned instead of
        // a role with no screens.
        if (screens != null && screens.length > 0) {
            return new UserRole(context, roleId, screens);
        } else {
            return null;
        }
    }

    /**
     * Returns the roles 0, 1 and 2 that have cached screens
     */
    public List<UserRole> getRoles() {
        // Only these three ids are probed, so a role saved under any other id is never listed. The
        // result keeps this array's order.
        int[] roleIds = new int[]{0, 1, 2};
        List<UserRole> result = new LinkedList<UserRole>();
        for (int roleId : roleIds) {
            String key = String.format("screens_role_%d", roleId);
            Integer[] screens = PreferenceUtil.getIntegerArray(context, "_displaysettings", key);
            if (screens != null && screens.length > 0) {
                result.add(new UserRole(context, roleId, screens));
            }
        }

        return result;
    }

    /**
     * Emits a notification event to listeners that the reports content has
     * changed
     */
    public void notifyReportChanged() {
        // Does nothing when no listener is registered. The event is not kept for a listener
        // registered later.
        if (reportListener != null) {
            reportListener.onReportChanged();
        }
    }

    /**
     * Emits a notification event to listeners that an item within the reports
     * has changed
     *
     * @param id     The id of the report item
     * @param status The status of the report item
     */
    public void notifyReportItem(int id, String status) {
        if (reportListener != null) {
            reportListener.onReportItemChanged(id, status);
        }
    }

    /**
     * Emits a notification event to listeners that the navigation has changed
     */
    public void notifyNavigationChanged() {
        if (navigationListener != null) {
            navigationListener.onNavigationChanged();
        }
    }

    /**
     * Emits a notification event to listeners that the contacts have changed
     */
    public void notifyContactsChanged() {
        if (contactsListener != null) {
            contactsListener.onContactsChanged();
        }
    }

    /**
     * Sets the max update time of the navigation items
     *
     * @param roleId The logged user role
     * @param time   The max update time in epoch time
     */
    public void setLastNbUpdateMaxTime(int roleId, long time) {
        String key = String.format("last_nb_update_max_time_%d", roleId);
        PreferenceUtil.putValue(context, "_displaysettings", key, time);
    }

    /**
     * Sets the min update time of the navigation items
     *
     * @param roleId The logged user role
     * @param time   The min update time in epoch time
     */
    public void setLastNbUpdateMinTime(int roleId, long time) {
        String key = String.format("last_nb_update_min_time_%d", roleId);
        PreferenceUtil.putValue(context, "_displaysettings", key, time);
    }

    /**
     * Returns the max update time of the navigation items
     *
     * @param roleId The logged user role
     * @return The max update time in epoch time
     */
    public long getLastNbUpdateMaxTime(int roleId) {
        String key = String.format("last_nb_update_max_time_%d", roleId);
        // 0 means no update time has been stored for the role.
        return PreferenceUtil.getLong(context, "_displaysettings", key, 0L);
    }

    /**
     * Returns the min update time of the navigation items
     *
     * @param roleId The logged user role
     * @return The min update time in epoch time
     */
    public long getLastNbUpdateMinTime(int roleId) {
        String key = String.format("last_nb_update_min_time_%d", roleId);
        return PreferenceUtil.getLong(context, "_displaysettings", key, 0L);
    }

    /**
     * Emits a notification event to listeners that a particular navigation item
     * has changed
     *
     * @param id     The id of the navigation item
     * @param status The status of the navigation item
     */
    public void notifyNavigationItem(int id, String status) {
        if (navigationListener != null) {
            navigationListener.onNavigationItemChanged(id, status);
        }
    }

    /**
     * Emits a notification event to listeners that a particular contact item
     * has changed
     *
     * @param id     The id of the contact item
     * @param status The status of the contact item
     */
    public void notifyContactsItem(int id, String status) {
        if (contactsListener != null) {
            contactsListener.onContactsItemChanged(id, status);
        }
    }

    /**
     * Returns the cached help text of a role
     *
     * @param roleId The logged user role
     * @return The cached help text
     */
    public String getHelpText(int roleId) {
        String key = String.format("HelpText_%d", roleId);
        // Returns "" when no help text is cached for the role.
        return PreferenceUtil.getString(context, "_displaysettings", key, "");
    }

    /**
     * Stores the help text of a role
     *
     * @param roleId The logged user role
     * @param text   The help text
     */
    public void setHelpText(int roleId, String text) {
        String key = String.format("HelpText_%d", roleId);
        PreferenceUtil.putValue(context, "_displaysettings", key, text);
    }

    /**
     * Returns the cached contents of a role
     *
     * @param roleId The logged user role
     * @return The cached contents
     */
    public String getContents(int roleId) {
        String key = String.format("Contents_%d", roleId);
        // Returns "" when no contents are cached for the role.
        return PreferenceUtil.getString(context, "_displaysettings", key, "");
    }

    /**
     * Stores the contents of a role
     *
     * @param roleId   The logged user role
     * @param contents The contents to cache
     */
    public void setContents(int roleId, String contents) {
        String key = String.format("Contents_%d", roleId);
        PreferenceUtil.putValue(context, "_displaysettings", key, contents);
    }

    /**
     * Returns the cached contacts of a role
     *
     * @param roleId The role id
     * @return The cached contacts
     */
    public String getContacts(int roleId) {
        String key = String.format("Contacts_%d", roleId);
        // Returns "" when no contacts are cached for the role.
        return PreferenceUtil.getString(context, "_displaysettings", key, "");
    }

    /**
     * Caches the contacts of a role
     *
     * @param roleId   The role for which the contacts are cached
     * @param contacts The contacts to cache and restore later
     */
    public void setContacts(int roleId, String contacts) {
        String key = String.format("Contacts_%d", roleId);
        PreferenceUtil.putValue(context, "_displaysettings", key, contacts);
    }

    /**
     * Returns the current role
     *
     * @return The current role
     */
    public UserRole getCurrentRole() {
        // -1 when no current role was ever stored. getRole then looks up "screens_role_-1".
        int roleId = PreferenceUtil.getInt(context, "_displaysettings",
                "curr_role_id", -1);
        return getRole(roleId);
    }

    /**
     * Returns the id of the current role
     */
    public int getCurrentRoleId() {
        UserRole role = getCurrentRole();
        // Also returns -1 when a role id is stored but that role has no cached screens, since
        // getRole yields null then.
        return role != null ? role.getId() : -1;
    }

    /**
     * Returns the selected role from role selection page
     */
    public int getSelectedRoleId() {
        // Kept apart from "curr_role_id". -1 means no role has been selected yet.
        return PreferenceUtil.getInt(context, "_displaysettings",
                "roleid_sel_from_rolesel_activity", -1);
    }

    /**
     * Stores the selected role from role selection page
     *
     * @param roleId The selected role id from role selection page
     */
    public void setSelectedRoleId(int roleId) {
        PreferenceUtil.putValue(context, "_displaysettings",
                "roleid_sel_from_rolesel_activity", roleId);
    }

    /**
     * Returns the last update time for notification items; defaults to the
     * current epoch time in seconds
     */
    public long getLastNotifUpdateTime(int roleId) {
        String key = String.format("last_notif_update_time_%d", roleId);
        // The default is now in epoch seconds, recomputed on every call. An unset key therefore
        // reads as the current time rather than 0.
        long defaultValue = System.currentTimeMillis() / 1000;
        // Logs the default under the key as tag, not the stored value.
        Log.i(key, "" + defaultValue);

        return PreferenceUtil.getLong(context, "_displaysettings", key, defaultValue);
    }

    /**
     * Stores the last update time for notification items
     *
     * @param roleId The logged user role
     * @param time   The last update time of the notifications in epoch time
     */
    public void setLastNotifUpdateTime(int roleId, long time) {
        String key = String.format("last_notif_update_time_%d", roleId);
        PreferenceUtil.putValue(context, "_displaysettings", key, time);
    }

    /**
     * Returns the uuid of the notification popup displayed last
     */
    public String getLastNotifPopupDisplayUuid() {
        return PreferenceUtil.getString(context, "_displaysettings",
                "last_notif_popup_display_uuid", "");
    }

    /**
     * Stores the uuid of the notification popup displayed last
     */
    public void setLastNotifPopupDisplayUuid(String uuid) {
        PreferenceUtil.putValue(context, "_displaysettings",
                "last_notif_popup_display_uuid", uuid);
    }

    /**
     * Returns the time the no internet message was last shown
     */
    public long getNoInternetMessageShownTime() {
        // -1 means the message has not been shown yet.
        return PreferenceUtil.getLong(context, "_displaysettings",
                "NoInternetMessageShownTime", -1L);
    }

    /**
     * Stores the time the no internet message was last shown
     */
    public void setNoInternetMessageShownTime(long time) {
        PreferenceUtil.putValue(context, "_displaysettings",
                "NoInternetMessageShownTime", time);
    }

    /**
     * Returns the saved network state
     */
    public int getNetworkState() {
        // -1 means no network state has been stored.
        return PreferenceUtil.getInt(context, "_displaysettings",
                "NetworkState", -1);
    }

    /**
     * Stores the network state
     */
    public void setNetworkState(int state) {
        PreferenceUtil.putValue(context, "_displaysettings",
                "NetworkState", state);
    }

    /**
     * Returns the state of the report it box of the particular role
     *
     * @param roleId The role id
     */
    public int getReportItBoxState(int roleId) {
        String key = String.format("ReportItBoxState_%d", roleId);
        // Defaults to 0 here but 1 in getAppliedReportItBoxState, so on a fresh install the two
        // read as different.
        return PreferenceUtil.getInt(context, "_displaysettings", key, 0);
    }

    /**
     * Sets the state of the report it box of the particular role
     *
     * @param roleId The role id
     * @param state  The state of the report it box
     */
    public void setReportItBoxState(int roleId, int state) {
        String key = String.format("ReportItBoxState_%d", roleId);
        PreferenceUtil.putValue(context, "_displaysettings", key, state);
    }

    /**
     * Returns the applied state of the report it box of the particular role
     *
     * @param roleId The role id
     */
    public int getAppliedReportItBoxState(int roleId) {
        String key = String.format("AppliedReportItBoxState_%d", roleId);
        return PreferenceUtil.getInt(context, "_displaysettings", key, 1);
    }

    /**
     * Sets the applied state of the report it box of the particular role
     *
     * @param roleId The role id
     * @param state  The applied state
     */
    public void setAppliedReportItBoxState(int roleId, int state) {
        String key = String.format("AppliedReportItBoxState_%d", roleId);
        PreferenceUtil.putValue(context, "_displaysettings", key, state);
    }

    /**
     * Returns the cached signature url
     */
    public String getSignatureUrl() {
        return PreferenceUtil.getString(context, "_displaysettings", "signature_url",
                "");
    }

    /**
     * Returns the name of the current school
     */
    public String getSchoolName() {
        return PreferenceUtil.getString(context, "_displaysettings", "school_name", "");
    }

    /**
     * Returns the description of the current school
     */
    public String getSchoolDesc() {
        return PreferenceUtil.getString(context, "_displaysettings", "school_desc", "");
    }

    /**
     * Returns whether the app is in the background
     */
    public boolean isAmInBackground() {
        // The key text must stay exactly as written. setAmInBackground writes under the same
        // spelling, and stored values are only found under it.
        return PreferenceUtil.getBoolean(context, "_displaysettings",
                "am_in_backgroung", false);
    }

    /**
     * Save whether the app is in the background
     */
    public void setAmInBackground(boolean inBackground) {
        PreferenceUtil.putValue(context, "_displaysettings", "am_in_backgroung",
                inBackground);
    }

    /**
     * Caches the signature url
     *
     * @param url The signature url
     */
    public void setSignatureUrl(String url) {
        PreferenceUtil.putValue(context, "_displaysettings", "signature_url", url);
    }

    /**
     * Caches the name of the current school
     *
     * @param name The school name as a String
     */
    public void setSchoolName(String name) {
        PreferenceUtil.putValue(context, "_displaysettings", "school_name", name);
    }

    /**
     * Caches the description of the current school
     *
     * @param desc The school description as a String
     */
    public void setSchoolDesc(String desc) {
        PreferenceUtil.putValue(context, "_displaysettings", "school_desc", desc);
    }

    /**
     * Caches whether to show the logo
     *
     * @param show Whether to show the logo or not
     */
    public void setShowFarLogo(boolean show) {
        PreferenceUtil.putValue(context, "_displaysettings", "show_far_logo", show);
    }

    /**
     * Caches the screen settings of the given roles
     *
     * @return Whether any role settings changed
     */
    public boolean saveRoles(List<UserRole> roles) {
        // A null list counts as no change, and so does an empty one.
        if (roles == null)
            return false;
        boolean needsEmit = false;
        for (UserRole role : roles) {
            String key = String.format("screens_role_%d", role.getId());
            Integer[] settings = PreferenceUtil.getIntegerArray(context, "_displaysettings", key);
            // Arrays.equals compares element by element, so a write happens only for a role never
            // stored or whose screens differ. Example: stored [1,2] with new [1,2] skips, while
            // new [2,1] writes.
            if (settings == null || !Arrays.equals(settings, role.getSettings())) {
                PreferenceUtil.putValue(context, "_displaysettings", key,
                        role.getSettings());
                // The loop continues so that every changed role is stored, not just the first.
                needsEmit = true;
            }
        }

        return needsEmit;
    }

    /**
     * Sets the current role id
     */
    public void setCurrentRoleId(int roleId) {
        PreferenceUtil.putValue(context, "_displaysettings", "curr_role_id", roleId);
    }

    /**
     * Register the listener for the report events
     *
     * @param listener The event callback for the activity interested in
     *                 receiving notifications
     */
    public void setReportListener(ReportListener listener) {
        // The previous listener is dropped without any callback.
        reportListener = listener;
    }

    /**
     * Register the listener for the navigation items
     *
     * @param listener The event callback for the activity interested in
     *                 receiving notifications
     */
    public void setNavigationListener(NavigationListener listener) {
        navigationListener = listener;
    }

    /**
     * Register the listener for the contacts events
     *
     * @param listener The event callback for the activity interested in
     *                 receiving notifications
     */
    public void setContactsListener(ContactsListener listener) {
        contactsListener = listener;
    }

    /**
     * Stores the last update time of the brochure items
     *
     * @param roleId The logged user role
     * @param time   The last update time in epoch format of the brochure page
     */
    public void setLastBrochureUpdateTime(int roleId, long time) {
        String key = String.format("last_brochure_update_time_%d", roleId);
        PreferenceUtil.putValue(context, "_displaysettings", key, time);
    }

    /**
     * Returns the last update time of the course items
     *
     * @param roleId The logged user role
     * @return Last update time since epoch
     */
    public long getLastCourseUpdateTime(int roleId) {
        String key = String.format("last_course_update_time_%d", roleId);
        // 0 means no update time has been stored for the role.
        return PreferenceUtil.getLong(context, "_displaysettings", key, 0L);
    }

    /**
     * Stores the last update time of the course items
     *
     * @param roleId The logged user role
     * @param time   The last update time in epoch format of the courses
     */
    public void setLastCourseUpdateTime(int roleId, long time) {
        String key = String.format("last_course_update_time_%d", roleId);
        PreferenceUtil.putValue(context, "_displaysettings", key, time);
    }

    /**
     * Returns the last update time of the staff items
     *
     * @param roleId The logged user role
     * @return Last update time since epoch
     */
    public long getLastStaffUpdateTime(int roleId) {
        String key = String.format("last_staff_update_time_%d", roleId);
        // 0 means no update time has been stored for the role.
        return PreferenceUtil.getLong(context, "_displaysettings", key, 0L);
    }

    /**
     * Stores the last update time of the staff items
     *
     * @param roleId The logged user role
     * @param time   The last update time in epoch format of the staff page
     */
    public void setLastStaffUpdateTime(int roleId, long time) {
        String key = String.format("last_staff_update_time_%d", roleId);
        PreferenceUtil.putValue(context, "_displaysettings", key, time);
    }

    /**
     * Listener for contacts events
     */
    public interface ContactsListener {
        void onContactsItemChanged(int status, String message);

        void onContactsChanged();
    }

    /**
     * Listener for report events
     */
    public interface ReportListener {
        void onReportItemChanged(int status, String message);

        void onReportChanged();
    }

    /**
     * Listener for navigation events
     */
    public interface NavigationListener {
        void onNavigationItemChanged(int status, String message);

        void onNavigationChanged();
    }
}
