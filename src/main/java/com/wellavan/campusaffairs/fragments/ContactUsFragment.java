/*
 * Shows the current role's contact text, stored in the popup preferences, with web, email and
 * phone links made clickable. Pull-to-refresh starts service action 11 after 300 ms when a role is
 * selected. Results come back through the report listener: onReportChanged redraws the text, and
 * onReportItemChanged reports errors under section 7. Unlike the brochure section, creating the
 * view only draws cached text; new data comes from a pull or from refreshContent.
 */
package com.wellavan.campusaffairs.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.MainService;
import com.wellavan.campusaffairs.cache.DisplaySettings;
import com.wellavan.campusaffairs.model.UserRole;
import com.wellavan.campusaffairs.util.LinkPatterns;
import com.wellavan.campusaffairs.view.CASwipeRefreshLayout;

public class ContactUsFragment extends BaseFragment implements DisplaySettings.ReportListener {

    private ScrollView scrollView;
    private TextView emptyView;
    private TextView contentText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_us, container,
                false);
        emptyView = (TextView) view.findViewById(R.id.tvEmptyViewText);
        // A generic loading text naming this section. updateContent replaces it only when the
        // fragment has arguments and no contacts are stored.
        emptyView.setText(getString(R.string.loading_message,
                new Object[]{getString(R.string.title_contact_us)}));
        scrollView = (ScrollView) view.findViewById(R.id.scrollView1);
        contentText = (TextView) view.findViewById(R.id.tvContactUs);
        contentText.setLinksClickable(true);
        int color = ContextCompat.getColor(
                getActivity().getApplicationContext(),
                R.color.linkText);
        contentText.setLinkTextColor(color);

        swipeRefreshLayout = view
                .findViewById(R.id.swipeRefreshLayout);
        if (swipeRefreshLayout instanceof CASwipeRefreshLayout) {
            ((CASwipeRefreshLayout) swipeRefreshLayout).setScrollView(scrollView);
        }
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                CampusAffairs app = CampusAffairs.getInstance();
                int roleId = app.getPopupPreferences().getCurrentRoleId();
                // With no role selected, a pull sends no request and the spinner is turned off
                // again.
                if (roleId != -1) {
                    setRefreshState(true, true);
                    requestData(roleId);
                } else {
                    setRefreshState(false, true);
                }
            }
        });
        // Only cached contacts are drawn here; no request is sent when the view is created.
        updateContent(false);

        return view;
    }

    @Override
    public void onReportItemChanged(int code, String error) {
        // Section 7 matches getSectionId, so the base class shows the dialog only while this
        // section is current and loaded.
        showMessageDialog(7, code,
                getString(R.string.title_msgbox_error), error, 0, this);
        setRefreshState(false, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void updateContent(boolean withEmptyMessage) {
        UserRole role = CampusAffairs.getInstance().getPopupPreferences()
                .getCurrentRole();

        // With no role selected, the view keeps its previous contents.
        if (role == null || role.getId() == -1) {
            return;
        }

        String content = CampusAffairs.getInstance().getPopupPreferences()
                .getContacts(role.getId());

        if (content != null && !content.isEmpty()) {
            scrollView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            // The plain text is converted to HTML and parsed back, so the TextView receives styled
            // text rather than the raw string.
            SpannableString contactsString = new SpannableString(content);
            String html = Html.toHtml(contactsString);
            CharSequence contacts = Html.fromHtml(html);
            contentText.setText(contacts);
            // Linkify puts the given scheme in front of a match that does not already start with
            // it. Web URLs are passed with three schemes in turn, then emails get mailto: and
            // phone numbers tel:.
            Linkify.addLinks(contentText, LinkPatterns.WEB_URLS, "http://");
            Linkify.addLinks(contentText, LinkPatterns.WEB_URLS, "https://");
            Linkify.addLinks(contentText, LinkPatterns.WEB_URLS, "rtsp://");
            Linkify.addLinks(contentText, LinkPatterns.EMAIL_ADDRESSES, "mailto:");
            Linkify.addLinks(contentText, LinkPatterns.PHONE_NUMBERS, "tel:");
        } else {
            if (getArguments() != null) {
                CharSequence message = getArguments().getCharSequence(
                        withEmptyMessage ? "EmptyMessage" : "LoadingMessage",
                        "");
                emptyView.setText(message.toString());
            }

            scrollView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            // Old contacts are cleared, so switching to a role without contacts shows no stale
            // text.
            contentText.setText("");
        }
    }

    @Override
    public void refreshContent() {
        // The report listener is set only here. onResume() does not set it, but onPause() clears it.
        super.refreshContent();
        setRefreshState(false, true);
        CampusAffairs.getInstance().getPopupPreferences()
                .setReportListener(this);
    }

    @Override
    public int getSectionId() {
        return 7;
    }

    @Override
    protected void scrollToTop() {
        if (scrollView == null) {
            return;
        }

        if (scrollView.getVisibility() != View.VISIBLE) {
            return;
        }

        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    @Override
    protected void requestData(final int roleId) {
        // send the request after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainService.startAction(getActivity(),
                        11, roleId);
            }
        }, 300);
    }

    @Override
    public void onReportChanged() {
        // Data has arrived, so an empty result now shows the "EmptyMessage" argument.
        updateContent(true);
        setRefreshState(false, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        setRefreshState(false, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, pull-to-refresh is disabled and its animation cleared, and report
        // callbacks stop reaching this fragment.
        setRefreshState(false, false);
        CampusAffairs.getInstance().getPopupPreferences()
                .setReportListener(null);
    }
}
