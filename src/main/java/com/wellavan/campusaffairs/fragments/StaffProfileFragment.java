package com.wellavan.campusaffairs.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.MainService;
import com.wellavan.campusaffairs.StaffProfileActivity;
import com.wellavan.campusaffairs.cache.CacheController;
import com.wellavan.campusaffairs.model.ShareContent;
import com.wellavan.campusaffairs.model.StaffMember;
import com.wellavan.campusaffairs.util.AppConfig;
import com.wellavan.campusaffairs.view.CircularImage;

/**
 * The staff profile fragment show the staff details to user.
 *
 */
public class StaffProfileFragment extends android.support.v4.app.Fragment implements ShareActionProvider.OnShareTargetSelectedListener, CacheController.CourseListener, AlertDialogFragment.AlertDialogListener {

    /**
     * The same key is used to read the Intent extra and to save the instance state.
     */
    private static String staffIdKey = "StaffId";

    TextView nameView;
    TextView hqView;
    TextView emailView;
    TextView profileView;
    CircularImage photoView;
    /**
     * Stays 0 when neither saved state nor extras provide an id.
     */
    long staffId;

    /**
     * Method called once the view for this fragment is created. A LayoutInflater object can be used
     * to inflate the UI of this fragment. The passed savedInstanceState provides access to state of
     * fragment from its last execution session
     *
     * @param inflater           The LayoutInflater object used to inflate views
     * @param container          The container to which views will be attached
     * @param savedInstanceState Saved state of fragment UI and data to restore a previous state
     * @return The created view object to be displayed
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_staff_profile, container, false);

        // Save critical UI views into local members variables
        nameView = (TextView) rootView.findViewById(R.id.tvStaffName);
        hqView = (TextView) rootView.findViewById(R.id.tvStaffHQ);
        emailView = (TextView) rootView.findViewById(R.id.tvStaffEmail);
        profileView = (TextView) rootView.findViewById(R.id.tvStaffProfile);
        photoView = (CircularImage) rootView.findViewById(R.id.ivStaffPic);
        photoView.setDefaultImageResId(R.drawable.ic_profile);
        photoView.setErrorImageResId(R.drawable.ic_profile);

        // A restore returns here, before the e-mail listener, populateViews and the delayed
        // service request are set up.
        if (savedInstanceState != null) {
            // Restore staff id from saved state
            staffId = savedInstanceState.getLong(staffIdKey);
            return rootView;

        } else {
            // Extract information passed from other activity via the Intent object
            Bundle extras = getActivity().getIntent().getExtras();
            if (null != extras) {
                staffId = extras.getLong(staffIdKey);
            }

            // Open a mail app when the e-mail address is tapped
            emailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Build e-mail intent
                    Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + emailView.getText()));
                    startActivity(emailIntent);

                }
            });
        }

        // Update the UI with data loaded from the database
        populateViews();

        // Ask the service to refresh this staff member after a short delay
        loadStaffDelayed();

        return rootView;
    }

    /**
     * Enables the options menu for this fragment
     *
     * @param savedInstanceState The saved UI state of this Fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Report that this fragment needs to create its options menu
        setHasOptionsMenu(true);
    }

    /**
     * Handle the creation of menu items
     *
     * @param menu     The menu to use.
     * @param inflater The inflater for resources
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        if (inflater == null || menu == null) {
            return;
        }

        menu.clear();

        // Add the share menu item
        inflater.inflate(R.menu.menu_share_custom, menu);
    }

    /**
     * Callback to save UI state if Activity execution is interrupted
     *
     * @param outState Bundle object in which to save the UI state and data
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong(staffIdKey, staffId);
    }

    /**
     * Update views after refresh completes
     */
    @Override
    public void onRefreshed() {
        populateViews();
    }

