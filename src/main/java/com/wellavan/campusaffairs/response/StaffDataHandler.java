/*
 * Turns staff replies for one role into cache writes and course notifications. onResult parses
 * staff objects through parseStaff, saves them along with per-role settings, and calls
 * notifyCourseRefreshed once if any write changed something. The CSNewDataAvailable flag then
 * routes a status through onStatus, which either resets the per-role flag or forwards the status
 * to notifyCourse.
 */
package com.wellavan.campusaffairs.response;

import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.cache.CacheController;
import com.wellavan.campusaffairs.model.StaffMember;
import com.wellavan.campusaffairs.util.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles staff responses for the roleId given at construction: saves members to the cache and
 * notifies course listeners.
 */
public class StaffDataHandler extends ResultCallback {

    private int roleId;
    private StaffMember parseStaff(JSONObject staffItem) throws JSONException {
        // An ID of -1 from AppConfig.getLong yields null, and callers skip null members.
        long staffId = AppConfig.getLong(staffItem, "ID");

        if (staffId == -1)
            return null;

        // Each member is tagged with this handler's roleId, so one handler's writes stay with that
        // role.
        StaffMember staff = new StaffMember(staffId, roleId);

        staff.setName( AppConfig.getString ( staffItem, "Name" ) );
        staff.setHq( AppConfig.getString ( staffItem, "HighestQualification" ) );
        staff.setPictureUrl( AppConfig.getString ( staffItem, "ProfilePictureURL" ) );
        staff.setEmail( AppConfig.getString ( staffItem, "Email" ) );

        staff.setProfile( AppConfig.getString ( staffItem, "Profile" ) );

        return staff;
    }

    public StaffDataHandler( int roleId ) {
        this.roleId = roleId;
    }

    @Override
    public void onStatus( int statusCode, String message ) {
        CacheController cc = CampusAffairs.getInstance().getDatabaseHelper();

        // Status 110 also clears staff pictures for this roleId, passing an empty id list, before
        // the notification below.
        if (statusCode == 110) {
            cc.deleteStaffPictures("", roleId);
        }

        // Only a positive roleId with a non-empty message and status 110 or 108 resets the flag and
        // refreshes. Everything else goes to notifyCourse, including the empty-message call made
        // from onResult.
        if (roleId > 0 && !message.isEmpty() && 
                (statusCode == 110 || statusCode == 108) ) {

            // The key is per roleId; roleId 7 gives "AddCSStaff_7".
            cc.saveMiscVar(String.format("AddCSStaff_%d", roleId), "no");
            cc.notifyCourseRefreshed();
        }
        else {
            cc.notifyCourse(statusCode, message);
        }
    }

    @Override
    public void onResult(JSONObject result) throws JSONException {
        CacheController cc = CampusAffairs.getInstance().getDatabaseHelper();

        boolean hasChanges = false;

        if (AppConfig.hasValue( result, "Staffs"  )) {
            JSONArray staffArray = result.getJSONArray("Staffs");

            // A member counts as a change only when saveStaff returns true for it.
            for (int i = 0; i < staffArray.length(); i++) {
                StaffMember staff = parseStaff ( staffArray.getJSONObject(i) );
                if (staff != null && cc.saveStaff(staff)) {
                    hasChanges = true;
                }
            }

            if (AppConfig.hasValue( result, "DisplayCSData" )) {
                // DisplayCSData is stored as given under the role's key, and in this branch it
                // always counts as a change.
                cc.saveMiscVar(String.format("AddCSStaff_%d", roleId), result.getString("DisplayCSData") );

                hasChanges = true;
            }

            if (AppConfig.hasValue( result, "ModifiedTime" )) {
                // ModifiedTime is recorded as the role's last staff update time only in this
                // Staffs branch; the single Staff branch uses it as that member's timestamp
                // instead.
                CampusAffairs.getInstance().getPopupPreferences().setLastStaffUpdateTime(roleId, result.getLong("ModifiedTime"));
            }

            if (AppConfig.hasValue( result, "ExistingIds" )) {
                // ExistingIds is handed to deleteStaffPictures as a string, and a true return
                // counts as a change.
                if (cc.deleteStaffPictures(result.getString("ExistingIds"), roleId))
                    hasChanges = true;
            }
        }

        if (AppConfig.hasValue( result, "Staff" )) {
            StaffMember staff = parseStaff ( result.getJSONObject("Staff") );

            if(staff != null && AppConfig.hasValue(result, "ModifiedTime"))
                staff.setTimestamp(result.getLong("ModifiedTime"));

            if (staff != null && cc.saveStaff(staff)) {
                hasChanges = true;
            }
        }



        // The refresh notification fires once per reply, however many members changed.
        if (hasChanges)
            cc.notifyCourseRefreshed();

        // Example: "yes" sends status 65286; any other value returns when there were changes and
        // sends 108 when there were none; both calls reach notifyCourse because the message is
        // empty.
        if ( AppConfig.hasValue(result, "CSNewDataAvailable") ) {
            int statusCode = 108;

            if (result.getString("CSNewDataAvailable").equals("yes"))
                statusCode = 65286;
            else if (hasChanges)
                return;

            onStatus(statusCode, "");
        }
    }
}
