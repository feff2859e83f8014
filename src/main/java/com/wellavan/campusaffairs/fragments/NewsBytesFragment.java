/*
 * Lists the current role's news items in a RecyclerView with pull-to-refresh and infinite scroll.
 * The rows always come from the local database through updateContent, which reads at most
 * itemLimit rows. Fresh data is requested from MainService with action 4, and the results arrive
 * through the RssListener callbacks: onRefreshed reloads the list and onChanged shows an error
 * dialog. Tapping a row can open the details page, share the item, open its PDF or open its web
 * link. The listener is set in requestData and onResume and cleared in onPause.
 */
package com.wellavan.campusaffairs.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.MainService;
import com.wellavan.campusaffairs.NewsBytesDetailsActivity;
import com.wellavan.campusaffairs.adapter.InfiniteScrollAdapter;
import com.wellavan.campusaffairs.cache.CacheController;
import com.wellavan.campusaffairs.model.BaseItem;
import com.wellavan.campusaffairs.model.Report;
import com.wellavan.campusaffairs.model.ShareContent;
import com.wellavan.campusaffairs.model.UserRole;
import com.wellavan.campusaffairs.util.ContentOpener;

// News tab page
public class NewsBytesFragment extends BaseFragment
        implements InfiniteScrollAdapter.OnItemActionListener,
        CacheController.RssListener{
    private TextView emptyText;
    private RecyclerView recyclerView;
    private InfiniteScrollAdapter adapter;

    // Limit the number of News bytes
    private int itemLimit = 100;

    /**
     * Builds the same message layout as the details page, but straight from the Report. The web url
     * supplies the web link and the pdf url supplies the file location.
     */
    private ShareContent buildShareContent(Report item) {
        String subject = getString(R.string.share_subject_news, getString(R.string.school_name_small_caps), item.getTitle());
        String text;
        if (!TextUtils.isEmpty(item.getWebUrl())) {
            // Concatenating with "" makes a String of the URL, and parse followed by toString
            // hands back the same text.
            text = "\n\n" + Uri.parse(item.getWebUrl() + "").toString();
        } else {
            text = "";
        }
        String signatureUrl = CampusAffairs.getInstance().getPopupPreferences().getSignatureUrl();
        String msg = String.format("%s\n\n%s%s", item.getTitle(), item.getIntro(), text);
        String fileLocation = "";

        // Unlike the details page, there is no visibility check here, so any non-empty PDF URL
        // becomes the file location.
        if (!TextUtils.isEmpty(item.getPdfUrl())) {
            fileLocation = item.getPdfUrl();
        }

        return new ShareContent(getActivity().getApplicationContext(), subject, msg , fileLocation, signatureUrl);
    }

    @Override
    public void onItemAction(int action, int position, BaseItem item) {
        // Items that are not Reports are ignored. Action 0 opens the details page, 1 shares, 2
        // opens the PDF and 3 opens the web link; any other value does nothing.
        if (item != null && item instanceof Report) {
            Report newsItem = (Report) item;
            if (action == 0) {
            	Intent intent = new Intent(getActivity(), NewsBytesDetailsActivity.class);
                Bundle bundle = new Bundle();
                // This key must match the one the details fragment reads from the intent extras.
                bundle.putLong("NBId", newsItem.getId());
                intent.putExtras(bundle);
                getActivity().startActivity(intent);

            } else if (action == 1) {
            	ShareContent shareContent = buildShareContent(newsItem);
            	
                try {
                    // A failure to build or start the share intent is caught and nothing is shown.
                    Intent shareIntent = shareContent.createShareIntent(
                            Intent.ACTION_SEND, "text/plain", getString(R.string.action_share));
                    startActivity(shareIntent);
                } catch (Exception e) {
                }
            } else if (action == 2) {
            	ShareContent shareContent = buildShareContent(newsItem);
            	
                // With an empty PDF URL the tap does nothing, although the share content has
                // already been built.
                if (!TextUtils.isEmpty(newsItem.getPdfUrl())) {
                    String entityPath = newsItem.getPdfUrl();
                    // Logs the URL at error level under the tag "pdfUrl".
                    Log.e("pdfUrl", entityPath);
                    
                    openPdf(entityPath, shareContent);
                }
            	
            } else if (action == 3) {
            	ShareContent shareContent = buildShareContent(newsItem);
            	
                if (!TextUtils.isEmpty(newsItem.getWebUrl())) {
                    String entityPath = newsItem.getWebUrl();
                    Log.e("WebUrl", entityPath);
                    
                    openWeb(entityPath, shareContent);
                }
            	
            }
        }
    }

    /**
     * Exceptions from the opener are printed and swallowed.
     */
    private void openPdf(String fileLocation, ShareContent shareContent) {
        if (getActivity() != null) {
            ContentOpener contentOpener = new ContentOpener(getActivity());
            try {
                contentOpener.openPdf(fileLocation, shareContent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void openWeb(String webURL, ShareContent shareContent) {
        ContentOpener contentOpener = new ContentOpener(getActivity());
        try {
            contentOpener.openWeb(webURL, shareContent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is the error path of a request: the loading row from a load-more is removed, the
     * refresh spinner is stopped, and an error dialog is shown with this fragment passed as its
     * listener.
     */
    @Override
    public void onChanged(int errorCode, String errorString) {
        adapter.removeLoadingItem();
        setRefreshState(false, true);
        showMessageDialog(0, errorCode,
                getString(R.string.title_msgbox_error), errorString, 0, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_bytes, container, false);

        // swipeRefreshLayout is not declared in this class, so it is inherited from BaseFragment.
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh issues the same request as the first load, for the current
                // role.
                setRefreshState(true, true);
                requestData(CampusAffairs.getInstance().getPopupPreferences().getCurrentRoleId());
            }
        });

        emptyText = (TextView) view.findViewById(R.id.tvEmptyViewText);
        // This placeholder text shows until updateContent finds rows or swaps in a text from the
        // arguments.
        emptyText.setText(getString(R.string.loading_message, getString(R.string.title_news_bytes)));

        recyclerView = (RecyclerView) view.findViewById(R.id.rvNewsBytes);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new InfiniteScrollAdapter(getActivity(), recyclerView, R.layout.item_news_bytes, 0);
        recyclerView.setAdapter(adapter);
        adapter.setItemActionListener(this);
        adapter.setLoadMoreListener(new InfiniteScrollAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more is skipped while a pull-to-refresh is running, so only one request is
                // in progress at a time.
                if (!swipeRefreshLayout.isRefreshing()) {
                    // Raise the limit once the list holds as many items as allowed
                    if (adapter.getItemCount() == itemLimit) {
                        itemLimit += 100;
                    }
                    adapter.addLoadingItem();
                    // The no-argument Handler posts to the calling thread's looper. The service
                    // start waits 100 ms and uses 0 as the last argument, where requestData uses
                    // 1.
                    android.os.Handler handler = new android.os.Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int roleId = CampusAffairs.getInstance().getPopupPreferences().getCurrentRoleId();
                            MainService.startAction(getActivity(),
                                    4, roleId, 0);
                        }
                    }, 100L);
                }
            }
        });

        // Shows whatever is already stored, using the loading text if it is empty, then asks for
        // fresh data for the current role.
        updateContent(false);
        requestData(CampusAffairs.getInstance().getPopupPreferences().getCurrentRoleId());

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This fragment should contribute items to the options menu
        setHasOptionsMenu(true);
    }

    @Override
    protected void updateContent(final boolean withEmptyMessage) {
        // The database read runs 350 ms later on the calling thread's looper.
        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UserRole role = CampusAffairs.getInstance().getPopupPreferences().getCurrentRole();
                // With no current role the list and the empty text are left unchanged.
                if (role != null) {
                    adapter.setItems(CampusAffairs.getInstance().getDatabaseHelper().
                            getAllNewsBytes(role.getId(), String.valueOf(itemLimit)));
                    if (adapter.getItemCount() > 0) {
                        emptyText.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    } else {
                        if (getArguments() != null) {
                            // withEmptyMessage picks the "EmptyMessage" key, otherwise "LoadingMessage". If
                            // getArguments() is null the previous text stays, but it is still made visible.
                            String text = getArguments().getCharSequence(
                                    withEmptyMessage ? "EmptyMessage" : "LoadingMessage", "").toString();
                            emptyText.setText(text);
                        }
                        emptyText.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                }
            }
        }, 350L);
    }

    @Override
    public int getSectionId() {
        return 0;
    }

    @Override
    protected void scrollToTop() {
        // Acts only when the list is visible and has rows. It resets the limit to 100 so the
        // reload shrinks back to the first page, then posts the scroll so it runs after the
        // current work on the view's queue.
        if (recyclerView != null && recyclerView.getVisibility() == View.VISIBLE &&
                recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() > 0) {
            itemLimit = 100;
            updateContent(false);
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(0);
                }
            });
        }
    }

    @Override
    protected void requestData(final int roleId) {
        // The listener is set before the request starts so the result comes back to this fragment.
        CampusAffairs.getInstance().getDatabaseHelper().setRssListener(this);
        // Trigger a request for updated news bytes
        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Same action 4 as load-more, but with 1 as the last argument.
                MainService.startAction(getActivity(),
                        4, roleId, 1);
            }
        }, 100L);
    }

    @Override
    public void onRefreshed() {
        // Passing true makes an empty result show the "EmptyMessage" text instead of the loading
        // text.
        updateContent(true);
        adapter.removeLoadingItem();
        setRefreshState(false, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stops any spinner left from before the pause, registers the listener again and drops a
        // loading row left by a load-more that was interrupted.
        setRefreshState(false, true);
        CampusAffairs.getInstance().getDatabaseHelper().setRssListener(this);
        adapter.removeLoadingItem();
    }

    @Override
    public void onPause() {
        super.onPause();
        adapter.removeLoadingItem();
        // The second argument is false here, where every other call in this class passes true.
        setRefreshState(false, false);
        // Clearing the listener stops cache results from reaching this fragment after onPause().
        CampusAffairs.getInstance().getDatabaseHelper().setRssListener(null);
    }
}
