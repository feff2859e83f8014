/*
 * Shows the notification list for the current user role, reading notices from the local database
 * and asking a background service to refresh them. onCreateView builds the swipe-to-refresh list,
 * sets refreshPending, clears the posted system notification, then calls updateContent and
 * requestData. requestData registers this fragment as the database helper's event listener and
 * starts service action 6 after 250 ms. The helper answers through onRefreshed or onChanged, which
 * set refreshPending again and schedule a reload. loadNotifications reloads only while
 * refreshPending is true and clears it afterwards, so each reload needs a new trigger.
 */
package com.wellavan.campusaffairs.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.MainActivity;
import com.wellavan.campusaffairs.MainService;
import com.wellavan.campusaffairs.NotificationDetailsActivity;
import com.wellavan.campusaffairs.adapter.InfiniteScrollAdapter;
import com.wellavan.campusaffairs.cache.CacheController;
import com.wellavan.campusaffairs.cache.NotificationSettings;
import com.wellavan.campusaffairs.model.Attachment;
import com.wellavan.campusaffairs.model.BaseItem;
import com.wellavan.campusaffairs.model.Notice;
import com.wellavan.campusaffairs.model.UserRole;

import java.util.ArrayList;

public class NotificationsFragment extends BaseFragment implements InfiniteScrollAdapter.OnItemActionListener, CacheController.EventListener {

    private TextView emptyView;
    /**
     * Chooses between the empty-list message and the loading message when the list is empty. It is
     * set by updateContent.
     */
    private boolean showEmptyMessage;
    /**
     * Static, so it is shared by every instance of this fragment. A reload runs only while it is
     * true.
     */
    private static boolean refreshPending = false;
    private RecyclerView notificationList;
    private InfiniteScrollAdapter adapter;

