/*
 * Shows one event, or one occurrence of an event, read from the database helper by id, and lets
 * the user add it to the calendar or share it. The id and the occurrence flag come from saved
 * state when it exists, otherwise from the host activity's intent extras. On restore only these
 * two values are read, and populateViews is not called from onCreateView. populateViews fills the
 * views along with beginTime, endTime and allDay, which the calendar button and the share text
 * later read. While resumed, the fragment is the helper's brochure listener, and onRefreshed
 * re-runs populateViews.
 */
package com.wellavan.campusaffairs.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ShareActionProvider;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.cache.CacheController;
import com.wellavan.campusaffairs.model.Contact;
import com.wellavan.campusaffairs.model.ShareContent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventDetailsFragment extends Fragment
        implements ShareActionProvider.OnShareTargetSelectedListener, CacheController.BrochureListener {
    /**
     * Keys shared by the intent extras and the saved-state bundle, so both sources are read the
     * same way.
     */
    private static String EXTRA_EVENT_ID = "EventId";
    private static String EXTRA_FROM_OCCURRENCE = "FromOccurrence";
    TextView titleView;
    TextView contentView;
    TextView dateView;
    TextView timeView;
    Button saveButton;
    boolean allDay = false;
    boolean fromOccurrence = false;
    /**
     * beginTime and endTime stay 0 until their strings parse, and they keep their old values if a
     * later parse fails.
     */
    long beginTime;
    long endTime;
    long eventId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_event_details, container, false);
        titleView = (TextView) rootView.findViewById(R.id.tvEventDetailTitle);
        contentView = (TextView) rootView.findViewById(R.id.tvEventDetailContent);
        dateView = (TextView) rootView.findViewById(R.id.tvEventDetailDate);
        timeView = (TextView) rootView.findViewById(R.id.tvEventDetailTime);
        saveButton = (Button) rootView.findViewById(R.id.btnSaveToCalendar);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The insert intent prefills the calendar editor from the parsed times, the
                // all-day flag and the text currently shown in the title and content views.
                Intent intent = new Intent(Intent.ACTION_INSERT)
                        .setData(CalendarContract.Events.CONTENT_URI)
                        .putExtra(CalendarContract.Events.ALL_DAY, allDay)
                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime)
                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime)
                        .putExtra(CalendarContract.Events.TITLE, titleView.getText())
                        .putExtra(CalendarContract.Events.DESCRIPTION, contentView.getText())
                        .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
                startActivity(intent);

            }
        });

        // first try to restore fragment state
        if (savedInstanceState != null) {
            eventId = savedInstanceState.getLong(EXTRA_EVENT_ID);
            fromOccurrence = savedInstanceState.getBoolean(EXTRA_FROM_OCCURRENCE);
            return rootView;
        } else {
            // see if any extras were provided
            Bundle extras = getActivity().getIntent().getExtras();
            if (extras != null) {
                // extract the event id
                eventId = extras.getLong(EXTRA_EVENT_ID);
                fromOccurrence = extras.getBoolean(EXTRA_FROM_OCCURRENCE);
            }

        }
        populateViews();
        return rootView;
    }

    private void populateViews() {
        Contact eventData = null;
        // fromOccurrence picks which lookup receives the id.
        if (fromOccurrence)
            // get occurrence data
            eventData = CampusAffairs.getInstance().getDatabaseHelper().getOccurrence(eventId);
        else
            // get event data
            eventData = CampusAffairs.getInstance().getDatabaseHelper().getEventData(eventId);

        // When no record exists, finish() is called on getActivity() instead of showing empty fields.
        if (eventData != null) {
            // The raw begin string is the fallback date text if parsing fails.
            String date = eventData.getDepartment();
            String time = getString(R.string.events_allday);
            try {
                // marshall date/time data
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                Date beginDate = dateTimeFormat.parse(eventData.getDepartment());
                beginTime = beginDate.getTime();
                Date endDate = dateTimeFormat.parse(eventData.getOffice());
                endTime = endDate.getTime();
                date = DateFormat.format("MMMM d, yyyy", beginDate).toString();
                // Records that are not all-day show the begin time in 12-hour hh:mm a form;
                // all-day records keep the all-day label.
                if (!eventData.isActive())
                    time = DateFormat.format("hh:mm a", beginDate).toString();
            } catch (ParseException ex) {
                // date format error
            }
            // isActive() serves as the all-day flag for both the display and the calendar intent,
            // and it is set even when parsing failed.
            allDay = eventData.isActive();
            dateView.setText(getString(R.string.events_date, date));
            timeView.setText(getString(R.string.events_time, time));
            // A null getPhone() leaves the content view with its previous text.
            if (eventData.getPhone() != null)
                contentView.setText(eventData.getPhone());
            titleView.setText(eventData.getTitle());


        } else {
            getActivity().finish();
        }
    }

    private ShareContent createShareContent() {
        String shareSubject = getString(R.string.share_subject_event,
                getString(R.string.school_name_small_caps),
                titleView.getText());
        // The body is title, date and time on separate lines, then a blank line, then the content,
        // all taken from the views.
        String shareBody = String.format("%s\n%s\n%s\n\n%s", titleView.getText(), dateView.getText(),
                timeView.getText(), contentView.getText());
        String signatureUrl = CampusAffairs.getInstance().getPopupPreferences().getSignatureUrl();
        return new ShareContent(getActivity().getApplicationContext(), shareSubject, shareBody, "", signatureUrl);
    }


    @Override
    public void onChanged(int code, String errorMessage) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (inflater == null || menu == null)
            return;
        menu.clear();
        inflater.inflate(R.menu.menu_share_custom, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == R.id.menu_action_share_custom) {
            // Any failure while building or launching the share intent is swallowed, and the item
            // still counts as handled.
            try {
                Intent shareIntent = createShareContent().createShareIntent(Intent.ACTION_SEND,
                        "text/plain", getString(R.string.action_share));
                startActivity(shareIntent);
            } catch (Exception ex) {
                // do nothing
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id and the flag are saved, not the view text.
        outState.putLong(EXTRA_EVENT_ID, eventId);
        outState.putBoolean(EXTRA_FROM_OCCURRENCE, fromOccurrence);
    }

    @Override
    public void onRefreshed() {
        // A cache refresh re-reads the record, which may also call finish() on getActivity() if the record
        // is gone.
        populateViews();
    }

    @Override
    public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent targetIntent) {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set here and cleared in onPause, so this fragment receives brochure callbacks only while
        // resumed.
        CampusAffairs.getInstance().getDatabaseHelper().setBrochureListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        CampusAffairs.getInstance().getDatabaseHelper().setBrochureListener(null);
    }
}