    /**
     * Report errors from the cache update and pass the result code back to the calling activity.
     * Result codes 108 and 110 are passed on without showing a message.
     */
    @Override
    public void onChanged(int resultCode, String errorMessage) {
        ((StaffProfileActivity) getActivity()).showProgress(false);

        // 108 and 110 go back to the caller unchanged and show no dialog; any other code shows the
        // error and returns RESULT_CANCELED, which StaffListFragment treats as no change.
        if ((108 != resultCode) && (110 != resultCode)) {
            AppConfig.showMessageBox((android.support.v7.app.AppCompatActivity) getActivity(), getString(R.string.title_msgbox_error), errorMessage, 0, this);
            resultCode = Activity.RESULT_CANCELED;
        }
        getActivity().setResult(resultCode);
    }

    /**
     * Ignore share events
     */
    @Override
    public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
        // true reports the share event as handled.
        return true;
    }

    /**
     * Ignore OK events
     *
     * @param dialogId Id of the dialog, ignored
     */
    @Override
    public void onPositiveClick(int dialogId) {
    }

    /**
     * Ignore Cancel events
     *
     * @param dialogId Id of the dialog, ignored
     */
    @Override
    public void onNegativeClick(int dialogId) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any exception while building or starting the share Intent is ignored, and the item still
        // reports as handled.
        if (item != null && item.getItemId() == R.id.menu_action_share_custom) {
            try {
                ShareContent shareMessage = buildShareMessage();
                Intent shareIntent = shareMessage.createShareIntent(Intent.ACTION_SEND, "text/plain", getString(R.string.action_share));
                startActivity(shareIntent);

            } catch (Exception e) {
                // Nothing to do, ignore event
            }
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribe self to changes caused by MainService update operations
        CampusAffairs.getInstance().getDatabaseHelper().setCourseListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remove self subscription to database updates
        CampusAffairs.getInstance().getDatabaseHelper().setCourseListener(null);
    }

    /**
     * Update the views content, if data is not available it will be missing
     */
    private void populateViews() {
        // Nothing changes when the cache has no row for staffId, for example before the first
        // download.
        StaffMember profile = CampusAffairs.getInstance().getDatabaseHelper().getStaff(staffId);
        if (profile != null) {
            nameView.setText(profile.getName());
            hqView.setText(profile.getHq());
            emailView.setText(profile.getEmail());

            // An empty profile text passes true to showProgress, a non-empty one passes false.
            String staffProfile = profile.getProfile();
            ((StaffProfileActivity) getActivity()).showProgress(TextUtils.isEmpty(staffProfile));
            profileView.setText(staffProfile);

            com.android.volley.toolbox.ImageLoader imageLoader = CampusAffairs.getInstance().getImageLoader();
            photoView.setImageUrl(profile.getPictureUrl(), imageLoader);

            getActivity().supportInvalidateOptionsMenu();
        }

    }

    /**
     * Schedule a service request to update the data of this staff member
     */
    private void loadStaffDelayed() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The service is asked only for a staff member already cached, because the request
                // needs its stored request key; this runs 700 ms after view setup.
                StaffMember staff = CampusAffairs.getInstance().getDatabaseHelper().getStaff(staffId);
                if (staff != null) {
                    MainService.startAction(getActivity(), 8, String.valueOf(staffId), staff.getRoleId());
                }
            }
        }, 700);
    }

    /**
     * Generates a message to send as Staff information share
     *
     * @return message to send if user decides to share staff
     */
    private ShareContent buildShareMessage() {
        String shareSubject = getString(R.string.share_subject_staff, new Object[]{getString(R.string.school_name_small_caps), nameView.getText()});
        // The body is read from the views: name, headquarters and e-mail on separate lines, a
        // blank line, then the profile text.
        String shareBody = String.format("%s\n%s\n%s\n\n%s", nameView.getText(), hqView.getText(), emailView.getText(), profileView.getText());
        String signatureUrl = CampusAffairs.getInstance().getPopupPreferences().getSignatureUrl();
        return new ShareContent(getActivity().getApplicationContext(), shareSubject, shareBody, "", signatureUrl);
    }

}