    /**
     * Posts the reload on a Handler for the current thread after delay ms. The runnable does
     * nothing unless a role is set, its id is not -1 and a refresh is pending. It syncs the left
     * menu only while the fragment is visible, then replaces the adapter items and switches
     * between the list and the empty text.
     */
    private void loadNotifications(long delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UserRole role = CampusAffairs.getInstance().getPopupPreferences().getCurrentRole();
                if (role != null && role.getId() != -1 && refreshPending) {
                    if (NotificationsFragment.this.isVisible()) {
                        NotificationsFragment.this.selectFeed(role.getId());
                    }
                    ArrayList<BaseItem> notifications = CampusAffairs.getInstance().getDatabaseHelper().getAllNotifications(role.getId());
                    NotificationsFragment.this.adapter.setItems(notifications);
                    if (NotificationsFragment.this.adapter.getItemCount() > 0) {
                        NotificationsFragment.this.emptyView.setVisibility(View.GONE);
                        NotificationsFragment.this.notificationList.setVisibility(View.VISIBLE);
                    } else {
                        if (NotificationsFragment.this.getArguments() != null) {
                            // showEmptyMessage picks the text: the empty message after a completed
                            // refresh, the loading message otherwise.
                            String emptyString = NotificationsFragment.this.getArguments().getCharSequence(NotificationsFragment.this.showEmptyMessage ? "EmptyMessage" : "LoadingMessage", "").toString();
                            NotificationsFragment.this.emptyView.setText(emptyString);
                        }
                        NotificationsFragment.this.emptyView.setVisibility(View.VISIBLE);
                        NotificationsFragment.this.notificationList.setVisibility(View.GONE);
                    }
                    // Clearing the flag means further updateContent calls without a new trigger do
                    // not reload again.
                    NotificationsFragment.refreshPending = false;
                }
            }
        }, delay);
    }

    /**
     * Any exception, including a failed cast when the host is not MainActivity, is swallowed, so
     * syncing the menu never breaks the caller.
     */
    private void selectFeed(int roleId) {
        try {
            MainActivity activity = (MainActivity) this.getActivity();
            if (activity != null) {
                activity.selectLeftMenuItem(roleId);
            }
        } catch (Exception ex) {
            // Do nothing
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

            @Override
            public void onRefresh() {
                // A pull-to-refresh shows the spinner and asks the service for the current role's
                // data. The spinner is stopped in onRefreshed or onChanged.
                NotificationsFragment.this.setRefreshState(true, true);
                NotificationsFragment.this.requestData(CampusAffairs.getInstance().getPopupPreferences().getCurrentRoleId());

            }
        });
        notificationList = (RecyclerView) view.findViewById(R.id.rvNotifs);
        emptyView = (TextView)view.findViewById(R.id.tvEmptyViewText);
        // The empty text starts as the loading message with the section title filled in.
        emptyView.setText(this.getString(R.string.loading_message, new Object[]{this.getString(R.string.title_notifications)}));
        adapter = new InfiniteScrollAdapter(this.getActivity(), R.layout.item_notif, 2, null, notificationList);
        notificationList.setAdapter(adapter);
        notificationList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter reports item taps back through onItemAction.
        adapter.setItemActionListener(NotificationsFragment.this);
        // Set before updateContent so the first scheduled load is allowed to run.
        refreshPending = true;
        // Opening the list cancels system notification id 0 and clears the stored earlier
        // notification messages.
        NotificationManager notificationManager = (NotificationManager) this.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);
        NotificationSettings notifsSettings = new NotificationSettings(this.getActivity().getApplicationContext());
        notifsSettings.clearPreviousNotifMsgs();
        // Shows what is already in the database, with the loading message, before asking the
        // service for fresh data.
        updateContent(false);
        requestData(CampusAffairs.getInstance().getPopupPreferences().getCurrentRoleId());
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For any request or result code, for example on return from the details screen, the left
        // menu is synced again to the current role.
        super.onActivityResult(requestCode, resultCode, data);
        UserRole role = CampusAffairs.getInstance().getPopupPreferences().getCurrentRole();
        if (role != null && role.getId() != -1) {
            selectFeed(role.getId());
        }
    }

    @Override
    public void onItemAction(int action, int pos, BaseItem item) {
        // Taps that arrive with no adapter or no item are ignored.
        if (adapter == null || item == null) {
            return;
        }
        if (item instanceof Notice) {
            Notice notice = (Notice)item;
            // The notice is marked read and its row redrawn before the details screen opens. That
            // screen gets the notice id, and getSectionId() (2) is the request code.
            notice.setReadAndNotify(true);
            adapter.notifyItemChanged(pos);
            Intent intent = new Intent(this.getActivity(), NotificationDetailsActivity.class);
            Bundle args = new Bundle();
            args.putLong(NotificationDetailsFragment.notificationIdKey, notice.getId());
            intent.putExtras(args);
            this.startActivityForResult(intent, this.getSectionId());
        } else if (item instanceof Attachment && ((Attachment)item).isSelected()) {
            // A selected attachment marks every unseen notice as seen.
            this.markAllSeen();
        }
    }

    @Override
    public void onChanged(int code, String message) {
        // An error reply still sets refreshPending and stops the spinner, then shows the code and
        // message text in an error dialog.
        refreshPending = true;
        setRefreshState(false, true);
        showMessageDialog(2, code, getString(R.string.title_msgbox_error), message, 0, this);
        // For code 108 with an empty list, the loading text is replaced by the empty message.
        if (code == 108 && adapter != null && adapter.getItemCount() <= 0 && getArguments() != null && emptyView != null) {
            String emptyString = getArguments().getCharSequence("EmptyMessage", "").toString();
            emptyView.setText(emptyString);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    protected void updateContent(boolean withEmptyMessage) {
        // The load is posted before showEmptyMessage is set. This is still correct because the
        // runnable reads the flag 500 ms later.
        loadNotifications(500);
        showEmptyMessage = withEmptyMessage;
    }

    /**
     * Marks only position 0, and only when it holds a Notice.
     */
    public void markFirstItemRead() {
        if (adapter.getItemCount() > 0) {
            BaseItem item = adapter.getItem(0);
            if (item != null && item instanceof Notice) {
                Notice notice = (Notice)item;
                notice.setReadAndNotify(true);
                adapter.notifyItemChanged(0);
            }
        }
    }

    /**
     * Acts only when the database reports unseen notices for the current role. It then calls
     * markNotificationSeen with a null first argument, flags each Notice row in the adapter as
     * read and redraws it. Any exception is swallowed.
     */
    public void markAllSeen() {
        try {
            UserRole role = CampusAffairs.getInstance().getPopupPreferences().getCurrentRole();
            if (role != null && role.getId() != -1) {
                int unreadCount = CampusAffairs.getInstance().getDatabaseHelper().getUnseenNotificationCount(role.getId());
                if (unreadCount > 0) {
                    CampusAffairs.getInstance().getDatabaseHelper().markNotificationSeen(null, role.getId());
                    if (adapter.getItems() != null) {
                        for (int i = 0; i < adapter.getItemCount(); i ++) {
                            if (adapter.getItem(i) instanceof Notice) {
                                ((Notice)adapter.getItems().get(i)).setRead(true);
                                adapter.notifyItemChanged(i);
                            }
                        }
                    }
                }
            }
        } catch(Exception ex) {
            // Do nothing
        }
    }

    @Override
    public int getSectionId() {
        // Section id 2 is also the request code used for the details screen.
        return 2;
    }

    @Override
    protected void scrollToTop() {
        // Scrolls only when the list is shown and not empty. The scroll is posted so it runs after
        // pending layout work.
        if (notificationList != null && notificationList.getVisibility() == View.VISIBLE) {
            if (notificationList.getAdapter() != null && notificationList.getAdapter().getItemCount() > 0) {
                 notificationList.post(new Runnable() {
                    @Override
                    public void run() {
                        NotificationsFragment.this.notificationList.scrollToPosition(0);
                    }
                });
            }
        }
    }

    @Override
    protected void requestData(int roleId) {
        // The listener is registered before the service starts, so onRefreshed or onChanged can
        // reach this fragment, and onStop removes it. Service action 6 starts 250 ms later with
        // the given role id.
        CampusAffairs.getInstance().getDatabaseHelper().setEventListener(this);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainService.startAction(NotificationsFragment.this.getActivity(), 6, roleId);
            }
        }, 250);
    }

    @Override
    public void onRefreshed() {
        // Sets the flag and passes true, so an empty result shows the empty message instead of the
        // loading message.
        refreshPending = true;
        updateContent(true);
        setRefreshState(false, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming stops any spinner and registers the listener again, because onStop removed it.
        // The reload asked for here still runs only if refreshPending is true.
        setRefreshState(false, true);
        CampusAffairs.getInstance().getDatabaseHelper().setEventListener(this);
        if (loaded) {
            updateContent(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing stops any spinner.
        setRefreshState(false, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the database helper's listener so it no longer points at this fragment while
        // stopped.
        CampusAffairs.getInstance().getDatabaseHelper().setEventListener(null);
    }
}
