/*
 * Shows the current role's brochure: intro text plus a button that opens the brochure PDF.
 * onCreateView binds the views, wires pull-to-refresh, draws cached content with the loading
 * message and requests fresh data. requestData registers this fragment as the news listener and
 * starts service action 10 after 300 ms. Results come back through onRefreshed, which redraws, or
 * onChanged, which reports errors under section 6. While a PDF link is shown, the file is
 * downloaded if no local copy exists, and the scroll view is resized so the intro, logo and button
 * fit on screen.
 */
package com.wellavan.campusaffairs.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.MainActivity;
import com.wellavan.campusaffairs.MainService;
import com.wellavan.campusaffairs.cache.CacheController;
import com.wellavan.campusaffairs.model.Announcement;
import com.wellavan.campusaffairs.model.ShareContent;
import com.wellavan.campusaffairs.model.UserRole;
import com.wellavan.campusaffairs.util.ContentOpener;
import com.wellavan.campusaffairs.view.CASwipeRefreshLayout;

public class BrochureFragment extends BaseFragment implements CacheController.NewsListener {
    private TextView emptyView;
    private RelativeLayout brochureLayout;
    private TextView introText;
    private TextView nameText;
    private LinearLayout viewButtonLayout;
    private TextView viewButton;
    private ImageView logoImage;
    private ScrollView scrollView;

    /**
     * The body is the intro text. The content part is the PDF link held in the button's tag when
     * the button is visible, and empty otherwise.
     */
    private ShareContent buildShareContent() {
        // compose share content
        String subject = getString(R.string.share_subject_brochure,
                new Object[]{getString(R.string.title_brochure),
                        getString(R.string.school_name_small_caps)});
        String signatureUrl = CampusAffairs.getInstance().getPopupPreferences()
                .getSignatureUrl();
        String subText = introText.getText().toString();
        String contentText = viewButtonLayout.getVisibility() == View.VISIBLE ? (String) viewButton
                .getTag() : "";
        return new ShareContent(
                getActivity().getApplicationContext(), subject, subText, contentText,
                signatureUrl);
    }

    /**
     * A link is only present while the button layout is visible, so the check reuses that
     * visibility.
     */
    private void ensureFileDownloaded() {
        if (viewButtonLayout.getVisibility() == View.VISIBLE) {
            ContentOpener opener = new ContentOpener(getActivity().getApplicationContext());
            Uri fileUri = opener.getFileUri(viewButton.getTag() + "");
            // Uri.EMPTY from getFileUri means there is no local copy yet, so a download is started
            // for the link; the comparison is by reference against that constant.
            if (fileUri == Uri.EMPTY) {
                CampusAffairs.getInstance().getSyncHelper().download(viewButton.getTag() + "", false, 2);
            }
        }
    }

    /**
     * Runs only while this section is on screen. The host is cast to MainActivity, so another host
     * type would fail the cast.
     */
    private void fitScrollViewHeight() {
        MainActivity activity = ((MainActivity) getActivity());
        if (!isCurrentSection(activity.getCurrentFragmentId(), getSectionId())) {
            return;
        }

        // The text is reset to wrap its content and a layout pass is requested, so the posted
        // runnable reads fresh measurements.
        ViewGroup.LayoutParams textParams = introText.getLayoutParams();
        textParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        introText.setLayoutParams(textParams);
        introText.invalidate();
        introText.computeScroll();

        // Posted so the heights are read after the pending layout pass has run.
        introText.post(new Runnable() {
            @Override
            public void run() {
                int childHeight = scrollView.getChildAt(0).getHeight();
                int textHeight = introText.getMeasuredHeight();
                int selfHeight = brochureLayout.getMeasuredHeight();
                int buttonHeight = getResources().getDimensionPixelSize(
                        R.dimen.view_brochure_button_height);
                int logoHeight = (viewButtonLayout.getVisibility() == View.VISIBLE) ? logoImage
                        .getMeasuredHeight() : 0;
                // Room for the scroll view is the layout height minus the button and, only when
                // the button shows, the logo. Example: 1200 - 150 - 250 = 800; a 1000 px child
                // clamps the scroll view to 800.
                int scrollViewHeight = selfHeight - buttonHeight
                        - logoHeight;
                ViewGroup.LayoutParams svLayout;
                // The > 0 test skips a layout that is not measured yet. If the child already fits,
                // the view wraps its content when the text is shorter than the child, and
                // otherwise keeps its current size.
                if (scrollViewHeight < childHeight && scrollViewHeight > 0) {
                    svLayout = scrollView.getLayoutParams();
                    svLayout.height = scrollViewHeight;
                } else if (textHeight < childHeight) {
                    svLayout = scrollView.getLayoutParams();
                    svLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    return;
                }

                scrollView.setLayoutParams(svLayout);
            }
        });
    }

