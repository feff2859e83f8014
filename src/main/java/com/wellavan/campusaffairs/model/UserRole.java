/*
 * Models one user role: its numeric id, a display name looked up from string resources, the cached
 * screen settings array and an active flag. The name is resolved once, in the constructors that
 * take a Context; it is not reloaded when setId is called later. Turning a role active with a
 * listener attached stores its id as the current role through the app's popup preferences and then
 * tells the listener.
 */
package com.wellavan.campusaffairs.model;

import android.content.Context;
import android.util.Log;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.CampusAffairs;

/**
 * Model for User Role type
 */
public class UserRole {

    private int id;
    private String name;
    private Integer[] settings;
    private RoleListener listener = null;
    private boolean active = false;

    // Constructor
    public UserRole() {
    }

    public UserRole(Context context, int id) {
        setId(id);
        loadName(context);
    }

    /**
     * setId must run before loadName, because the name is chosen from the id.
     */
    public UserRole(Context context, int id, Integer[] setting) {
        setId(id);
        setSettings(setting);
        loadName(context);
    }

    /**
     * Extracts the user role name from the resource string integer values
     */
    private void loadName(Context context) {
        // Id 1 gives the future student name and 2 the alumni name; any other id, such as 0 or -1,
        // falls back to the current student name.
        switch (id) {
            case 1:
                name = context.getResources().getString(R.string.user_role_future_student);
                break;
            case 2:
                name = context.getResources().getString(R.string.user_role_alumni);
                break;
            default:
                name = context.getResources().getString(R.string.user_role_current_student);
                break;
        }

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setListener(RoleListener listener) {
        this.listener = listener;
    }

    public void setActive(boolean active) {
        this.active = active;
        // Only a switch to active with a listener set has side effects: the id is saved as the
        // current role before onRoleChanged runs, so the listener can already read it. Setting
        // false just clears the flag.
        if (active && this.listener != null) {
            Log.e("CA-APPS", "setCurrentRole Role ID #13: " + id);
            CampusAffairs.getInstance().getPopupPreferences().setCurrentRoleId(id);
            this.listener.onRoleChanged(id);

        }
    }

    public void setSettings(Integer[] settings) {
        this.settings = settings;
    }

    public Integer[] getSettings() {
        return settings;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Listener notified when this role becomes the active one
     */
    public interface RoleListener {
        void onRoleChanged(int roleId);
    }

}
