package com.wellavan.campusaffairs;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.cache.CacheController;
import com.wellavan.campusaffairs.cache.DisplaySettings;
import com.wellavan.campusaffairs.cache.NotificationSettings;
import com.wellavan.campusaffairs.fragments.AlertDialogFragment;
import com.wellavan.campusaffairs.response.ApiResult;
import com.wellavan.campusaffairs.util.AppConfig;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * First screen. It starts action 0 after a short delay, then moves on to RoleSelectionActivity
 * once a navigation change is reported.
 */
public class SplashScreen extends AppCompatActivity implements CacheController.NotificationListener, DisplaySettings.NavigationListener, AlertDialogFragment.AlertDialogListener {
    /**
     * Time in milliseconds the splash stays up before action 0 starts.
     */
    private static int splashDelayMs = 1000;
    private Handler handler;
    private boolean resumed = false;
    /**
     * Set when role selection is requested while paused, so that onResume can start it later.
     */
    private boolean pendingStart = false;

    private void scheduleLaunch() {
        handler.postDelayed(new Runnable(){
            public void run(){
                MainService.startActionNoRole(getApplicationContext(), 0);
            }
        }, splashDelayMs);
    }

    private void startBackgroundService() {
        if (checkPlayServices()) {
            try {
                // A failure to start the service is ignored here.
                MainService.startActionNoRole(getApplicationContext(), 2);
            } catch (Exception e) {}
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Any nonzero result counts as unavailable. False is returned after either showing the
        // resolution dialog or finishing the activity.
        if (resultCode != 0) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();
            } else {
                Log.i("SplashScreen", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    private void openRoleSelection() {
        // Activities are only started while resumed. Otherwise pendingStart is left set and
        // onResume calls this again.
        pendingStart = true;
        if (resumed) {
            pendingStart = false;

            // Start the role selection screen
            startActivity(new Intent(this, RoleSelectionActivity.class));

            finish();
        }
    }

    @Override
    public void onNavigationItemChanged(int status, String message) {
        // With status 65287, or when a current role is already stored, no message is shown and
        // startup moves on to role selection.
        if (status == 65287 || CampusAffairs.getInstance().getPopupPreferences().getCurrentRoleId() != -1) {
            openRoleSelection();
        } else {
            AppConfig.showMessageBox(getString(R.string.title_msgbox_error), message, 1, this);
        }
    }

    @Override
    public void onChanged(int status, String message, ApiResult.Announcement requestType) {
        // For statuses 65281 to 65285 the error stops startup only when there is no cached data
        // to fall back on. Dialog tag 1 makes the positive button finish the app.
        if (status >= 65281 && status <= 65285) {
            if (AppConfig.loadCachedData(getApplicationContext()).isEmpty()) {
                AppConfig.showMessageBox(getString(R.string.title_msgbox_error), message, 1, this);
                return;
            }
        }

        startBackgroundService();
    }

    @Override
    public void onItemChanged(ApiResult.Announcement requestType) {
        startBackgroundService();
    }

    @Override
    public void onPositiveClick(int tag) {
        if (tag == 2) {
            // Retry
            CampusAffairs.getInstance().getDatabaseHelper().setNotificationListener(this);
            MainService.startActionNoRole(getApplicationContext(), 0);
        } else if (tag == 1) {
            // Finish overall app
            finish();
        }
    }

    @Override
    public void onNegativeClick(int tag) {
        // Finish overall app
        finish();
    }

    @Override
    public void onNavigationChanged() {
        openRoleSelection();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the Activity is not the task's root activity and is being
        // launched due to a user action, finish the Activity immediately
        // because the task's root already exists.
        if (!isTaskRoot() &&
                getIntent() != null &&
                getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) &&
                getIntent().getAction() != null &&
                getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_splash);

        // Cool and shiny status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.status_bar_bg));
        }

        CampusAffairs.getInstance().getDatabaseHelper().refreshDatabase();

        // Initialize system notification settings
        new NotificationSettings(getApplicationContext()).initDefaults();

        // Created on the main thread, so the delayed launch runs there. Both listeners are
        // registered before scheduleLaunch so no reply from the service is missed.
        handler = new Handler();

        // Register this as user notifications listener
        CampusAffairs.getInstance().getDatabaseHelper().setNotificationListener(this);

        // Register this as navigation listener
        CampusAffairs.getInstance().getPopupPreferences().setNavigationListener(this);

        // Start the background service
        scheduleLaunch();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if(pendingStart){
            openRoleSelection();
        }

        // Register this as user notifications listener
        CampusAffairs.getInstance().getDatabaseHelper().setNotificationListener(this);

        // Register this as navigation listener
        CampusAffairs.getInstance().getPopupPreferences().setNavigationListener(this);
    }

    @Override
    protected void onStop() {
        // Listeners are dropped on stop, not on pause. A reply that arrives while paused still
        // sets pendingStart.
        super.onStop();

        // Unregister this as user notifications listener
        CampusAffairs.getInstance().getDatabaseHelper().setNotificationListener(null);

        // Unregister this as navigation listener
        CampusAffairs.getInstance().getPopupPreferences().setNavigationListener(null);
    }
}
