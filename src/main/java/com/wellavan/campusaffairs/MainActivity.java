/*
 * Runs the main screen: a toolbar with a left navigation drawer, a ViewPager of screens chosen by
 * the current user role, and a separate body container used only for the settings screen. Drawer
 * choices arrive through the NavigationListener callbacks and go through navigateToMenu, which
 * shows settings, opens an external link, or pages the pager. currentFragmentId holds the shown
 * screen id and feeds the title, the refresh-on-download check and the red-dot logic. While
 * resumed, a local broadcast receiver reacts to notification arrivals and event downloads, and the
 * red dot state is recomputed from the selected role and written back to per-role notification
 * settings.
 */
package com.wellavan.campusaffairs;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.campusaffairs.acmecampus.R;
import com.facebook.FacebookSdk;
import com.wellavan.campusaffairs.adapter.ScreenPagerAdapter;
import com.wellavan.campusaffairs.cache.NotificationSettings;
import com.wellavan.campusaffairs.fragments.BaseFragment;
import com.wellavan.campusaffairs.fragments.LeftMenuFragment;
import com.wellavan.campusaffairs.fragments.NotificationsFragment;
import com.wellavan.campusaffairs.fragments.SettingsFragment;
import com.wellavan.campusaffairs.model.Room;
import com.wellavan.campusaffairs.model.UserRole;

