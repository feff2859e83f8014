package com.wellavan.campusaffairs.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Html;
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
import com.wellavan.campusaffairs.adapter.InfiniteScrollAdapter;
import com.wellavan.campusaffairs.decoration.DividerItemDecoration;
import com.wellavan.campusaffairs.cache.CacheController;
import com.wellavan.campusaffairs.model.StaffMember;
import com.wellavan.campusaffairs.model.UserRole;

/**
 * The staff list fragment shows a searchable list of the staff and opens a staff profile on selection
 *
 */
public class StaffListFragment extends BaseFragment implements InfiniteScrollAdapter.OnItemSelectedListener, CacheController.CourseListener {
    /**
     * Created during view setup; the delayed runnable in updateContent dereferences it, so
     * updateContent must not run before that setup.
     */
    private InfiniteScrollAdapter adapter = null;
    private RecyclerView staffList;

    private TextView emptyTextView;

    private String searchQuery = "";

    /**
     * Builds the list, then shows cached rows before asking the service for fresh data, so the
     * screen has content while the request runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_staff, container, false);
        RecyclerView.LayoutManager layoutManager;

        // setting up the swipe refresh layout
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        // Pulling down repeats the request for the current role from preferences; the spinner
        // stays on until onRefreshed or onChanged turns it off.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setRefreshState(true, true);
                requestData(CampusAffairs.getInstance().getPopupPreferences().getCurrentRoleId());
            }
        });

        // The empty view shows this loading text until the first cache query finishes.
        String loadingText = getString(R.string.loading_message, new Object[]{getString(R.string.title_staff)});

        emptyTextView = (TextView) rootView.findViewById(R.id.tvEmptyViewText);
        emptyTextView.setText(loadingText);

        // Setup the RecyclerView, its adapter and data displaying logic
        staffList = (RecyclerView) rootView.findViewById(R.id.rvStaffs);
        staffList.addItemDecoration(new DividerItemDecoration(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.line_divider)));
        layoutManager = new LinearLayoutManager(getActivity());
        staffList.setLayoutManager(layoutManager);
        com.android.volley.toolbox.ImageLoader loader = CampusAffairs.getInstance().getImageLoader();
        adapter = new InfiniteScrollAdapter(getActivity(), R.layout.item_staff, 4, loader, staffList);
        staffList.setAdapter(adapter);
        adapter.setItemSelectedListener(StaffListFragment.this);
        // Show cached content first, then ask the service for fresh data
        updateContent(false);
        // The service starts 300 ms later and the cached query runs 400 ms later, each from its
        // own Handler; fresh rows then arrive through onRefreshed.
        requestData(CampusAffairs.getInstance().getPopupPreferences().getCurrentRoleId());

        return rootView;
    }

    /**
     * getSectionId() method returns the section id for this fragment
     *
     * @return section id for this fragment
     */
    @Override
    public int getSectionId() {
        // This value is also passed with the profile Intent and to showMessageDialog.
        return 4;
    }