    /**
     * Any exception from opening the PDF is printed and swallowed, so the user sees nothing
     * happen.
     */
    private void openBrochure(String url) {
        ContentOpener opener = new ContentOpener(getActivity());
        try {
            opener.openPdf(url, buildShareContent());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_brochure, container,
                false);
        emptyView = (TextView) view.findViewById(R.id.tvEmptyViewText);
        brochureLayout = (RelativeLayout) view.findViewById(R.id.rlBrochure);
        introText = (TextView) view.findViewById(R.id.tvIntroBrochure);
        nameText = (TextView) view.findViewById(R.id.tvBrochureName);
        viewButton = (TextView) view.findViewById(R.id.tvViewBrochure);
        logoImage = (ImageView) view.findViewById(R.id.ivLogoRoleSelection);
        scrollView = (ScrollView) view.findViewById(R.id.svBrochure);
        viewButtonLayout = view
                .findViewById(R.id.llViewBrochureButton);
        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the PDF link set by updateContent; a null or empty tag makes the
                // click do nothing.
                Object tag = v.getTag();
                if (tag != null) {
                    String link = (String) tag;
                    if (link.isEmpty()) {
                        return;
                    }
                    openBrochure(link);
                }
            }
        });
        swipeRefreshLayout = view
                .findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setNestedScrollingEnabled(true);
        if (swipeRefreshLayout instanceof CASwipeRefreshLayout) {
            ((CASwipeRefreshLayout) swipeRefreshLayout).setScrollView(scrollView);
        }

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is turned on before the request; onRefreshed or onChanged turns it
                // off again.
                setRefreshState(true, true);
                requestData(CampusAffairs
                        .getInstance().getPopupPreferences().getCurrentRoleId());
            }
        });

        scrollView.setSmoothScrollingEnabled(true);
        // Cached data is drawn first with the loading text, then a fetch is requested for the
        // current role.
        updateContent(false);
        requestData(CampusAffairs
                .getInstance().getPopupPreferences().getCurrentRoleId());
        return view;
    }

    @Override
    public void onChanged(int code, String message) {
        // Section 6 matches getSectionId, so the dialog passes the base class's section check
        // while the brochure is on screen.
        showMessageDialog(6, code,
                getString(R.string.title_msgbox_error), message, 0, this);
        setRefreshState(false, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected void updateContent(boolean withEmptyMessage) {
        UserRole role = CampusAffairs.getInstance().getPopupPreferences()
                .getCurrentRole();

        // With no role selected, the views keep whatever they showed before.
        if (role == null || role.getId() == -1) {
            return;
        }

        Announcement brochure = CampusAffairs.getInstance().getDatabaseHelper()
                .getBrochure(role.getId());

        if (brochure != null) {
            emptyView.setVisibility(View.GONE);
            brochureLayout.setVisibility(View.VISIBLE);

            String description = brochure.getIntro();
            // A null intro is shown as empty text.
            description = description == null ? "" : description;
            introText.setText(description);

            String link = brochure.getPdfUrl();
            if (link != null && !link.isEmpty()) {
                viewButtonLayout.setVisibility(View.VISIBLE);
                viewButton.setTag(link);

                // the displayed name is the file name after its first underscore
                int index = link.lastIndexOf("/");
                // Example: ".../files/123_guide.pdf" becomes "123_guide.pdf" after the slash, then
                // "guide.pdf" after the underscore. With no slash, no underscore or nothing left,
                // nameText keeps its previous text.
                if (index != -1) {
                    link = link.substring(index + 1);
                    index = link.indexOf("_");
                    if (index != -1) {
                        link = link.substring(index + 1);
                        if (!link.isEmpty()) {
                            nameText.setText(link);
                        }
                    }
                }

                ensureFileDownloaded();
                fitScrollViewHeight();
            } else {
                viewButtonLayout.setVisibility(View.GONE);
                nameText.setText("");
            }
        } else {
            // Before data arrives the "LoadingMessage" argument is used, and after a refresh the
            // "EmptyMessage" one. A missing key gives empty text, and without arguments the old
            // text stays.
            if (getArguments() != null) {
                CharSequence message = getArguments().getCharSequence(
                        withEmptyMessage ? "EmptyMessage" : "LoadingMessage",
                        "");
                emptyView.setText(message.toString());
            }

            emptyView.setVisibility(View.VISIBLE);
            brochureLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void refreshContent() {
        // super.refreshContent() ends with requestCurrentData, so a refresh also starts service
        // action 10 for the current role.
        super.refreshContent();
        setRefreshState(false, true);
        CampusAffairs.getInstance().getDatabaseHelper().setNewsListener(this);
    }

    @Override
    public int getSectionId() {
        return 6;
    }

    @Override
    protected void scrollToTop() {
        if (scrollView == null) {
            return;
        }

        // In the empty state the scroll view may be hidden, and then no scrolling is done.
        if (scrollView.getVisibility() != View.VISIBLE) {
            return;
        }

        // Posted so the scroll happens after any pending layout of new content.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    @Override
    protected void requestData(final int roleId) {
        // The listener is registered before the request, so the result reaches this fragment.
        CampusAffairs.getInstance().getDatabaseHelper().setNewsListener(this);
        // send the request after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainService.startAction(getActivity(),
                        10, roleId);
            }
        }, 300);
    }

    @Override
    public void onRefreshed() {
        // Data has arrived, so an empty result now shows the "EmptyMessage" text.
        updateContent(true);
        setRefreshState(false, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        setRefreshState(false, true);
        // The listener is set here and cleared in onPause(), so news callbacks arrive only between the
        // two calls.
        CampusAffairs.getInstance().getDatabaseHelper().setNewsListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, pull-to-refresh is disabled and its animation cleared; onResume enables it
        // again.
        setRefreshState(false, false);
        CampusAffairs.getInstance().getDatabaseHelper().setNewsListener(null);
    }
}
