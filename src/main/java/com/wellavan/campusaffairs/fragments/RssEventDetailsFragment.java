/*
 * Fills a detail screen for one stored RSS event and lets the user add it to the device calendar
 * or share it. onCreateView wires the views and the calendar button and takes eventId from saved
 * state or the activity extras. On a first creation it then hides the date, time and button, sets
 * the title, registers the receiver, shows the stored event through loadEvent and starts the .ics
 * download. loadEvent writes allDay, beginTime and endTime, which the calendar button reads at
 * click time, and the share item builds its text from whatever the views show.
 */
package com.wellavan.campusaffairs.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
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
import com.wellavan.campusaffairs.RSSEventDetailsActivity;
import com.wellavan.campusaffairs.model.Event;
import com.wellavan.campusaffairs.model.ShareContent;
import com.wellavan.campusaffairs.util.EventsDownloaderService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows one RSS event from the local database and starts a download of its .ics file. The event
 * reloads when the download broadcast reports a result other than 0.
 */
public class RssEventDetailsFragment extends Fragment implements ShareActionProvider.OnShareTargetSelectedListener {
    /**
     * Key for the event id in both the activity extras and saved state; its value is set in the
     * static block.
     */
    private static String EVENT_ID_KEY;
    /**
     * The share and calendar code read the text of these views, not the Event itself.
     */
    TextView titleView;
    TextView contentView;
    TextView dateView;
    TextView timeView;
    Button saveToCalendarButton;

    /**
     * Read from the activity extras or from saved state under EVENT_ID_KEY.
     */
    long eventId ;
    /**
     * Set by loadEvent from isFeatured and read when the calendar button is clicked.
     */
    boolean allDay = false;
    /**
     * Epoch milliseconds parsed from the start and end text in the device's default time zone;
     * they stay 0 until a parse succeeds.
     */
    long beginTime;
    long endTime;

    /**
     * Registered in onCreateView for "events.downloaded" through LocalBroadcastManager, so
     * onReceive runs on the main thread and may touch the views.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without an action is ignored entirely.
            if (intent != null && intent.getAction() != null)
            {
                // The result defaults to -1, so a missing extra also triggers a reload. Only an
                // explicit 0 reaches the else branch, which shows an error only when offline.
                if (context!=null && intent.getAction().equalsIgnoreCase("events.downloaded")
                        && intent.getIntExtra("result", -1) != 0)
                {
                    // Rereads the event by eventId and redraws the screen.
                    loadEvent();
                }
                else if (getActivity() != null) {
                    ((RSSEventDetailsActivity)getActivity()).showProgress(false);
                    // When the device is online, a 0 result only hides the progress indicator; no
                    // dialog is shown.
                    if (!isNetworkAvailable()) {
                        showErrorDialog();
                    }
                }
            }
        }
    };

    static {
        EVENT_ID_KEY = "EventId";
    }

    private void showErrorDialog() {
        // Needs an attached fragment, since getContext and getResources are used; the layout must
        // contain the two text views and the OK button looked up below.
        final Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.alert_dialog);
        TextView msgTextView = (TextView)dialog.findViewById(R.id.textview_dialog_text);
        TextView titleTextView = (TextView)dialog.findViewById(R.id.textview_dialog_title);
        msgTextView.setText(getResources().getString(R.string.generic_error));
        titleTextView.setText(getResources().getString(R.string.title_msgbox_error));

        // OK only dismisses the dialog; the screen stays as it was.
        dialog.findViewById(R.id.button_dialog_ok).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Event fields are read as follows: isFeatured is all-day, description is the start and
     * summary the end, both "yyyy-MM-dd HH:mm:ss", and host is the body text. For example, a start
     * time of 14:30:00 is shown as "02:30 PM".
     */
    private void loadEvent() {
        // Both callers, onCreateView and the receiver, run this on the main thread.
        Event event = CampusAffairs.getInstance().getDatabaseHelper().getRssEvent(eventId);
        // The indicator is switched off only after the views are filled, so the early return below
        // leaves it showing.
        if (getActivity()!=null) {
            ((RSSEventDetailsActivity)getActivity()).showProgress(true);
        }
        if (event != null) {
            allDay = event.isFeatured();
            String dateString = event.getDescription();
            // Without a start value, the date, time and calendar button stay hidden.
            if (TextUtils.isEmpty(dateString)) {
                return;
            }
            String timeString = "";
            // Locale.US keeps parsing, month names and AM/PM in English whatever the device
            // language; the time zone is the device default.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date date = null;
            // If parsing fails, the date line shows the raw text, the time stays empty, and the
            // begin and end times keep their earlier values.
            try {
                date = fmt.parse(dateString);
                beginTime = date.getTime();
                // beginTime is already set when the end is parsed, so a bad end text leaves a new
                // begin paired with the old end.
                endTime  = fmt.parse(event.getSummary()).getTime();
                // The formatter is reused. Display patterns are applied only after both timestamps
                // have been parsed with the full pattern.
                fmt.applyPattern("MMMM d, y");
                // "MMMM d, y" gives the full month name, the day without a leading zero and the
                // year, so day 9 shows as 9, not 09.
                dateString = fmt.format(date);
                if (event.isFeatured()) {
                    // All-day events put the events_allday text into the events_time string
                    // instead of a clock time.
                    timeString = getString(R.string.events_time, new Object[]{getString(R.string.events_allday)});
                } else {
                    // hh is the 12-hour clock with a leading zero, so 09:05:00 shows as "09:05
                    // AM".
                    fmt.applyPattern("hh:mm a");
                    timeString = getString(R.string.events_time, new Object[]{fmt.format(date)});
                }
            } catch (ParseException e) {
                // Do nothing
            }
            // After a failed parse, dateString still holds the raw start text, which is then
            // wrapped in the events_date string.
            dateView.setText(getString(R.string.events_date, new Object[]{dateString}));
            timeView.setText(timeString);
            dateView.setVisibility(View.VISIBLE);
            timeView.setVisibility(View.VISIBLE);
            if (getActivity()!=null) {
                ((RSSEventDetailsActivity)getActivity()).showProgress(false);
            }
            String content = event.getHost();
            // A null host leaves the previous body text in place.
            if (content != null) {
                contentView.setText(content);
            }
            // The button is shown even when parsing failed, and then it uses whatever begin and
            // end times were held before.
            saveToCalendarButton.setVisibility(View.VISIBLE);
        } else {
            // With no stored event the screen is closed.
            getActivity().finish();
        }
    }

