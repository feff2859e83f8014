/*
 * Backs a ViewPager with one fragment page per screen id passed to setScreens. setScreens builds a
 * ScreenEntry for each id through createEntry, which picks the fragment class and stores its empty
 * and loading messages as arguments. getItem returns these prebuilt fragments to
 * FragmentStatePagerAdapter. getItemPosition matches fragments to entries by section id. After
 * clearScreens empties the entries and removes BaseFragments from the FragmentManager, old pages
 * therefore report POSITION_NONE and are dropped. setPrimaryItem refreshes a loaded fragment when
 * its page becomes primary, using primaryPosition so this happens once per change.
 */
package com.wellavan.campusaffairs.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ViewGroup;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.fragments.BaseFragment;
import com.wellavan.campusaffairs.fragments.BrochureFragment;
import com.wellavan.campusaffairs.fragments.ContactUsFragment;
import com.wellavan.campusaffairs.fragments.CoursesFragment;
import com.wellavan.campusaffairs.fragments.EventsFragment;
import com.wellavan.campusaffairs.fragments.NewsBytesFragment;
import com.wellavan.campusaffairs.fragments.NotificationsFragment;
import com.wellavan.campusaffairs.fragments.ReportItFragment;
import com.wellavan.campusaffairs.fragments.RssEventsFragment;
import com.wellavan.campusaffairs.fragments.StaffListFragment;

import java.util.ArrayList;
import java.util.Iterator;

