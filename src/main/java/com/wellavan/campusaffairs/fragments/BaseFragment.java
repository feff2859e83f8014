/*
 * Base class for the pull-to-refresh section fragments hosted by MainActivity. Subclasses supply
 * four things: content drawing (updateContent), data fetching for a role (requestData), scrolling
 * (scrollToTop) and a fixed section id (getSectionId). They also assign swipeRefreshLayout in
 * their views. The loaded flag is set by refreshContent and by visibility changes, and it decides
 * whether error dialogs from showMessageDialog appear at all. refreshContent recomputes the
 * navigation menu dot from per-role notification settings, marks the fragment loaded, resets the
 * spinner and ends by asking the subclass for fresh data for the current role.
 */
package com.wellavan.campusaffairs.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;

import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.MainActivity;
import com.wellavan.campusaffairs.cache.NotificationSettings;
import com.wellavan.campusaffairs.util.AppConfig;

import java.util.Arrays;

public abstract class BaseFragment extends Fragment implements MessageDialogFragment.FragmentCallbacks {
    /**
     * Turned true by refreshContent and set to the visibility in setUserVisibleHint; while false,
     * showMessageDialog shows nothing for codes that reach the section check.
     */
    public boolean loaded = false;
    /**
     * Assigned by subclasses in onCreateView; while null, setRefreshState does nothing and
     * isRefreshing returns false.
     */
    public SwipeRefreshLayout swipeRefreshLayout = null;
    protected Dialog dialog = null;
    private int currentPosition = -1;

