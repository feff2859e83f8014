/*
 * Lists the current user role's events in a RecyclerView that a radio group switches between
 * today's occurrences (mode 0), the full list (mode 1) and a month layout (mode 2), which reuses
 * the list data. All data is read from the database helper through the role's EventUrl.
 * updateContent shows what is stored after a short delay, while requestData asks MainService to
 * refresh, and onRefreshed then starts EventsDownloaderService or falls back to the empty message.
 * The brochure listener is registered in requestData and onResume and cleared in onPause. After
 * each display, views other than today's scroll to the first event at or after today.
 */
package com.wellavan.campusaffairs.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.EventDetailsActivity;
import com.wellavan.campusaffairs.MainService;
import com.wellavan.campusaffairs.adapter.InfiniteScrollAdapter;
import com.wellavan.campusaffairs.decoration.DividerItemDecoration;
import com.wellavan.campusaffairs.cache.CacheController;
import com.wellavan.campusaffairs.model.BaseItem;
import com.wellavan.campusaffairs.model.Contact;
import com.wellavan.campusaffairs.model.EventUrl;
import com.wellavan.campusaffairs.model.UserRole;
import com.wellavan.campusaffairs.util.EventsDownloaderService;
import com.wellavan.campusaffairs.view.EventRadioGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class EventsFragment extends BaseFragment implements InfiniteScrollAdapter.OnItemSelectedListener, CacheController.BrochureListener {

    private TextView emptyText = null;
    private EventRadioGroup eventTypeGroup = null;
    private RecyclerView eventList = null;
    private InfiniteScrollAdapter eventAdapter = null;

    /**
     * Mode 0 is today, 1 is the list and 2 is the month view; it selects both the item layout and
     * the checked radio button, and it is reset to 1 on creation and when no events exist.
     */
    private int viewMode = 1; // default set list view
    /**
     * This holds the full list for the role, refilled on each updateContent run and set to null
     * when the role has no URL.
     */
    private ArrayList<BaseItem> cachedListEvents = null;

    /**
     * Queries on every call using today's date as year-month-day and returns an empty list, never
     * null, when there is no role or EventUrl.
     */
    private ArrayList<BaseItem> getTodayEvents() {
        ArrayList<BaseItem> todayEventList = new ArrayList<>();
        SimpleDateFormat dayFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String today = dayFormatter.format(new Date(System.currentTimeMillis()));
        UserRole currentRole = CampusAffairs.getInstance().getPopupPreferences().getCurrentRole();
        if (null != currentRole) {
            EventUrl eventUrl = CampusAffairs.getInstance().getDatabaseHelper().getEventUrl(currentRole.getId());
            if (null != eventUrl)
                todayEventList = CampusAffairs.getInstance().getDatabaseHelper().getEventOccurrences(today, eventUrl.getId());
        }
        return todayEventList;
    }

    private ArrayList<BaseItem> getListEvents() {
        // The query runs only while the cache is null, so this usually returns what updateContent
        // stored; it can still return null.
        if (null == cachedListEvents) {
            UserRole currentRole = CampusAffairs.getInstance().getPopupPreferences().getCurrentRole();
            if (null != currentRole) {
                EventUrl eventUrl = CampusAffairs.getInstance().getDatabaseHelper().getEventUrl(currentRole.getId());
                if (null != eventUrl)
                    cachedListEvents = CampusAffairs.getInstance().getDatabaseHelper().getEventsByUrl(eventUrl.getId());
            }
        }
        return cachedListEvents;
    }

    private int getItemLayout() {
        switch (viewMode) {
            case 0:
                return R.layout.item_event_today;
            case 1:
                return R.layout.item_event_list;
            case 2:
                return R.layout.item_event_month;
        }
        // Any unknown mode falls back to the list layout.
        return R.layout.item_event_list;
    }

    private int getCheckedRadioId() {
        switch (viewMode) {
            case 0:
                return R.id.rbTodayEvent;
            case 1:
                return R.id.rbListEvent;
            case 2:
                return R.id.rbMonthEvent;
        }
        return R.id.rbListEvent;
    }

    private void scrollToNearestEvent() {
        if (eventAdapter == null) {
            return;
        }
        ArrayList<BaseItem> eventItems = eventAdapter.getItems();
        if (eventItems == null) {
            return;
        }
        UserRole currentRole = CampusAffairs.getInstance().getPopupPreferences().getCurrentRole();
        // Returns early when a role exists but has no EventUrl; with no role at all the scan still
        // runs.
        if (currentRole != null) {
            EventUrl eventUrl = CampusAffairs.getInstance().getDatabaseHelper().getEventUrl(currentRole.getId());
            if (eventUrl == null)
                return;
        }

        String today;
        if (viewMode == 2) {
            // Month mode compares against the first day of the current month, so the scroll lands
            // on the month's start rather than today.
            SimpleDateFormat dayFormatter = new SimpleDateFormat("yyyy-MM-01", Locale.US);
            today = dayFormatter.format(new Date(System.currentTimeMillis()));
        } else {
            SimpleDateFormat dayFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            today = dayFormatter.format(new Date(System.currentTimeMillis()));
        }
        // Appending midnight turns the day into a full timestamp string, compared as text with
        // each Contact's getDepartment(); the first item whose value is not earlier becomes the
        // scroll target.
        today = String.format("%s 00:00:00", today);

        int i = 0;
        // i lives outside the loop so that it equals the list size afterwards when no item
        // matched.
        for (i = 0; i < eventItems.size(); i++) {
            BaseItem item = eventItems.get(i);
            if (item instanceof Contact) {
                Contact contact = (Contact) item;
                if (today.compareTo(contact.getDepartment()) <= 0) {
                    ((LinearLayoutManager) eventList.getLayoutManager()).scrollToPositionWithOffset(i, 0);
                    break;
                }
            }
        }

        // When every event is before today, the list scrolls to the last item.
        if (i == eventItems.size())
            ((LinearLayoutManager) eventList.getLayoutManager()).scrollToPositionWithOffset(eventItems.size() - 1, 0);
    }

    private void showLoadingIfEmpty() {
        // Runs only when no list is cached: it shows the loading text, hides the list and tabs,
        // and creates the progress dialog once and reuses it.
        if (cachedListEvents == null || cachedListEvents.size() == 0) {
            emptyText.setText(getString(R.string.loading_message, getString(R.string.title_events)));
            emptyText.setVisibility(View.VISIBLE);
            eventList.setVisibility(View.GONE);
            eventTypeGroup.setVisibility(View.GONE);
            if (null == dialog) {
                dialog = new Dialog(getActivity());
                dialog.setCancelable(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.progressbar_dialog);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            if (loaded)
                dialog.show();
        }
    }

    //region ==View==
    private void showEvents(ArrayList<BaseItem> items) {
        int checkId;
        eventAdapter.setItemsWithViewType(items, getItemLayout());
        eventTypeGroup.setVisibility(View.VISIBLE);
        // For an empty result the generic empty text is replaced by the "NoEventsForToday"
        // argument when arguments exist, defaulting to an empty string.
        if (items.size() > 0) {
            eventList.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        } else {
            eventList.setVisibility(View.GONE);
            emptyText.setText(R.string.empty_events);
            emptyText.setVisibility(View.VISIBLE);
            if (getArguments() != null) {
                String msg = getArguments().getCharSequence("NoEventsForToday", "").toString();
                emptyText.setText(msg);
            }
        }
        // The radio button is checked only when it differs, because check() fires
        // onEventTypeChanged and would reload the list again.
        checkId = getCheckedRadioId();
        if (checkId != eventTypeGroup.getCheckedRadioButtonId()) {
            eventTypeGroup.check(checkId);
        }
        scrollToTop();
    }

    private void displayEvents(ArrayList<BaseItem> items, int viewMode) {
        this.viewMode = viewMode;
        // A fresh layout manager and adapter binding are set on every tab switch.
        eventList.setLayoutManager(new LinearLayoutManager(getActivity()));
        eventAdapter.setItemsWithViewType(items, getItemLayout());
        eventList.setAdapter(eventAdapter);
        // Unlike showEvents, this handles a null list, which getListEvents can return.
        if (items == null || items.size() <= 0) {
            eventList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            if (getArguments() != null) {
                String msg = getArguments().getCharSequence("NoEventsForToday", "").toString();
                emptyText.setText(msg);
            }
        } else {
            eventList.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
        scrollToTop();
    }

    private void onEventTypeChanged(int checkId) {
        if (R.id.rbTodayEvent == checkId) {
            displayEvents(getTodayEvents(), 0);
        } else if (R.id.rbListEvent == checkId) {
            displayEvents(getListEvents(), 1);
        } else if (R.id.rbMonthEvent == checkId) {
            // Month view reuses the list data and changes only the item layout.
            displayEvents(getListEvents(), 2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_events, container, false);
        viewMode = 1; // set default is list view
        eventTypeGroup = (EventRadioGroup) rootView.findViewById(R.id.rgEventType);
        eventTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                onEventTypeChanged(checkedId);
            }
        });
        emptyText = (TextView) rootView.findViewById(R.id.tvEmptyViewText);
        emptyText.setText(getString(R.string.loading_message, getString(R.string.title_events)));
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setRefreshState(true, true);
                requestData(CampusAffairs.getInstance().getPopupPreferences().getCurrentRoleId());
            }
        });

        //events list
        eventList = (RecyclerView) rootView.findViewById(R.id.rvEvents);
        eventList.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(getActivity(), R.drawable.line_divider)));
        eventList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts with the list layout because viewMode was just set to 1.
        eventAdapter = new InfiniteScrollAdapter(getActivity(), getItemLayout(), 1, null, eventList);
        eventList.setAdapter(eventAdapter);
        eventAdapter.setItemSelectedListener(this);
        // Stored data (or the loading text) is shown first, then a server refresh is requested.
        updateContent(false);
        requestData(CampusAffairs.getInstance().getPopupPreferences().getCurrentRoleId());
        return rootView;
    }

    @Override
    public void onChanged(int code, String message) {
        // A load error closes the progress dialog, shows the code and message in an error dialog,
        // and ends the refresh state.
        if (dialog != null)
            dialog.dismiss();
        showMessageDialog(1, code, getString(R.string.title_msgbox_error), message, 0, this);
        setRefreshState(false, true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewMode = 1; // set default is list view
    }
    //endregion

    @Override
    protected void updateContent(final boolean withEmptyMessage) {
        if (dialog != null)
            dialog.dismiss();

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayList<BaseItem> events = null;
                UserRole role = CampusAffairs.getInstance().getPopupPreferences().getCurrentRole();
                if (role != null) {
                    EventUrl eventUrl = CampusAffairs.getInstance().getDatabaseHelper().getEventUrl(role.getId());
                    if (eventUrl != null && !TextUtils.isEmpty(eventUrl.getUrl())) {
                        cachedListEvents = CampusAffairs.getInstance().getDatabaseHelper().getEventsByUrl(eventUrl.getId());
                        // Only today's view needs the occurrences query; otherwise events stays
                        // null and the cached list is shown.
                        if (viewMode == 0) {
                            SimpleDateFormat dayFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                            String today = dayFormatter.format(new Date(System.currentTimeMillis()));
                            events = CampusAffairs.getInstance().getDatabaseHelper().getEventOccurrences(today, eventUrl.getId());
                        }
                    } else {
                        // A role without a URL clears the cache so the empty branch runs; with no
                        // role the cache is left unchanged.
                        cachedListEvents = null;
                    }
                }

                if (cachedListEvents != null && cachedListEvents.size() > 0) {
                    showEvents(events == null ? cachedListEvents : events);
                } else {
                    // With no events the fragment returns to list mode, clears the adapter, and
                    // shows "EmptyMessage" or "LoadingMessage" depending on withEmptyMessage.
                    viewMode = 1;
                    eventAdapter.setItemsWithViewType(null, getItemLayout());
                    if (getArguments() != null) {
                        String msg = getArguments().getCharSequence(withEmptyMessage ? "EmptyMessage" : "LoadingMessage", "").toString();
                        emptyText.setText(msg);
                        emptyText.setVisibility(View.VISIBLE);
                    }
                    eventList.setVisibility(View.GONE);
                    eventTypeGroup.setVisibility(View.GONE);
                }
            }
        }, 150);
    }

    @Override
    public int getSectionId() {
        return 1;
    }

    @Override
    protected void scrollToTop() {
        // Scrolling happens only when the list is visible and has items, and it is posted so it
        // runs after layout.
        if (eventList != null
                && eventList.getVisibility() == View.VISIBLE
                && eventList.getAdapter() != null
                && eventList.getAdapter().getItemCount() > 0) {
            eventList.post(new Runnable() {
                @Override
                public void run() {
                    // Today's view goes to the top; the other views scroll to the nearest upcoming
                    // event.
                    if (R.id.rbTodayEvent == eventTypeGroup.getCheckedRadioButtonId()) {
                        eventList.scrollToPosition(0);
                    } else {
                        scrollToNearestEvent();
                    }
                }
            });
        }
    }

    //region == Request Data From Server ===
    @Override
    protected void requestData(final int roleId) {
        // The listener is set before the service starts so that onRefreshed and onChanged reach
        // this fragment; the service call waits 300 ms and runs only when loaded is true.
        CampusAffairs.getInstance().getDatabaseHelper().setBrochureListener(this);
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loaded)
                    MainService.startAction(getActivity(), 5, roleId);
            }
        }, 300);
    }

    @Override
    public void onItemSelected(int position) {
        // Every list item is treated as a Contact, and its favorite flag is passed on as the
        // "FromOccurrence" extra.
        Contact event = (Contact) eventAdapter.getItem(position);
        Intent eventDetailsIntent = new Intent(getActivity(), EventDetailsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("EventId", event.getId());
        bundle.putBoolean("FromOccurrence", event.isFavorite());
        eventDetailsIntent.putExtras(bundle);
        getActivity().startActivity(eventDetailsIntent);
    }

    @Override
    public void onRefreshed() {
        UserRole role = CampusAffairs.getInstance().getPopupPreferences().getCurrentRole();
        if (role != null) {
            EventUrl eventUrl = CampusAffairs.getInstance().getDatabaseHelper().getEventUrl(role.getId());
            if (eventUrl != null && !TextUtils.isEmpty(eventUrl.getUrl())) {
                // The downloader receives the file name "basic.ics", the role's URL, the role id
                // as a string, and a reload flag that is true while a pull-to-refresh is active.
                Intent intent = new Intent(getActivity(), EventsDownloaderService.class);
                intent.putExtra("filename", "basic.ics");
                intent.putExtra("urlpath", eventUrl.getUrl());
                intent.putExtra("roleid", "" + role.getId());
                intent.putExtra("reload", swipeRefreshLayout.isRefreshing());
                getActivity().startService(intent);
                // The loading state appears only when nothing is cached yet.
                showLoadingIfEmpty();
            } else {
                // With no URL the empty message is shown and refreshing stops; with no role
                // nothing happens.
                updateContent(true);
                setRefreshState(false, true);
            }
        }
    }
    //endregion

    @Override
    public void onResume() {
        super.onResume();
        setRefreshState(false, true);
        // The listener is registered again because onPause cleared it.
        CampusAffairs.getInstance().getDatabaseHelper().setBrochureListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (dialog != null)
            dialog.dismiss();
        setRefreshState(false, false);
        // Clearing the listener keeps download callbacks from reaching a paused fragment.
        CampusAffairs.getInstance().getDatabaseHelper().setBrochureListener(null);
    }
}
