/*
 * Shows one news item read from the local database and lets the user open its PDF or web link and
 * share it. The item id comes from the saved state or from the host activity's intent extras, and
 * populateDetails fills the views, shows or hides the two action buttons and stores each URL in
 * its button's view tag. Those tags and the buttons' visibility are what buildShareContent, the
 * click handlers and the share menu item read afterwards. When the item has a PDF URL, a download
 * is requested through the sync helper. While resumed, this fragment is the download listener, and
 * each finished download invalidates the options menu on the main thread.
 */
package com.wellavan.campusaffairs.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.model.Report;
import com.wellavan.campusaffairs.model.ShareContent;
import com.wellavan.campusaffairs.util.AppConfig;
import com.wellavan.campusaffairs.util.ContentOpener;
import com.wellavan.campusaffairs.util.FileDownloader;
import com.wellavan.campusaffairs.util.LinkPatterns;

// News Details page
public class NewsBytesDetailsFragment extends Fragment
        implements ShareActionProvider.OnShareTargetSelectedListener,
        FileDownloader.DownloadListener {
    /**
     * Key used both for the launching intent's extras and for the saved instance state;
     * NewsBytesFragment puts the same literal "NBId" when it starts the details activity.
     */
    private static String newsByteIdKey = "NBId";

    private TextView titleView;
    private TextView introView;
    private TextView lastUpdateView;
    /**
     * The PDF and web buttons carry their URL as the view tag, which populateDetails sets and
     * which the click handlers and buildShareContent read back as a String.
     */
    private ImageView btnPDF;
    private ImageView btnWeb;
    private RelativeLayout actionsLayout;

    /**
     * Stays 0 when no id arrives, and populateDetails then leaves the views as inflated.
     */
    private long newsId;
    private boolean ready = false;

    private ShareContent buildShareContent(boolean allowPdf) {
        String subject = getString(R.string.share_subject_news, getString(R.string.school_name_small_caps), titleView.getText());
        String text;
        if (btnWeb.getVisibility() == View.VISIBLE) {
            // Concatenating with "" turns the Object tag into a String, and parse followed by
            // toString hands back the same text.
            text = "\n\n" + Uri.parse(btnWeb.getTag() + "").toString();
        } else {
            text = "";
        }

        String signatureUrl = CampusAffairs.getInstance().getPopupPreferences().getSignatureUrl();

        String msg = String.format("%s\n\n%s%s", titleView.getText(), introView.getText(), text);
        String fileLocation = "";

        // openWeb passes false here, so a share made from the web view never carries the PDF.
        if (btnPDF.getVisibility() == View.VISIBLE && allowPdf) {
			fileLocation = (String) btnPDF.getTag();
		}

        return new ShareContent(getActivity().getApplicationContext(), subject, msg , fileLocation, signatureUrl);
    }

    /**
     * Does nothing for an id of 0 or less. For a positive id that is not in the database, it
     * finishes the host activity instead of showing an empty page.
     */
    private void populateDetails() {
        if (newsId > 0) {
            Report newsData = CampusAffairs.getInstance().getDatabaseHelper().getNewsByte(newsId);
            if (newsData != null) {
                titleView.setText(newsData.getTitle());
                introView.setText(newsData.getIntro());
                // The timestamp is formatted with the full month name, the unpadded day and a
                // four-digit year.
                lastUpdateView.setText(getString(R.string.news_byte_last_updated,
                        AppConfig.formatDate(newsData.getTimestamp(), "MMMM d, yyyy")));

                // Automatically make matching strings in TextView clickable
                Linkify.addLinks(introView, LinkPatterns.WEB_URLS, "http://");
                // Each addLinks call adds clickable spans for one pattern and puts the given
                // scheme in front of matches that lack it.
                Linkify.addLinks(introView, LinkPatterns.EMAIL_ADDRESSES, "mailto:");
                Linkify.addLinks(introView, LinkPatterns.PHONE_NUMBERS, "tel:");

                String pdfUrl = newsData.getPdfUrl();
                String webUrl = newsData.getWebUrl();

                // Both URLs empty: the whole actions row is hidden, so neither button tag is set
                // on this path.
                if (TextUtils.isEmpty(pdfUrl) && TextUtils.isEmpty(webUrl)) {
                    actionsLayout.setVisibility(View.GONE);
                } else {
                    actionsLayout.setVisibility(View.VISIBLE);

                    btnPDF.setVisibility(TextUtils.isEmpty(pdfUrl) ? View.GONE : View.VISIBLE);
                    // The tag is set even when the URL is empty or null; the button is then GONE,
                    // so the tag is not read from a click.
                    btnPDF.setTag(pdfUrl);

                    btnWeb.setVisibility(TextUtils.isEmpty(webUrl) ? View.GONE : View.VISIBLE);
                    btnWeb.setTag(webUrl);

                    // Space the two buttons apart when both are shown
                    if (!TextUtils.isEmpty(pdfUrl) && !TextUtils.isEmpty(webUrl)) {
                        int marginDP = 16;
                        // Converts 16 dp to pixels for the current screen density; at density 2.0
                        // this gives 32 px.
                        int marginPX = (int) TypedValue.
                                applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginDP, getResources().getDisplayMetrics());
                        ViewGroup.MarginLayoutParams pdfLayoutParams = (ViewGroup.MarginLayoutParams) btnPDF.getLayoutParams();
                        // The PDF button gets the margin on its right and the web button gets it
                        // on its left, so the gap between them is twice marginPX.
                        pdfLayoutParams.rightMargin = marginPX;
                        btnPDF.setLayoutParams(pdfLayoutParams);

                        ViewGroup.MarginLayoutParams webLayoutParams = (ViewGroup.MarginLayoutParams) btnWeb.getLayoutParams();
                        webLayoutParams.leftMargin = marginPX;
                        btnWeb.setLayoutParams(webLayoutParams);
                    }
                }

                if (pdfUrl != null && !pdfUrl.isEmpty()) {
                    // Starts fetching the PDF through the sync helper; completion comes back
                    // through onFinished only while this fragment is the registered listener.
                    CampusAffairs.getInstance().getSyncHelper().download(pdfUrl, false, 3);
                }
            } else {
                getActivity().finish();
            }
        }

    }

    /**
     * Exceptions from the opener are printed and swallowed, so a failed open leaves the page as it
     * is.
     */
    private void openPdf(String fileLocation) {
        if (getActivity() != null) {
            ContentOpener contentOpener = new ContentOpener(getActivity());
            try {
                contentOpener.openPdf(fileLocation, buildShareContent(true));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the share content without the PDF so the web view's share action carries only text.
     */
    private void openWeb(String webURL) {
        ContentOpener contentOpener = new ContentOpener(getActivity());
        try {
            contentOpener.openWeb(webURL, buildShareContent(false));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework adds it to
        // the container.
        View view = inflater.inflate(R.layout.fragment_news_byte_details, container, false);

        titleView = (TextView) view.findViewById(R.id.tvNBDTitle);
        lastUpdateView = (TextView) view.findViewById(R.id.tvLastUpdateTime);
        introView = (TextView) view.findViewById(R.id.tvNBIntroduction);

        btnPDF = (ImageView) view.findViewById(R.id.btnPDF);
        btnWeb = (ImageView) view.findViewById(R.id.btnWeb);
        actionsLayout = (RelativeLayout) view.findViewById(R.id.rlActions);

        btnPDF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads back the URL that populateDetails stored as the tag.
                String url = (String) v.getTag();
                openPdf(url);
            }
        });

        btnWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = (String) v.getTag();
                openWeb(url);
            }
        });

        // On recreation only the id is restored, and the method returns before populateDetails
        // runs.
        if (savedInstanceState != null) {
            newsId = savedInstanceState.getLong(newsByteIdKey);
            return view;
        } else {
            // On first creation the id comes from the host activity's intent; without extras
            // newsId stays 0 and nothing is loaded.
            Bundle extras = getActivity().getIntent().getExtras();
            if (extras != null) {
                newsId = extras.getLong(newsByteIdKey);
            }
        }

        populateDetails();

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
            // Clearing first removes any items already in the menu, so only the share item from
            // menu_share_custom remains.
            menu.clear();
            inflater.inflate(R.menu.menu_share_custom, menu);
        }
    }

    @Override
    public void onFinished(String fileUrl, String localPath, int status) {
        // Posting to the main looper runs invalidateOptionsMenu on the UI thread whichever thread
        // reports the download. fileUrl, localPath and status are not used.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                getActivity().invalidateOptionsMenu();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A failure while building or starting the share intent is caught, and the item still
        // counts as handled.
        if (item != null && item.getItemId() == R.id.menu_action_share_custom) {
            try {
                Intent shareIntent = buildShareContent(true).createShareIntent(
                        Intent.ACTION_SEND, "text/plain", getString(R.string.action_share));
                startActivity(shareIntent);
            } catch (Exception e) {
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the savedInstanceState branch in onCreateView, which reads this value back.
        outState.putLong(newsByteIdKey, newsId);
    }

    @Override
    public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
        return false;
    }


    @Override
    public void onResume() {
        super.onResume();
        // setListener replaces the downloader's listener. onPause() clears it so download results stop
        // reaching this fragment.
        CampusAffairs.getInstance().getSyncHelper().setListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        CampusAffairs.getInstance().getSyncHelper().setListener(null);
    }
}