    /**
     * Marks fragment 1 read on the host; under any host other than MainActivity this does nothing.
     */
    private void dismissEventsDialog() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).markFragmentRead(1);
        }
    }

    /**
     * Filters a reported code before any dialog appears; under a host that is not MainActivity
     * nothing at all happens.
     */
    protected void showMessageDialog(
            final int sourceSection,
            final int errorCode,
            String title,
            String message,
            final int callbackCode,
            final MessageDialogFragment.FragmentCallbacks callbacks) {
        if (getActivity() instanceof MainActivity) {

            // Code 110 redraws the content with the empty message instead of showing a dialog.
            if (errorCode == 110) {
                updateContent(true);
                return;
            }

            // Code 65286 starts a data request for role id 0 instead of showing a dialog.
            if (errorCode == 65286) {
                requestData(0);
                return;
            }

            if (errorCode == 108) {
                return;
            }

            final MainActivity activity = (MainActivity) getActivity();
            boolean isCurrentSection = isCurrentSection(activity.getCurrentFragmentId(), sourceSection);
            // A message is shown only for the section currently on screen, and only once this
            // fragment is loaded.
            if (!isCurrentSection || !loaded) {
                return;
            }

            switch (errorCode) {
                case 65281:
                case 65283:
                    // These two codes reach the user only from section 5 or during a pull refresh;
                    // for example, section 6 with the spinner stopped returns silently.
                    if (sourceSection != 5 && !isRefreshing()) {
                        return;
                    }
                    break;
                case 65282:
                    // show this message at most once every two minutes
                    long lastMessageShownTime = CampusAffairs
                            .getInstance().getPopupPreferences()
                            .getNoInternetMessageShownTime();
                    // The value -1 means the message was never shown. Example: last shown 90000 ms
                    // ago gives 90000 < 120000, so it is suppressed; 130000 ms ago lets it
                    // through.
                    if (lastMessageShownTime != -1) {
                        long timeDifference = System.currentTimeMillis() - lastMessageShownTime;
                        if (timeDifference < 120000L) {
                            return;
                        }
                    }

                    // The time is stored before the dialog opens, so a second report within two
                    // minutes is dropped even if this dialog is still up.
                    CampusAffairs
                            .getInstance()
                            .getPopupPreferences()
                            .setNoInternetMessageShownTime(
                                    System.currentTimeMillis());
                    break;
            }

            AppConfig.showMessageDialog(activity, title, message,
                    callbackCode, false, callbacks);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance is kept across configuration changes, so fields such as loaded and
        // dialog survive a rotation.
        setRetainInstance(true);
    }

    protected abstract void updateContent(boolean withEmptyMessage);

    public void setRefreshState(final boolean refreshing, final boolean enabled) {
        if (swipeRefreshLayout == null || getActivity() == null) {
            return;
        }

        // Callers need not be on the UI thread; the view changes are posted to it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(refreshing);
                swipeRefreshLayout.setEnabled(enabled);
                // The fully off state, used while paused, also drops the drawing cache and stops
                // running animations.
                if (!refreshing && !enabled) {
                    swipeRefreshLayout.destroyDrawingCache();
                    swipeRefreshLayout.clearAnimation();
                }
            }
        });
    }

    protected boolean isCurrentSection(int currentSection, int targetSection) {
        return currentSection == targetSection;
    }

    public boolean isRefreshing() {
        return swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing();
    }

    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void requestCurrentData() {
        int roleId = CampusAffairs.getInstance().getPopupPreferences().getCurrentRoleId();
        // -1 means no role is selected, and then no request is made.
        if (roleId != -1) {
            requestData(roleId);
        }
    }

    public void showLoading() {
        updateContent(true);
        setRefreshState(false, true);
    }

    public void refreshContent() {
        if (getActivity() != null) {
            int roleId = CampusAffairs.getInstance().getPopupPreferences().getCurrentRoleId();
            if (roleId != -1) {
                NotificationSettings settings = new NotificationSettings(getActivity().getApplicationContext());
                boolean arrived = settings.isNotifArrived(roleId);

                // Refreshing section 2 clears the role's arrival flag, but arrived still holds the
                // value read just before.
                if (getSectionId() == 2 && arrived) {
                    settings.setNotifArrived(roleId, false);
                }

                boolean hasAnnouncement = Arrays.asList(CampusAffairs.getInstance()
                        .getPopupPreferences()
                        .getRole(roleId)
                        .getSettings()
                ).contains(2);

                // The dot needs an arrival and setting 2 on the role, and it is never shown while
                // section 2 is being refreshed.
                boolean showMenuDot = arrived && hasAnnouncement
                        && getSectionId() != 2;

                String currentIconName = settings.getNavResId(roleId);

                // The icon name is stored per role, and the activity is told only on a change.
                // Example: dot wanted and stored name "ic_menu_24dp" means the red-dot name is
                // stored and updateMenuDot(true) is called.
                if ((showMenuDot && !currentIconName.equalsIgnoreCase("ic_menu_with_red_dot_24dp"))
                        || (!showMenuDot && !currentIconName.equalsIgnoreCase("ic_menu_24dp"))) {
                    settings.setNavResId(roleId,
                            showMenuDot ? "ic_menu_with_red_dot_24dp" : "ic_menu_24dp");

                    ((MainActivity) getActivity()).updateMenuDot(showMenuDot);
                }
            }
        }

        // These steps run even without an activity; requestCurrentData comes last, so a new fetch
        // follows the spinner reset and scroll.
        loaded = true;
        setRefreshState(false, true);
        dismissEventsDialog();
        scrollToTop();
        requestCurrentData();
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onPositiveButtonClick(int code) {

    }

    public abstract int getSectionId();

    @Override
    public void onNegativeButtonClick(int code) {
    }

    protected abstract void scrollToTop();

    protected abstract void requestData(int roleId);

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    /**
     * When getFragmentManager() returns null nothing happens, not even the super call. Otherwise loaded follows
     * visibility, and becoming visible scrolls to the top.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (getFragmentManager() != null) {
            super.setUserVisibleHint(isVisibleToUser);
            loaded = isVisibleToUser;
            setRefreshState(false, true);
            if (loaded) {
                scrollToTop();
            }
        }
    }

}