    /**
     * The uid names the .ics file; the role id is always "0".
     */
    private void downloadCalendarFile(Bundle bundle) {
        // Keys "urlpath" and "Uid" come from the activity extras; by string concatenation, a
        // missing Uid gives the file name "null.ics".
        String path = bundle.getString("urlpath");
        String uid = bundle.getString("Uid");
        Intent downloadIntent = new Intent(getActivity(), EventsDownloaderService.class);
        downloadIntent.putExtra("filename", uid + ".ics");
        downloadIntent.putExtra("urlpath", path);
        downloadIntent.putExtra("roleid", "0");
        // This only starts the service; the reload depends on the "events.downloaded" broadcast
        // that downloadReceiver handles.
        this.getActivity().startService(downloadIntent);
    }

    private ShareContent buildShareContent() {
        // The subject string gets the school name and the shown title as its two format arguments.
        String shareSubject = this.getString(R.string.share_subject_event, new Object[]{this.getString(R.string.school_name_small_caps), titleView.getText()});
        // Title, date and time on separate lines, then a blank line and the content.
        String shareBody = String.format("%s\n%s\n%s\n\n%s", new Object[] {
                titleView.getText(), dateView.getText(), timeView.getText(), contentView.getText()
        });
        // The signature URL becomes the ShareContent footer, appended after a blank line; the
        // empty file URL means nothing is attached.
        String signatureUrl = CampusAffairs.getInstance().getPopupPreferences().getSignatureUrl();
        return new ShareContent(this.getActivity().getApplicationContext(), shareSubject, shareBody, "", signatureUrl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rssevent_details, container, false);
        titleView = (TextView)view.findViewById(R.id.tvEventDetailTitle);
        contentView = (TextView)view.findViewById(R.id.tvEventDetailContent);
        dateView = (TextView)view.findViewById(R.id.tvEventDetailDate);
        timeView = (TextView)view.findViewById(R.id.tvEventDetailTime);
        saveToCalendarButton = (Button)view.findViewById(R.id.btnSaveToCalendar);
        saveToCalendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are read at click time, so the calendar gets the latest loadEvent results
                // and the title and body as currently shown.
                Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
                        .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay)
                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime)
                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime)
                        .putExtra(CalendarContract.Events.TITLE, titleView.getText())
                        .putExtra(CalendarContract.Events.DESCRIPTION, contentView.getText())
                        .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
                startActivity(intent);
            }
        });
        // On recreation the id comes from saved state.
        if (savedInstanceState != null) {
            eventId = savedInstanceState.getLong(EVENT_ID_KEY);
            // Returning here skips hiding the views, setting the title, registering the receiver,
            // loading and downloading; only eventId is restored.
            return view;
        }
        // Without an EventId extra, eventId keeps its default of 0.
        Bundle extras = this.getActivity().getIntent().getExtras();
        if (extras != null) {
            eventId = extras.getLong(EVENT_ID_KEY);
        }
        dateView.setVisibility(View.GONE);
        timeView.setVisibility(View.GONE);
        saveToCalendarButton.setVisibility(View.GONE);
        // The progress indicator is shown only when no title arrived in the extras.
        if (getActivity()!=null) {
            ((RSSEventDetailsActivity)getActivity()).showProgress(TextUtils.isEmpty(extras.getString("EventTitle")));
        }
        titleView.setText(extras.getString("EventTitle"));
        // getColor with a theme exists from API 23; older versions use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            titleView.setTextColor(getResources().getColor(R.color.colorAccent, getActivity().getTheme()));
        } else {
            titleView.setTextColor(getResources().getColor(R.color.colorAccent));
        }
        IntentFilter intentFilter = new IntentFilter("events.downloaded");
        // Registered before the load and the download so that the download's broadcast is not
        // missed; it is unregistered in onStop.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(downloadReceiver, intentFilter);
        // The stored copy is shown before the download starts; if nothing is stored, loadEvent
        // finishes the activity.
        loadEvent();
        downloadCalendarFile(extras);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so that only the share item is shown.
        if (inflater != null && menu != null) {
            menu.clear();
            inflater.inflate(R.menu.menu_share_custom, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            if (item.getItemId() == R.id.menu_action_share_custom) {
                // Failures while building or starting the share are ignored, and the item still
                // counts as handled.
                try {
                    ShareContent content = buildShareContent();
                    // Wraps a plain-text ACTION_SEND intent in a chooser titled with action_share.
                    Intent intent = content.createShareIntent(
                            Intent.ACTION_SEND,
                            "text/plain",
                            getString(R.string.action_share));
                    startActivity(intent);
                } catch (Exception ex) {
                }
                return true;
            }
        }
        // Any other item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means no active network, which counts as offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A connection that is still being set up counts as available.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView whenever savedInstanceState is not null.
        outState.putLong(EVENT_ID_KEY, eventId);
    }

    @Override
    public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
        // Accepts every share target and takes no further action.
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onCreateView.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(downloadReceiver);
    }
}
