/*
 * Shows a single notification in one of two modes. A positive id shows a stored notification
 * looked up for the current role. An id of -1 shows a message whose HTML text and time came in the
 * intent extras; that message is then matched to a stored notification and marked read. The id
 * comes from the saved state, from handleIntent when the intent's FragmentId extra is 2, or else
 * from the NotificationId extra. The share menu item sends the displayed description as plain
 * text.
 */
package com.wellavan.campusaffairs.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ShareActionProvider;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.cache.NotificationSettings;
import com.wellavan.campusaffairs.model.Notice;
import com.wellavan.campusaffairs.model.ShareContent;
import com.wellavan.campusaffairs.util.AppConfig;
import com.wellavan.campusaffairs.util.LinkPatterns;

// Notification Details page
public class NotificationDetailsFragment extends Fragment
        implements ShareActionProvider.OnShareTargetSelectedListener{
    /**
     * Key for both the launching intent's extras and the saved state, read in onCreateView.
     */
    public static String notificationIdKey = "NotificationId";

    private TextView timeView;
    private TextView descriptionView;

    /**
     * 0 means nothing to show, a positive value is a stored notification's id, and -1 means an
     * inline message held in message and time.
     */
    private long notificationId = 0;

    /**
     * message and time are filled only by handleIntent and are used only when the id is -1.
     */
    private String message = "";
    private long time = 0;

    private void updateViews() {
        if (notificationId > 0) {
            // The lookup uses the id and the current role. A null result leaves both views as
            // inflated, although Linkify below still runs.
            Notice notice = CampusAffairs.getInstance().getDatabaseHelper().getNotification(notificationId, CampusAffairs.getInstance().getPopupPreferences().getCurrentRoleId());
            if (notice != null) {
                timeView.setText(AppConfig.formatTimestamp(getContext(), notice.getTimestamp(), false));
                descriptionView.setText(notice.getTitle());
            }
        } else if (notificationId == -1) {
            timeView.setText(AppConfig.formatTimestamp(time));
            // The inline message is rendered as HTML, so markup in the extra is shown formatted.
            descriptionView.setText(Html.fromHtml(message));
            // Mark as read
            Notice notice = CampusAffairs.getInstance().getDatabaseHelper().findNewNotification(CampusAffairs.getInstance().getPopupPreferences().getCurrentRoleId(), message, time);
            if (notice != null) {
                notice.setReadAndNotify(true);
            }
        }

        // Automatically make matching strings in TextView clickable
        Linkify.addLinks(descriptionView, LinkPatterns.WEB_URLS, "http://");
        Linkify.addLinks(descriptionView, LinkPatterns.EMAIL_ADDRESSES, "mailto:");
        Linkify.addLinks(descriptionView, LinkPatterns.PHONE_NUMBERS, "tel:");
    }

    private ShareContent buildShareContent() {
        String subject = getString(R.string.share_subject_notif, getString(R.string.school_name_small_caps));
        // getString formats with String.format, so the description's spans and links become plain
        // text in the message.
        String msg = getString(R.string.share_notification_text_default, getString(R.string.school_name_small_caps), descriptionView.getText());
        String fileLocation = "";
        String signatureUrl = CampusAffairs.getInstance().getPopupPreferences().getSignatureUrl();
        return new ShareContent(getActivity().getApplicationContext(), subject, msg, fileLocation, signatureUrl);
    }

    private boolean handleIntent() {
        boolean intentHandled = false;

        // The activity may be launched from a notification carrying the message in its extras
        Intent intent = getActivity().getIntent();
        // Only FragmentId 2 is handled here. Any other value leaves the fields unchanged and
        // returns false, so onCreateView falls back to the NotificationId extra.
        if (intent != null && intent.hasExtra("FragmentId")) {
            int fragmentId = intent.getIntExtra("FragmentId", -1);
            if (fragmentId == 2) {
                // A missing NotifId extra defaults to -1, which selects the inline-message mode.
                notificationId = intent.getLongExtra("NotifId", -1);
                message = intent.getStringExtra("NotifMessage");
                time = intent.getLongExtra("NotifTime", 0);
                intentHandled = true;

                // Reset notifications
                NotificationManager notificationManager =
                        (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                // Removes the system notification posted with id 0 and no tag.
                notificationManager.cancel(0);
                NotificationSettings notificationSettings = new NotificationSettings(getActivity().getApplicationContext());
                notificationSettings.clearPreviousNotifMsgs();
            }
        }

        return intentHandled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notif_details, container, false);

        timeView = (TextView) view.findViewById(R.id.tvNotifTime);
        descriptionView = (TextView) view.findViewById(R.id.tvDescription);

        // Only the id is saved, so message and time are not restored. The method returns before
        // updateViews runs.
        if (savedInstanceState != null) {
            notificationId = savedInstanceState.getLong(notificationIdKey);
            return view;
        } else {
            if (!handleIntent()) {
                Bundle extras = getActivity().getIntent().getExtras();
                if (extras != null) {
                    notificationId = extras.getLong(notificationIdKey);
                }
            }
        }

        updateViews();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This fragment contributes items to the options menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (inflater != null && menu != null) {
            // Clearing first leaves only the share item from menu_share_custom in the menu.
            menu.clear();
            inflater.inflate(R.menu.menu_share_custom, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == R.id.menu_action_share_custom) {
            // A failure to build or start the share intent is caught, and the item still counts as
            // handled.
            try {
                Intent shareIntent = buildShareContent().createShareIntent(
                        Intent.ACTION_SEND, "text/plain", getString(R.string.action_share));
                startActivity(shareIntent);
            } catch (Exception e) {
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * handleIntent reads getActivity().getIntent(), so new extras are seen only once the
     * activity's intent holds them. The views update only when that intent carries FragmentId 2.
     */
    public void reloadFromIntent() {
        if (handleIntent()) {
            updateViews();
        }
    }

    public boolean isInlineMessage() {
        return notificationId == -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id is saved; an inline message's text and time are not part of the saved state.
        outState.putLong(notificationIdKey, notificationId);
    }

    @Override
    public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
        return true;
    }
}