    /**
     * Query staff list in database table cache and update the UI to show the staff list matching the
     * search query. A list is shown if matching entries exist, else a not found message is shown, or
     * the empty/loading message from the arguments when no search query is set
     */
    @Override
    protected void updateContent(final boolean withEmptyMessage) {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one; the query runs 400 ms later on that thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UserRole userRole = CampusAffairs.getInstance().getPopupPreferences().getCurrentRole();
                // Without a stored role, or once the fragment has left its activity, nothing is
                // queried, and the views keep their current state, such as the loading text.
                if (userRole != null && getActivity() != null) {
                    adapter.setItems(CampusAffairs.getInstance().getDatabaseHelper().getAllStaffs(userRole.getId(), searchQuery));
                    if (adapter.getItemCount() > 0) {
                        emptyTextView.setVisibility(View.GONE);
                        staffList.setVisibility(View.VISIBLE);

                    } else {
                        String emptyMessage = getString(R.string.search_not_found, new Object[]{searchQuery});
                        // Only an empty search falls back to the argument messages; a typed query
                        // shows the not-found text. withEmptyMessage picks EmptyMessage after a
                        // refresh and LoadingMessage before one, and a missing key gives empty
                        // text.
                        if ((0 == searchQuery.length()) && (getArguments() != null)) {
                            // get default message from arguments
                            if (withEmptyMessage) {
                                emptyMessage = getArguments().getCharSequence("EmptyMessage", "").toString();

                            } else {
                                emptyMessage = getArguments().getCharSequence("LoadingMessage", "").toString();
                            }
                        }

                        emptyTextView.setText(emptyMessage);
                        emptyTextView.setVisibility(View.VISIBLE);
                        staffList.setVisibility(View.GONE);
                    }
                }

            }
        }, 400);
    }

    /**
     * Scrolls list to top
     * Note: Method runs asynchronously
     */
    @Override
    protected void scrollToTop() {
        // Scrolls only when the list is shown and has rows; post defers the scroll until the
        // RecyclerView has handled pending layout.
        if (staffList != null && staffList.getVisibility() == View.VISIBLE && staffList.getAdapter() != null
                && staffList.getAdapter().getItemCount() > 0) {
            staffList.post(new Runnable() {
                @Override
                public void run() {
                    staffList.scrollToPosition(0);
                }
            });
        }
    }

    /**
     * Request staff data from MainService. UI is refreshed when the cache reports back through the
     * listener methods
     *
     * @param roleId id of the role whose staff data should be refreshed
     */
    @Override
    protected void requestData(final int roleId) {
        // Listen for cache updates caused by the service request
        CampusAffairs.getInstance().getDatabaseHelper().setCourseListener(this);

        // Starting the service is delayed 300 ms, after this fragment is registered as the
        // listener.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MainService.startAction(getActivity(), 8, roleId);
            }
        }, 300);
    }

    /**
     * Refresh content after data was refreshed
     */
    @Override
    public void onRefreshed() {
        // true: an empty result now means the cache holds no rows, so EmptyMessage replaces the
        // loading text.
        updateContent(true);
        setRefreshState(false, true);
    }

    /**
     * Show the error message reported by the cache update
     */
    @Override
    public void onChanged(int resultCode, String errorMessage) {
        setRefreshState(false, true);
        showMessageDialog(4, resultCode, getString(R.string.title_msgbox_error), errorMessage, 0, this);
    }

    /**
     * Update content after activity returns, if activity indicates that data was changed
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // StaffProfileFragment sets RESULT_CANCELED after showing its own error and passes 108 or
        // 110 through, so of the codes it sets, only those two trigger a reload.
        if (Activity.RESULT_CANCELED != resultCode) {
            requestCurrentData();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Report that this fragment needs to create its options menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onItemSelected(int itemPos) {
        // The cast assumes the adapter holds the StaffMember rows from searchStaff, and itemPos
        // must index its current items.
        StaffMember listItem = (StaffMember) adapter.getItem(itemPos);
        Intent itemIntent = new Intent(getActivity(), StaffProfileActivity.class);
        Bundle itemBundle = new Bundle();
        // The key must match staffIdKey in StaffProfileFragment.
        itemBundle.putLong("StaffId", listItem.getId());
        itemIntent.putExtras(itemBundle);
        startActivityForResult(itemIntent, getSectionId());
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

        // Cleared first so search items are not added twice when the menu is rebuilt.
        menu.clear();

        // Inflate options menu with search action
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem item = menu.findItem(R.id.menu_action_search);
        final SearchView searchView = (SearchView) android.support.v4.view.MenuItemCompat.getActionView(item);

        // Configure the search view
        searchView.setIconified(true);
        searchView.setQueryHint(Html.fromHtml(getString(R.string.search_staffs_hint)));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Hide the SearchView widget
                searchView.clearFocus();
                // true consumes the submit, so SearchView takes no default action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke queries the cache again after 400 ms; clearing the text shows
                // EmptyMessage when nothing is cached.
                searchQuery = newText;
                updateContent(true);
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        setRefreshState(false, true);
        // Registers this fragment again, because onPause() clears the listener.
        CampusAffairs.getInstance().getDatabaseHelper().setCourseListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        setRefreshState(false, false);
        // Cache callbacks stop reaching this fragment until onResume() registers it again.
        CampusAffairs.getInstance().getDatabaseHelper().setCourseListener(null);
    }
}
