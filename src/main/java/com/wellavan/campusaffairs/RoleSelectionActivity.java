/*
 * Lets the user pick a role (ids 0, 1 or 2) on first start and then opens the main screen.
 * onCreate shows one row for each role that has non-empty settings. It skips the choice when
 * exactly one role is usable, when none is, or when the stored selected and current roles already
 * match. A tap stores the role, shows a blocking progress dialog and starts the service for it.
 * The service answers through onNavigationChanged, which either opens the main screen or starts a
 * second service action whose result arrives in onItemChanged or onChanged. Listeners are
 * registered in onResume and cleared in onPause, so callbacks reach this screen only while it is
 * in the foreground.
 */
package com.wellavan.campusaffairs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.cache.CacheController;
import com.wellavan.campusaffairs.cache.DisplaySettings;
import com.wellavan.campusaffairs.model.UserRole;
import com.wellavan.campusaffairs.fragments.AlertDialogFragment;
import com.wellavan.campusaffairs.response.ApiResult;
import com.wellavan.campusaffairs.util.AppConfig;
import com.wellavan.campusaffairs.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class RoleSelectionActivity extends AppCompatActivity implements CacheController.NotificationListener, DisplaySettings.NavigationListener, AlertDialogFragment.AlertDialogListener {
    /**
     * -1 means no role chosen yet; onNavigationChanged compares it with the stored current role.
     */
    private int selectedRoleId = -1;
    private Dialog progressDialog;

    /**
     * Shared by all three role rows; each row carries its role id as its view tag, set in
     * onCreate.
     */
    private View.OnClickListener roleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int roleId = (int) view.getTag();

            // Persist the selected role ID
            CampusAffairs.getInstance().getPopupPreferences().setSelectedRoleId(roleId);
            selectedRoleId = roleId;

            // The dialog cannot be cancelled, so it stays up until a callback below or onPause
            // dismisses it.
            progressDialog.show();
            // Register this as navigation listener
            CampusAffairs.getInstance().getPopupPreferences().setNavigationListener(RoleSelectionActivity.this);
            // Start role-selection
            MainService.startAction(getApplicationContext(), 1, roleId);
        }
    };

    private void openMainActivity() {
        // Start the MainActivity
        startActivity(new Intent(this, MainActivity.class));
        // Finishing keeps this screen out of the back stack, so Back from the main screen does not
        // return here.
        finish();
    }

    @Override
    public void onNavigationItemChanged(int status, String message) {
        progressDialog.dismiss();

        // Dialog tag 0 has no positive action in onPositiveClick, so the user stays here and can
        // pick again.
        AppConfig.showMessageBox(getString(R.string.title_msgbox_error), message, 0, this);
    }

    @Override
    public void onChanged(int status, String message, ApiResult.Announcement requestType) {
        progressDialog.dismiss();

        // Dialog tag 1 makes the positive button close this screen through onPositiveClick.
        AppConfig.showMessageBox(getString(R.string.title_msgbox_error), message, 1, this);
    }

    @Override
    public void onItemChanged(ApiResult.Announcement requestType) {
        // Success of the service action started in onNavigationChanged.
        openMainActivity();
    }

    @Override
    public void onPositiveClick(int tag) {
        if (tag == 1) {
            // Finish overall app
            finish();
        }
    }

    /**
     * No action for any tag.
     */
    @Override
    public void onNegativeClick(int tag) {

    }

    @Override
    public void onNavigationChanged() {
        // Example: selected role 2, stored current role 2 and token flag true opens the main
        // screen directly. If the current role is 1 instead, or the flag is false, the data load
        // runs for role 1.
        int currentRoleId = CampusAffairs.getInstance().getPopupPreferences().getCurrentRoleId();

        // Open the main screen only if the token was already sent for this role
        boolean tokenSentToServer = PreferenceUtil.getBoolean(getApplicationContext(), "", "sentTokenToServer", false);
        if ( tokenSentToServer == false || currentRoleId != selectedRoleId) {
            // Registered before the service starts so that its result callback reaches this
            // activity.
            CampusAffairs.getInstance().getDatabaseHelper().setNotificationListener(this);
            MainService.startAction(getApplicationContext(), currentRoleId);
        } else {
            openMainActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_role_selection);

        TextView currentStudentField = (TextView) findViewById(R.id.tvCurrentStudent);
        TextView futureStudentField = (TextView) findViewById(R.id.tvFutureStudent);
        TextView alumniField = (TextView) findViewById(R.id.tvAlumni);

        // A null list is handled like an empty one: no rows are shown, and the no-role branch
        // below runs.
        List<UserRole> roles = CampusAffairs.getInstance().getPopupPreferences().getRoles();

        List<Integer> usableRoleIds = new ArrayList<>();
        if (roles != null) {
            for (UserRole role : roles) {
                int roleId = role.getId();
                View separator;
                // Only ids 0, 1 and 2 have rows; any other id reaches default and is skipped.
                switch (roleId) {
                    case 0:
                        // A role with null or empty settings hits continue, so it is neither shown
                        // nor counted in usableRoleIds.
                        if (currentStudentField != null && role.getSettings() != null && role.getSettings().length > 0) {
                            currentStudentField.setVisibility(View.VISIBLE);
                            currentStudentField.setTag(roleId);
                            currentStudentField.setOnClickListener(roleClickListener);
                            separator = findViewById(R.id.ldCurrentStudentBottom);
                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }
                        } else {
                            continue;
                        }
                        break;

                    case 1:
                        if (futureStudentField != null && role.getSettings() != null && role.getSettings().length > 0) {
                            futureStudentField.setVisibility(View.VISIBLE);
                            futureStudentField.setTag(roleId);
                            futureStudentField.setOnClickListener(roleClickListener);
                            separator = findViewById(R.id.ldFutureStudentBottom);
                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }
                        } else {
                            continue;
                        }
                        break;

                    case 2:
                        if (alumniField != null && role.getSettings() != null && role.getSettings().length > 0) {
                            alumniField.setVisibility(View.VISIBLE);
                            alumniField.setTag(roleId);
                            alumniField.setOnClickListener(roleClickListener);
                            separator = findViewById(R.id.ldAlumniBottom);
                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }
                        } else {
                            continue;
                        }
                        break;
                    default:
                        continue;
                }
                // Reached only through a break, that is, for roles whose row was actually shown.
                usableRoleIds.add(roleId);
            }
        }

        // Built on every path, even those that finish at once, because onPause calls dismiss on it
        // without a null check.
        progressDialog = new Dialog(this);
        progressDialog.setCancelable(false);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.progressbar_dialog);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        int countRoles = usableRoleIds.size();
        if (countRoles > 0) {
            // One top separator above the rows, shown whenever at least one row is visible.
            View separator = findViewById(R.id.ldCurrentStudentTop);
            if (separator != null) {
                separator.setVisibility(View.VISIBLE);
            }

            // Example: roles 0 and 2 have settings and role 1 has none, so countRoles is 2 and the
            // user must choose.
            if (countRoles == 1) {
                // Only one role available
                // Auto-confirm role selection
                selectedRoleId = usableRoleIds.get(0);

                // Set this as selected role ID
                CampusAffairs.getInstance().getPopupPreferences().setSelectedRoleId(selectedRoleId);
                Log.e("CA-APPS", "setCurrentRole Role ID #14: " + selectedRoleId);
                CampusAffairs.getInstance().getPopupPreferences().setCurrentRoleId(selectedRoleId);
                openMainActivity();
            } else {
                // A returning user whose stored selection equals the stored current role skips the
                // choice; -1 on both does not count.
                selectedRoleId = CampusAffairs.getInstance().getPopupPreferences().getSelectedRoleId();
                int currentRoleId = CampusAffairs.getInstance().getPopupPreferences().getCurrentRoleId();

                if ( currentRoleId != -1 && selectedRoleId == currentRoleId ) {
                    openMainActivity();
                }
            }
        } else {
            // Set this as selected role ID
            CampusAffairs.getInstance().getPopupPreferences().setSelectedRoleId(-1);
            Log.e("CA-APPS", "setCurrentRole Role ID #15: " + -1);

            CampusAffairs.getInstance().getPopupPreferences().setCurrentRoleId(-1);
            openMainActivity();
        }
    }

    @Override
    protected void onPause() {
        // Clearing both listeners stops service callbacks from reaching this screen while it is
        // paused.
        super.onPause();

        // Dismiss progress dialog
        progressDialog.dismiss();

        // Unregister this as navigation listener
        CampusAffairs.getInstance().getPopupPreferences().setNavigationListener(null);

        // Unregister this as user notifications listener
        CampusAffairs.getInstance().getDatabaseHelper().setNotificationListener(null);
    }

    @Override
    protected void onResume() {
        // Registers again the listeners that onPause cleared.
        super.onResume();

        // Register this as navigation listener
        CampusAffairs.getInstance().getPopupPreferences().setNavigationListener(this);

        // Register this as user notifications listener
        CampusAffairs.getInstance().getDatabaseHelper().setNotificationListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
