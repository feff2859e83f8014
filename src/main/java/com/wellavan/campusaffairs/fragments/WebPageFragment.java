package com.wellavan.campusaffairs.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.WebViewActivity;
import com.wellavan.campusaffairs.model.ShareContent;
import com.wellavan.campusaffairs.util.ContentOpener;
import com.wellavan.campusaffairs.util.FileDownloader;

/**
 * The web page fragment is used for any webpage requirements.
 *
 */
public class WebPageFragment extends android.support.v4.app.Fragment implements ShareActionProvider.OnShareTargetSelectedListener, FileDownloader.DownloadListener{

    WebView webView;
    String url;

    ShareContent shareMessage;
    private boolean fileDownloaded = false;

    private TextView emptyTextView;

    private boolean canShare() {
        // Sharing is offered when there is no share content, no file URL, a local copy of the
        // file, or a download has reported DOWNLOADED. Only the remaining case, a file URL with no
        // local copy, hides the menu and lets onResume() start the download.
        return (null == shareMessage) || TextUtils.isEmpty(shareMessage.getFileUrl())
            || (Uri.EMPTY != new ContentOpener(getActivity().getApplicationContext()).getFileUri(shareMessage.getFileUrl())) || fileDownloaded;
    }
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
        View rootView = inflater.inflate(R.layout.web_view_layout, container, false);

        emptyTextView = (TextView) rootView.findViewById(R.id.tvEmptyViewText);

        webView = (WebView) rootView.findViewById(R.id.webPage);

        emptyTextView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);

        SwipeRefreshLayout swipeView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);

        // Pull to refresh is not used for web pages
        swipeView.setRefreshing(false);
        swipeView.setEnabled(false);

        // Try to load the data from the selected URL
        webView.clearCache(true);
        // url comes from the extras read in onCreate(Bundle); when it is null, a placeholder page is
        // shown instead.
        if (url != null) {

            // Configure the web view
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);

            // Notify the parent activity when loading finishes or fails
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // Loading ends the same way whether the page finishes or fails.
                    WebViewActivity webActivity = (WebViewActivity) getActivity();
                    if (null != webActivity) {
                        webActivity.showProgress(false);
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);

                    WebViewActivity webActivity = (WebViewActivity) getActivity();
                    if (null != webActivity) {
                        webActivity.showProgress(false);
                    }
                }
            });

            // Use the web view to load and display the required document
            webView.loadUrl(url);
        } else {

            // no url was set
            String html = "<html><body><h3>" + getString(R.string.pdf_not_available) + "</h3></body></html>";
            // loadData takes inline HTML, so no network request is made for the placeholder page.
            webView.loadData(html, "text/html", "UTF-8");
            ((WebViewActivity) getActivity()).showProgress(false);
        }
        return rootView;
    }

    /**
     * Enables the options menu and reads the page and share data passed to the activity
     *
     * @param savedInstanceState The saved UI state of this Fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Report that this fragment needs to create its options menu
        setHasOptionsMenu(true);

        // Extract information passed from other activity via the Intent object
        Bundle extras = getActivity().getIntent().getExtras();

        // set URL of webView
        url = extras.getString("url");

        // get title for activity, it will be set later
        String newTitle = extras.getString("pageTitle");

        // Also extract the some text or file to be used for sharing information
        String shareSubject = extras.getString("shareSubject");
        String shareBody = extras.getString("shareBody");
        String shareFileUrl = extras.getString("shareFileUrl");
        String signatureUrl = CampusAffairs.getInstance().getPopupPreferences().getSignatureUrl();
        // Missing extras leave the subject, body and file URL null; buildShareIntent rebuilds the
        // message if its body is empty.
        shareMessage = new ShareContent(getActivity().getApplicationContext(), shareSubject, shareBody, shareFileUrl, signatureUrl);

        // Set the custom title for the activity that contains this fragment
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(newTitle);
    }

    /**
     * Handle the creation of menu items
     *
     * @param menu     The menu to use.
     * @param inflater The inflater for resources
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Returning before menu.clear() keeps the share item out while a download is pending;
        // onFinished invalidates the menu so this runs again.
        if (!canShare() || inflater == null || menu == null) {
            return;
        }

        menu.clear();

        // Add the share menu item
        inflater.inflate(R.menu.menu_share_custom, menu);
    }

    /**
     * Refresh the options menu on the main thread once the download reports its status
     */
    @Override
    public void onFinished(String fileUrl, String localPath, final int status) {
        // Download callbacks may arrive on another thread; posting to the main Looper keeps the
        // flag update and menu invalidation on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post( new Runnable() {
            @Override
            public void run() {
                // Any other status keeps sharing hidden until another download reports DOWNLOADED.
                fileDownloaded = FileDownloader.DOWNLOADED == status;
                getActivity().invalidateOptionsMenu();
            }
        } );
    }

    /**
     * Ignore share events
     */
    @Override
    public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item != null && item.getItemId() == R.id.menu_action_share_custom && null != shareMessage) {
            try {
                startActivity(buildShareIntent());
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
        CampusAffairs.getInstance().getSyncHelper().setListener(this);
        if (!canShare()) {
            // Runs only while canShare() is false, which means a file URL with no local copy; the
            // result arrives through onFinished.
            CampusAffairs.getInstance().getSyncHelper().download(shareMessage.getFileUrl(), false, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CampusAffairs.getInstance().getSyncHelper().setListener(null);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Loading is stopped before the WebView is destroyed.
        webView.stopLoading();
        webView.destroy();
    }

    private Intent buildShareIntent() {
        // With an empty body, the share falls back to the page url as the body, with no subject
        // and no file.
        if (null == shareMessage || shareMessage.getBody().isEmpty()) {
            String signatureUrl = CampusAffairs.getInstance().getPopupPreferences().getSignatureUrl();
            shareMessage = new ShareContent(getActivity().getApplicationContext(), "", url, "", signatureUrl);
        }

        return shareMessage.createShareIntent(Intent.ACTION_SEND, "text/plain", getString(R.string.action_share));
    }
}
