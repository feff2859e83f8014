/*
 * Shows one course's name and description inside CourseDetailsActivity and lets the user share
 * them as plain text. On first creation the course id comes from the activity intent, the cached
 * course is bound and fresh details are requested through service action 7 after 300 ms. On
 * recreation the id is restored from saved state. Between onResume and onPause the fragment is the
 * staff listener: onRefreshed rebinds the course, and onChanged hides progress and sets the
 * activity result. The share menu item builds its text from the header and description currently
 * shown.
 */
package com.wellavan.campusaffairs.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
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
import com.wellavan.campusaffairs.CourseDetailsActivity;
import com.wellavan.campusaffairs.MainService;
import com.wellavan.campusaffairs.cache.CacheController;
import com.wellavan.campusaffairs.model.Course;
import com.wellavan.campusaffairs.model.ShareContent;
import com.wellavan.campusaffairs.util.AppConfig;

public class CourseDetailsFragment extends Fragment implements ShareActionProvider.OnShareTargetSelectedListener,
        CacheController.StaffListener, MessageDialogFragment.FragmentCallbacks {
    /**
     * The same key is used for the intent extra and the saved instance state.
     */
    private static String courseIdKey = "CourseId";
    TextView headerText;
    TextView descriptionText;
    long courseId;
    /**
     * The role is sent with the data request; -1 means no course has been bound yet.
     */
    int roleId = -1;

    /**
     * If the course is missing, the activity is closed. roleId takes the course's role id and
     * stays -1 until a course loads.
     */
    private void bindCourse() {
        CacheController helper = CampusAffairs.getInstance().getDatabaseHelper();
        Course course = helper.getCourse(courseId);
        if (course != null) {
            headerText.setText(course.getName());
            String description = course.getDescription();
            roleId = course.getType();
            ((CourseDetailsActivity) getActivity())
                    .showProgress(TextUtils.isEmpty(description));
            descriptionText.setText(description);
            // The options menu is rebuilt once a course is bound, so the share item refers to the
            // loaded course.
            getActivity().supportInvalidateOptionsMenu();
        } else {
            getActivity().finish();
        }
    }

    private void requestCourseData() {
        // send the request after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // roleId is read when the runnable runs, after the bindCourse call made just
                // before the request, so a loaded course's role is sent.
                MainService.startAction(getActivity(),
                        7, String.valueOf(courseId), roleId);
            }
        }, 300);
    }

    private ShareContent buildShareContent() {
        // compose share content
        String subject = getString(R.string.share_subject_course,
                new Object[]{getString(R.string.school_name_small_caps),
                        headerText.getText()});
        // Example: "Biology" and "Cells and tissues" give "Biology", a blank line, then "Cells and
        // tissues".
        String text = String.format("%s\n\n%s", headerText.getText(),
                descriptionText.getText());
        String signatureUrl = CampusAffairs.getInstance().getPopupPreferences()
                .getSignatureUrl();
        return new ShareContent(
                getActivity().getApplicationContext(), subject, text, "", signatureUrl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_details,
                container, false);
        headerText = (TextView) view.findViewById(R.id.tvHeader);
        descriptionText = (TextView) view.findViewById(R.id.tvDescription);
        // Binding and requesting happen only on first creation; after recreation this method
        // restores the id alone.
        if (savedInstanceState == null) {
            Bundle extras = getActivity().getIntent().getExtras();
            if (extras != null) {
                // Without extras the id keeps its default of 0.
                courseId = extras.getLong(courseIdKey);
            }
            // The result stays RESULT_CANCELED unless onChanged later sets another code.
            getActivity().setResult(Activity.RESULT_CANCELED);
            bindCourse();
            requestCourseData();
        } else {
            courseId = savedInstanceState.getLong(courseIdKey);
        }

        return view;
    }

    @Override
    public void onChanged(int code, String error) {
        ((CourseDetailsActivity) getActivity()).showProgress(false);
        // Codes 108 and 110 pass through as the result with no dialog. Any other code shows the
        // error, and the result becomes RESULT_CANCELED.
        switch (code) {
            case 108:
            case 110:
                break;
            default:
                AppConfig.showMessageDialog((AppCompatActivity) getActivity(),
                        getString(R.string.title_msgbox_error), error, 0, this);
                code = Activity.RESULT_CANCELED;
                break;
        }
        getActivity().setResult(code);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public void onPositiveButtonClick(int code) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (inflater == null || menu == null) {
            return;
        }
        // Items already in the menu are dropped, so only the custom share menu remains.
        menu.clear();
        inflater.inflate(R.menu.menu_share_custom, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == R.id.menu_action_share_custom) {
            // Failures to build or start the share intent are swallowed, and the item still counts
            // as handled.
            try {
                ShareContent content = buildShareContent();
                Intent intent = content.createShareIntent(Intent.ACTION_SEND, "text/plain",
                        getString(R.string.action_share));
                startActivity(intent);
            } catch (Exception ex) {

            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNegativeButtonClick(int code) {

    }

    @Override
    public boolean onShareTargetSelected(ShareActionProvider source,
                                         Intent intent) {
        return true;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreateView when the fragment is recreated.
        outState.putLong(courseIdKey, courseId);
    }

    @Override
    public void onRefreshed() {
        // Rebinding finishes the activity if the course is no longer cached.
        bindCourse();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The staff listener is set here and cleared in onPause(), so onRefreshed arrives only between
        // the two calls.
        CampusAffairs.getInstance().getDatabaseHelper().setStaffListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        CampusAffairs.getInstance().getDatabaseHelper().setStaffListener(null);
    }
}