import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener,
        LeftMenuFragment.NavigationListener {

    public static String TAG = "MainActivity";

    /**
     * Bundle key under which currentFragmentId is saved in onSaveInstanceState and read back in
     * onCreate.
     */
    private static String KEY_SCREEN_ID = "screen_id";

    private FrameLayout bodyContainer;
    private ActionBarDrawerToggle drawerToggle;
    private LeftMenuFragment leftMenu;
    /**
     * Holds a screen id, not a pager index, and is -1 until a screen is chosen or restored.
     * navigateToMenu sets it even for link ids 31 to 33, which open another app and leave the
     * pager as it was.
     */
    private int currentFragmentId = -1;
    /**
     * Counts presses toward the two that onBackPressed needs before it leaves; it is reset only
     * when the activity actually goes back.
     */
    private int backPressCount = 0;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private ViewPager viewPager;
    private ScreenPagerAdapter pagerAdapter;
    /**
     * Registered in onResume and unregistered in onPause, so it only gets broadcasts while the
     * activity is in the foreground; actions are matched ignoring case.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction()
                        .equalsIgnoreCase("notifaction.arrived")) {
                    refreshNotificationState();
                } else if (intent.getAction()
                        .equalsIgnoreCase("events.downloaded")) {
                    refreshFragmentOnEvent(intent);
                }
            }
        }
    };

    /**
     * Picks the app link string when the given package is installed and enabled, otherwise the web
     * link; a package that is not installed throws NameNotFoundException, which also yields the
     * web link.
     */
    private String resolveAppLink(String packageName, int appRes, int webRes) {
        try {
            return getPackageManager().getApplicationInfo(packageName, 0).enabled
                    ? getString(appRes) : getString(webRes);
        } catch (PackageManager.NameNotFoundException e) {
            return getString(webRes);
        }
    }

    /**
     * Posts the change to the UI thread, so it can be called from any thread; it does nothing
     * while there is no support action bar.
     */
    private void setToolbarTitle(final CharSequence title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(title);
                }
            }
        });
    }

    /**
     * Acts only when screen id 1 is current and the visible pager page also reports section 1:
     * that page drops its dialog and shows its loading state. Any exception from the adapter or
     * fragment is caught and ignored.
     */
    private void refreshFragmentOnEvent(Intent intent) {
        try {
            if (currentFragmentId == 1) {
                BaseFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
                if (fragment != null
                        && fragment.getSectionId() == 1) {
                    fragment.dismissDialog();
                    fragment.showLoading();
                }
            }
        } catch (Exception e) {

        }
    }

    private void setHomeAsUp(boolean homeUp) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(homeUp);
        }
    }

    /**
     * Has no effect until setupDrawer has created drawerToggle.
     */
    private void setMenuIcon(int drawable) {
        if (drawerToggle != null) {
            drawerToggle.setHomeAsUpIndicator(ResourcesCompat.getDrawable(
                    getResources(), drawable, getTheme()));
        }
    }


    /**
     * Stores menuId as the current screen before branching: id 8 shows settings in the body
     * container, 31 to 33 open an external link, and any other id is mapped to a pager position.
     * Every branch ends with a relayout and a rebuilt options menu.
     */
    private void navigateToMenu(int menuId) {

        setCurrentFragmentId(menuId);

        if (menuId == 8) {
            pagerAdapter.resetPrimaryPosition();
            // The pager is hidden instead of paged; the settings fragment goes into the body
            // container under the tag that showPage uses to find and remove it.
            viewPager.setVisibility(View.GONE);
            bodyContainer.setVisibility(View.VISIBLE);

            SettingsFragment settingsFragment = new SettingsFragment();
            setToolbarTitle(getString(R.string.title_settings));
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container_body, settingsFragment, "SettingsFragment");
            transaction.commit();
        } else if (menuId == 31
                || menuId == 32
                || menuId == 33) {
            openSocialLink(menuId);
        } else {
            showPage(pagerAdapter.getPositionForScreen(menuId));
        }

        refreshDecorView();
        invalidateOptionsMenu();
    }

    /**
     * Ids 31, 32 and 33 each map to one package and its app or web link; any other id leaves the
     * link empty, so nothing opens. If no activity can handle the URI, the exception is caught and
     * ignored.
     */
    private void openSocialLink(int socialMediaId) {
        String socialMediaLink = "";
        switch (socialMediaId) {
            case 31:
                socialMediaLink = resolveAppLink("com.facebook.katana",
                        R.string.facebook_app_link, R.string.facebook_link);
                break;
            case 32:
                socialMediaLink = resolveAppLink("com.twitter.android",
                        R.string.twitter_app_link, R.string.twitter_link);
                break;
            case 33:
                socialMediaLink = resolveAppLink("com.instagram.android",
                        R.string.instagram_app_link, R.string.instagram_link);
                break;
        }

        if (!TextUtils.isEmpty(socialMediaLink)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(socialMediaLink));
                startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Removes the settings fragment if it is attached, swaps which container is visible, and jumps
     * to the position without animation. The title comes from the adapter's page title for that
     * position.
     */
    private void showPage(int position) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment settingsFragment = fragmentManager.findFragmentByTag("SettingsFragment");
        if (settingsFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(settingsFragment);
            transaction.commit();
        }
        bodyContainer.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        viewPager.setCurrentItem(position, false);
        setToolbarTitle(pagerAdapter.getPageTitle(position));
    }

    private void prepareLayout() {

    }

    /**
     * Registers this activity as the page-change listener, so onPageSelected keeps
     * currentFragmentId in step when the user swipes. If the layout has no pager view, the adapter
     * is built but never attached.
     */
    private void setupPager() {
        pagerAdapter = new ScreenPagerAdapter(getSupportFragmentManager(), getApplicationContext());
        viewPager = (ViewPager) findViewById(R.id.pager_container);
        if (viewPager != null) {
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(this);
        }
    }

    /**
     * Rebuilds the pager only when the role id or its screen list differs from what the adapter
     * holds. Arrays.equals depends on order, so for the same role, screens {1,2} against {2,1}
     * still count as a change and trigger a rebuild.
     */
    private void refreshPagerFromSession() {
        UserRole userRole = CampusAffairs.getInstance().getPopupPreferences()
                .getCurrentRole();
        if (userRole != null) {
            Integer[] oldScreens = pagerAdapter.getScreenIds();
            Integer[] newScreens = userRole.getSettings();
            if (pagerAdapter.getRoleId() != userRole.getId()
                    || !Arrays.equals(oldScreens, newScreens)) {
                // The adapter is detached before its screens are cleared and attached again after,
                // so the pager reloads every page from the new list.
                viewPager.setAdapter(null);
                pagerAdapter.clearScreens();
                pagerAdapter.setScreens(userRole.getId(), newScreens);
                viewPager.setAdapter(pagerAdapter);
                // A limit of count minus one keeps every page alive: 4 screens give a limit of 3.
                // With no screens the limit is 1.
                if (pagerAdapter.getCount() >= 1) {
                    viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
                } else {
                    viewPager.setOffscreenPageLimit(1);
                }
                // Falls back to the settings screen when the role has no screens
                int menuId = 8;
                if (newScreens != null && newScreens.length != 0) {
                    // The role's first screen becomes the one shown; an empty or null list keeps
                    // the settings id 8.
                    menuId = newScreens[0];
                }
                navigateToMenu(menuId);
            }
        }
    }

    /**
     * Asks MainService to run action code 2 for the selected role; the overload used also sends an
     * empty action data string and login type 1.
     */
    private void startSyncService() {
        int roleId = CampusAffairs.getInstance().getPopupPreferences().getSelectedRoleId();
        MainService
                .startAction(this, 2, roleId);
    }

    private void sendRegisterBroadcast() {
        try {
            // The action name is prefixed with this package's name; FLAG_INCLUDE_STOPPED_PACKAGES
            // lets receivers in stopped apps get it too. Exceptions are caught and ignored.
            Intent registerIntent = new Intent(getPackageName() + ".gcm.action.REGISTER");
            registerIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            sendBroadcast(registerIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Navigates to the room's id, narrowed from its getter to an int. A role change restarts sync
     * and sends the register broadcast, and the drawers close only when launchUpdates is true.
     */
    @Override
    public void onNavItemSelected(Room room, boolean isRoleChange,
                                  boolean launchUpdates) {
        if (room != null) {
            navigateToMenu((int) room.getId());
        }
        if (isRoleChange) {
            startSyncService();
            sendRegisterBroadcast();
        }
        if (launchUpdates) {
            drawerLayout.closeDrawers();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int pageIndex) {
        // Swipes do not go through navigateToMenu, so the current screen id and title are
        // refreshed here from the adapter.
        currentFragmentId = pagerAdapter.getScreenId(pageIndex);
        setToolbarTitle(pagerAdapter.getPageTitle(pageIndex));
        invalidateOptionsMenu();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Only changes the icon shown; the stored icon name is handled by refreshNotificationState and
     * setupDrawer.
     */
    public void updateMenuDot(boolean redDot) {
        setMenuIcon(redDot ? R.drawable.ic_menu_with_red_dot_24dp
                : R.drawable.ic_menu_24dp);
    }

    /**
     * Does nothing before setupDrawer has found the left menu.
     */
    public void selectLeftMenuItem(int roleId) {
        if (leftMenu != null) {
            leftMenu.updateBadgeCount(roleId, false);
        }
    }

    /**
     * Dismisses the dialog of the first pager page whose section id equals screenId and then
     * stops; exceptions are caught and ignored.
     */
    public void markFragmentRead(int screenId) {
        try {
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                BaseFragment fragment = pagerAdapter.getFragment(i);
                if (fragment != null
                        && fragment.getSectionId() == screenId) {
                    fragment.dismissDialog();
                    break;
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Hides the keyboard when a touch ends or moves outside the focused EditText, skipping classes
     * under android.webkit. The raw screen point is moved into the view's parent coordinates: for
     * a view with left 20 drawn at screen x 100, a touch at raw x 90 gives x = 90 + 20 - 100 = 10,
     * which is less than 20, so it counts as outside. The event is always passed on.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View view = getCurrentFocus();
        if (view != null
                && (ev.getAction() == MotionEvent.ACTION_UP || ev
                .getAction() == MotionEvent.ACTION_MOVE)
                && view instanceof EditText
                && !view.getClass().getName().startsWith("android.webkit.")) {
            int[] screenCoords = new int[2];
            view.getLocationOnScreen(screenCoords);
            float x = ev.getRawX() + view.getLeft() - screenCoords[0];
            float y = ev.getRawY() + view.getTop() - screenCoords[1];
            if (x < view.getLeft() || x > view.getRight() || y < view.getTop()
                    || y > view.getBottom()) {
                hideKeyboard();
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    public void setCurrentFragmentId(int sectionId) {
        this.currentFragmentId = sectionId;
    }

    /**
     * Must run after setContentView, since it looks up the toolbar, the drawer and the left-menu
     * fragment from the layout. The built-in drawer indicator is turned off; the toolbar's
     * navigation click toggles the drawer itself and shows the per-role stored icon.
     */
    public void setupDrawer() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setHomeAsUp(true);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
                if (leftMenu != null) {
                    leftMenu.disableAutoSelect();
                    // Opening the drawer also starts a sync for the selected role, but only once
                    // the left menu exists.
                    startSyncService();
                }
                hideKeyboard();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Fades the toolbar as the drawer opens: an offset of 1 (fully open) gives alpha
                // 0.5, and an offset of 0 gives 1.
                toolbar.setAlpha(1 - slideOffset / 2);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(false);

        NotificationSettings settings = new NotificationSettings(getApplicationContext());
        int roleId = CampusAffairs.getInstance().getPopupPreferences().getSelectedRoleId();
        // A negative id such as -1 (no role selected) reads the icon setting stored under role 0.
        if (roleId < 0) {
            roleId = 0;
        }
        String navIconName = settings.getNavResId(roleId);

        // Any stored name other than the plain icon name, ignoring case, shows the red-dot icon.
        int menuIconRes = navIconName.equalsIgnoreCase("ic_menu_24dp") ?
                R.drawable.ic_menu_24dp : R.drawable.ic_menu_with_red_dot_24dp;
        setMenuIcon(menuIconRes);
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }
            }
        });
        drawerLayout.addDrawerListener(drawerToggle);
        // Posted to the drawer's message queue so syncState runs after the drawer's pending layout
        // work.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        // The left menu must be in the layout; setting this activity as its listener routes
        // onNavItemSelected and onRoleChanged here.
        leftMenu = (LeftMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_left_menu);
        leftMenu.setListener(this);
    }

    /**
     * The notifications screen counts as hidden when the role has screen 2 but 2 is not current,
     * and the dot shows only when it is hidden and a notification has arrived. For example, with
     * screens {1,2}, current screen 1 and an arrival flag set, the dot appears and a stored plain
     * name is rewritten to the red-dot name; with current screen 2 the plain icon returns and the
     * arrival flag is cleared.
     */
    public void refreshNotificationState() {

        int roleId = CampusAffairs.getInstance().getPopupPreferences().getSelectedRoleId();
        UserRole role = CampusAffairs.getInstance().getPopupPreferences().getRole(roleId);
        // -1 means no role is selected, and nothing changes; nor does a role with no screens.
        if (roleId != -1 && role != null) {
            List<Integer> screenIds = Arrays.asList(role.getSettings());

            boolean notificationsTabHidden = (screenIds.contains(2) && currentFragmentId != 2);
            NotificationSettings settings = new NotificationSettings(getApplicationContext());
            String navIconName = settings.getNavResId(roleId);
            boolean notifArrived = settings.isNotifArrived(roleId);
            boolean showRedDot = notificationsTabHidden && notifArrived && screenIds.contains(2);
            updateMenuDot(showRedDot);

            // Writes the name only when it disagrees with the hidden state. When the screen is
            // hidden but nothing has arrived, the plain name is written, and this branch is
            // entered again on the next call.
            if ((notificationsTabHidden && !navIconName.equalsIgnoreCase("ic_menu_with_red_dot_24dp"))
                    || !notificationsTabHidden && !navIconName.equalsIgnoreCase("ic_menu_24dp")) {
                if (notificationsTabHidden && notifArrived && screenIds.contains(2)) {
                    navIconName = "ic_menu_with_red_dot_24dp";
                } else {
                    navIconName = "ic_menu_24dp";
                }
                settings.setNavResId(roleId, navIconName);
            }

            // Once the notifications screen is current, or the role lacks it, the arrival flag is
            // cleared so the dot does not come back on later checks.
            if (!notificationsTabHidden && notifArrived) {
                settings.setNotifArrived(roleId, false);
            }
        }
    }

    @Override
    public void onRoleChanged() {

        // The pager is rebuilt first, so that the red-dot check sees the current screen id that
        // navigateToMenu has just set.
        refreshPagerFromSession();
        refreshNotificationState();

    }

    /**
     * Forces a relayout, a drawable-state refresh and a redraw of the whole window.
     */
    public void refreshDecorView() {
        getWindow().getDecorView().requestLayout();
        getWindow().getDecorView().refreshDrawableState();
        getWindow().getDecorView().invalidate();
    }

    public int getCurrentFragmentId() {
        return currentFragmentId;
    }

    /**
     * The toast shows on both of the first two presses, because the check comes before the
     * increment. The second press brings the count to 2, resets it and performs the default back.
     */
    @Override
    public void onBackPressed() {
        if (backPressCount < 2) {
            Toast.makeText(this, getString(R.string.app_exit_message),
                    Toast.LENGTH_SHORT).show();
        }
        backPressCount++;
        if (backPressCount >= 2) {
            backPressCount = 0;
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // The SDK is initialized with the application context before super.onCreate and before the
        // layout is inflated.
        FacebookSdk.sdkInitialize(getApplicationContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bodyContainer = (FrameLayout) findViewById(R.id.container_body);
        prepareLayout();
        setupDrawer();
        setupPager();
        // The restored screen id is applied after the pager is set up, and it overrides the
        // default of -1.
        if (savedInstanceState != null) {
            currentFragmentId = savedInstanceState.getInt(KEY_SCREEN_ID);
        }
    }

    /**
     * Reacts only to a FragmentId extra of 2, and only when the left menu reports a badge item
     * (index not -1). It closes the drawer without animation, shows the notifications screen,
     * cancels notification id 0 and clears stored notification messages. An IsSeen of true marks
     * the first item read if the current page is a NotificationsFragment, and then sets the extra
     * to false.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.hasExtra("FragmentId")
                && leftMenu != null) {
            int screenId = intent.getIntExtra(
                    "FragmentId", -1);
            if (screenId != -1
                    && screenId == 2
                    && leftMenu.findBadgeItemIndex() != -1) {

                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    Animation animation = drawerLayout
                            .getAnimation();
                    // The drawer's animation is removed while it closes and put back afterwards,
                    // so the drawer closes at once.
                    drawerLayout.setAnimation(null);
                    drawerLayout.closeDrawers();
                    drawerLayout.setAnimation(animation);
                }
                navigateToMenu(2);

                // getIntent still returns the intent that first launched the activity, not the new
                // one, so its FragmentId is set to -1 here.
                getIntent().putExtra("FragmentId", -1);
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(0);
                new NotificationSettings(getApplicationContext()).clearPreviousNotifMsgs();
                if (intent.hasExtra("IsSeen")) {
                    if (intent.getBooleanExtra("IsSeen", false)) {
                        int currentIndex = viewPager.getCurrentItem();
                        if (currentIndex != -1) {
                            BaseFragment fragment = pagerAdapter.getFragment(currentIndex);
                            if (fragment instanceof NotificationsFragment) {
                                ((NotificationsFragment) fragment).markFirstItemRead();
                                intent.putExtra("IsSeen", false);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, matching the registration in onResume.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(syncReceiver);
        super.onPause();
        CampusAffairs.getInstance().getPopupPreferences()
                .setAmInBackground(true);
    }

    @Override
    protected void onResume() {
        // Registers for both actions before marking the app as in the foreground. Broadcasts sent
        // while paused were missed, so the red dot is recomputed here.
        IntentFilter filter = new IntentFilter(
                "notifaction.arrived");
        filter.addAction("events.downloaded");
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(syncReceiver, filter);
        super.onResume();
        CampusAffairs.getInstance().getPopupPreferences()
                .setAmInBackground(false);
        refreshNotificationState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SCREEN_ID, currentFragmentId);
    }

    /**
     * Only hides the keyboard for the window of the focused view; nothing happens when no view has
     * focus.
     */
    public void hideKeyboard() {
        if (getWindow() != null && getWindow().getDecorView() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), 0);
        }
    }

}