public class ScreenPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * -1 means no role is set; setScreens compares against it to decide whether old pages must
     * be cleared.
     */
    private int roleId = -1;
    private Context context;
    private FragmentManager fragmentManager;
    private ArrayList<ScreenEntry> entries;
    /**
     * The ids from the last setScreens call. clearScreens replaces them with an empty array.
     */
    private Integer[] screenIds = null;
    /**
     * The page last refreshed by setPrimaryItem, or -1 for none. resetPrimaryPosition lets the
     * same page refresh again.
     */
    private int primaryPosition = -1;

    public ScreenPagerAdapter(FragmentManager fm, Context ctx) {
        super(fm);
        this.context = ctx;
        this.fragmentManager = fm;
        this.entries = new ArrayList<>();
    }

    /**
     * The screen id picks the fragment class, and the title is formatted into its messages. The
     * position is kept for getItemPosition. Ids outside 0 to 7 return null.
     */
    private ScreenEntry createEntry(int position, int screenId, String title) {
        ScreenEntry entry = null;
        Bundle args = new Bundle();
        switch (screenId) {
            case 0:
                entry = new ScreenEntry(new NewsBytesFragment(), title, position);
                args.putCharSequence("EmptyMessage", this.context.getString(R.string.empty_news_bytes, title));
                args.putCharSequence("LoadingMessage", this.context.getString(R.string.loading_message, title));
                break;
            case 1:
                entry = new ScreenEntry(createDefaultFragment(), title, position);
                args.putCharSequence("EmptyMessage", this.context.getString(R.string.empty_events, title));
                args.putCharSequence("LoadingMessage", this.context.getString(R.string.loading_message, title));
                args.putCharSequence("NoEventsForToday", this.context.getString(R.string.no_events_for_today, title));
                break;
            case 2:
                entry = new ScreenEntry(new NotificationsFragment(), title, position);
                args.putCharSequence("EmptyMessage", this.context.getString(R.string.empty_notifications, title));
                args.putCharSequence("LoadingMessage", this.context.getString(R.string.loading_message, title));
                break;
            case 3:
                entry = new ScreenEntry(new CoursesFragment(), title, position);
                args.putCharSequence("EmptyMessage", this.context.getString(R.string.empty_courses, title));
                args.putCharSequence("LoadingMessage", this.context.getString(R.string.loading_message, title));
                break;
            case 4:
                entry = new ScreenEntry(new StaffListFragment(), title, position);
                args.putCharSequence("EmptyMessage", this.context.getString(R.string.empty_staff, title));
                args.putCharSequence("LoadingMessage", this.context.getString(R.string.loading_message, title));
                break;
            case 5:
                entry = new ScreenEntry(new ReportItFragment(), title, position);
                args.putCharSequence("EmptyMessage", "");
                args.putCharSequence("LoadingMessage", "");
                break;
            case 6:
                entry = new ScreenEntry(new BrochureFragment(), title, position);
                args.putCharSequence("EmptyMessage", this.context.getString(R.string.empty_brochure, title));
                args.putCharSequence("LoadingMessage", this.context.getString(R.string.loading_message, title));
                break;
            case 7:
                entry = new ScreenEntry(new ContactUsFragment(), title, position);
                args.putCharSequence("EmptyMessage", this.context.getString(R.string.empty_contact_us, title));
                args.putCharSequence("LoadingMessage", this.context.getString(R.string.loading_message, title));
                break;
        }
        // Arguments are set while the fragment is still new, before the pager adds it to the
        // FragmentManager.
        if (!(entry == null || entry.fragment == null)) {
            entry.fragment.setArguments(args);
        }
        return entry;
    }

    /**
     * Matches by section id rather than by instance, so any BaseFragment reporting an entry's
     * section id maps to that entry's position. Anything else gives -1.
     */
    private int indexOfFragment(Object currentFrag) {
        if (currentFrag instanceof BaseFragment) {
            BaseFragment fragment = (BaseFragment) currentFrag;
            Iterator<ScreenEntry> it = this.entries.iterator();
            while (it.hasNext()) {
                ScreenEntry screenEntry = it.next();
                if (screenEntry.fragment.getSectionId() == fragment.getSectionId()) {
                    return screenEntry.position;
                }
            }
        }
        return -1;
    }


    /**
     * The RSS events fragment is used only when the app's package name matches this id. Otherwise
     * the plain events fragment is used.
     */
    private BaseFragment createDefaultFragment() {
        if (this.context.getPackageName().equalsIgnoreCase("com.campusaffairs.samplecollege")) {
            return RssEventsFragment.newInstance();
        }
        return new EventsFragment();
    }

    // Page position of a fragment; POSITION_NONE when it no longer belongs to any page
    @Override
    public int getItemPosition(Object object) {
        int index = indexOfFragment(object);
        return index >= 0 ? index : POSITION_NONE;
    }

    // No adapter state is saved
    @Override
    public Parcelable saveState() {
        return null;
    }

    // Fragment shown at the given page
    @Override
    public Fragment getItem(int position) {
        return getFragment(position);
    }

    /**
     * A different role id, or pages left from an earlier call, clears all pages and their
     * fragments first. Each id is also an index into nav_drawer_labels: ids {0, 4, 2} make pages
     * 0, 1, 2 titled labels[0], labels[4], labels[2]. A failure part way is logged, and the
     * entries already made are kept.
     */
    public void setScreens(int roleId, Integer[] ids) {
        // Existing entries force a clear even for the same role, so calling twice with role 3
        // rebuilds the pages instead of appending duplicates. The first call also clears, because
        // the role starts at -1.
        if (roleId != this.roleId || !this.entries.isEmpty()) {
            clearScreens();
        }
        this.roleId = roleId;
        this.screenIds = ids;
        if (this.screenIds != null) {
            try {
                String[] labels = this.context.getResources().getStringArray(R.array.nav_drawer_labels);
                int i = 0;
                while (i < this.screenIds.length) {
                    int screenId = this.screenIds[i];
                    // An entry's position always equals its index in entries, which
                    // getItemPosition and getPositionForScreen return as a page number.
                    this.entries.add(createEntry(i, screenId, labels[screenId]));
                    i++;
                }
            } catch (Exception error) {
                Log.e("Ca-app", "setScreens", error);
            }
        }
        notifyDataSetChanged();
    }


    // Number of pages
    @Override
    public int getCount() {
        return this.entries.size();
    }


    // Page title, or the app name when the page does not exist
    @Override
    public CharSequence getPageTitle(int position) {
        String title = this.context.getString(R.string.app_name);
        if (this.entries == null || this.entries.size() <= position) {
            return title;
        }
        return this.entries.get(position).title;
    }

    // Refreshes a fragment when its page becomes the primary one
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // ViewPager calls setPrimaryItem repeatedly, so the position check stops repeated
        // refreshes. The position is recorded only once the fragment is added and loaded, so an
        // unready fragment is tried again on the next call.
        if (position != this.primaryPosition) {
            if (object instanceof BaseFragment) {
                BaseFragment fragment = (BaseFragment) object;
                if (fragment.isAdded() && fragment.loaded) {
                    this.primaryPosition = position;
                    fragment.refreshContent();
                }
            }
        }
    }

    /**
     * Returns the section id the page's fragment reports, or -1 past the end.
     */
    public int getScreenId(int position) {
        if (this.entries == null || this.entries.size() <= position) {
            return -1;
        }
        return this.entries.get(position).fragment.getSectionId();
    }

    public void resetPrimaryPosition() {
        this.primaryPosition = -1;
    }

    /**
     * Unlike getScreenId, a missing screen falls back to 0, the first page.
     */
    public int getPositionForScreen(int screenId) {
        for (ScreenEntry entry : this.entries) {
            if (entry.fragment.getSectionId() == screenId) {
                return entry.position;
            }
        }
        return 0;
    }

    /**
     * Removes every BaseFragment the FragmentManager holds, not only this adapter's. Each removal
     * is its own committed transaction, made after setRefreshState(false, false). Emptying entries
     * then makes getItemPosition return POSITION_NONE for the old pages.
     */
    public void clearScreens() {
        this.primaryPosition = -1;
        this.roleId = -1;
        this.screenIds = new Integer[0];
        for (Fragment fragment : this.fragmentManager.getFragments()) {
            if (fragment instanceof BaseFragment) {
                BaseFragment baseFrag = (BaseFragment) fragment;
                baseFrag.setRefreshState(false, false);
                FragmentTransaction fragTransaction = this.fragmentManager.beginTransaction();
                fragTransaction.remove(baseFrag);
                fragTransaction.commit();
            }
        }
        this.entries.clear();
        this.entries = new ArrayList<>();
        notifyDataSetChanged();
    }

    public int getRoleId() {
        return this.roleId;
    }

    /**
     * Records the page position on the fragment before returning it. Returns null past the end.
     */
    public BaseFragment getFragment(int position) {
        if (this.entries == null || this.entries.size() <= position) {
            return null;
        }
        BaseFragment fragment = this.entries.get(position).fragment;
        fragment.setCurrentPosition(position);
        return fragment;
    }

    public Integer[] getScreenIds() {
        return this.screenIds;
    }

    private static class ScreenEntry {
        BaseFragment fragment;
        int position;
        String title;

        ScreenEntry(BaseFragment fragment, String title, int position) {
            this.fragment = fragment;
            this.title = title;
            this.position = position;
        }
    }
}
