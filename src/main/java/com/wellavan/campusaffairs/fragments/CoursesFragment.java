/*
 * Shows the courses available to the current user role, filtered by a course-type spinner and a
 * search box. onCreateView wires the views, shows whatever the database helper already holds
 * through updateContent(false), and calls requestData. requestData registers this fragment as the
 * helper's staff and refresh listener and starts the service a second later. When the onRefresh
 * callback fires, updateContent(true) reloads the season label and course types after a 600 ms
 * delay, fills the spinner with an "all" entry first, and calls updateCourseList. updateCourseList
 * queries the helper with the chosen tag, the role id and the shared searchQuery field, so spinner
 * changes and search changes both go through it.
 */
package com.wellavan.campusaffairs.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.CourseDetailsActivity;
import com.wellavan.campusaffairs.MainService;
import com.wellavan.campusaffairs.adapter.InfiniteScrollAdapter;
import com.wellavan.campusaffairs.adapter.ItemClickListener;
import com.wellavan.campusaffairs.adapter.RecyclerItemClickListener;
import com.wellavan.campusaffairs.decoration.DividerItemDecoration;
import com.wellavan.campusaffairs.cache.CacheController;
import com.wellavan.campusaffairs.model.BaseItem;
import com.wellavan.campusaffairs.model.Course;
import com.wellavan.campusaffairs.model.Tag;
import com.wellavan.campusaffairs.model.UserRole;

import java.util.ArrayList;

public class CoursesFragment extends BaseFragment implements CacheController.StaffListener, CacheController.RefreshListener {
    /**
     * Static, so the chosen spinner position outlives this instance; onQueryTextChange reuses it
     * so that a search filters within the selected type instead of resetting to position 0.
     */
    public static int selectedCourseType = 0;
    ArrayAdapter<Tag> spinnerAdapter;
    /**
     * Written by updateContent and read later by its delayed runnable to pick which argument key
     * supplies the empty-list message.
     */
    private boolean showEmpty;
    private TextView emptyView;
    private LinearLayout coursesLayout;
    private TextView seasonView;
    private Spinner courseTypeSpinner;
    private InfiniteScrollAdapter coursesAdapter;
    private RecyclerView coursesList;
    /**
     * Holds the current search text, updated on every keystroke and passed both to searchCourses
     * and to the not-found label.
     */
    private String searchQuery = "";

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_courses, viewGroup, false);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh shows the indicator and asks for fresh data for the current
                // role; onRefresh or onChanged clears the indicator again.
                setRefreshState(true, true);
                requestData(CampusAffairs.getInstance().getPopupPreferences().getCurrentRoleId());
            }
        });
        emptyView = (TextView) view.findViewById(R.id.tvEmptyViewText);
        emptyView.setText(getString(R.string.loading_message, getString(R.string.title_courses)));

        coursesLayout = (LinearLayout) view.findViewById(R.id.llCourses);
        seasonView = (TextView) view.findViewById(R.id.tvSeason);
        spinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.ct_simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.course_type_drop_down_item);
        courseTypeSpinner = (Spinner) view.findViewById(R.id.spinnerCourseType);
        courseTypeSpinner.setAdapter(spinnerAdapter);
        /**
         * Correct placement of course type spinner dropdown in Android < 5.0
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // The offset comes from the first density threshold the screen meets, checked from
            // highest down; a density of 2.625, for example, fails the 4.0 and 3.0 tests and gets
            // 70, while anything below 1.0 gets 30.
            double screenDensity = getContext().getResources().getDisplayMetrics().density;
            if (screenDensity >= 4.0) {
                courseTypeSpinner.setDropDownVerticalOffset(140);
            } else if (screenDensity >= 3.0) {
                courseTypeSpinner.setDropDownVerticalOffset(105);
            } else if (screenDensity >= 2.0) {
                courseTypeSpinner.setDropDownVerticalOffset(70);
            } else if (screenDensity >= 1.5) {
                courseTypeSpinner.setDropDownVerticalOffset(52);
            } else if (screenDensity >= 1.0) {
                courseTypeSpinner.setDropDownVerticalOffset(35);
            } else {
                courseTypeSpinner.setDropDownVerticalOffset(30);
            }
        }


        coursesList = (RecyclerView) view.findViewById(R.id.rvwCourses);
        coursesAdapter = new InfiniteScrollAdapter(getActivity(), R.layout.item_text, 3, null,coursesList);

        coursesList.addItemDecoration(new DividerItemDecoration(
                ContextCompat.getDrawable(getActivity(), R.drawable.line_divider)));
        coursesList.setAdapter(coursesAdapter);
        coursesList.setLayoutManager(new LinearLayoutManager(getActivity()));

        courseTypeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Each selection resizes the drop-down to the spinner's current measured width.
                courseTypeSpinner.setDropDownWidth(courseTypeSpinner.getMeasuredWidth());
                selectedCourseType = position;
                // Re-queries with the new tag and the current searchQuery.
                updateCourseList(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        coursesList.setItemAnimator(new DefaultItemAnimator());
        coursesList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), coursesList, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Course course = (Course) coursesAdapter.getItem(position);
                // Id -1 marks the not-found placeholder added by updateCourseList, so tapping it
                // opens nothing.
                if (course.getId() != -1) {
                    Intent intent = new Intent(getActivity(), CourseDetailsActivity.class);
                    Bundle extras = new Bundle();
                    extras.putLong("CourseId", course.getId());
                    intent.putExtras(extras);
                    // getSectionId() (3) serves as the request code; onActivityResult ignores it
                    // and checks only the result code.
                    startActivityForResult(intent, getSectionId());
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));


        // Shows cached data, or the loading message, at once, before the fresh request below
        // completes.
        updateContent(false);
        requestData(CampusAffairs.getInstance().getPopupPreferences().getCurrentRoleId());

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_CANCELED leaves the list as it is. Any other code reloads the data.
        if (resultCode != Activity.RESULT_CANCELED) {
            requestCurrentData();
        }
    }


    @Override
    public void onChanged(int code, String errorMessage) {
        // On error, shows a dialog with the helper's message, stops the refresh indicator, and
        // moves the spinner back to its first entry when it has any.
        showMessageDialog(3, code, getString(R.string.title_msgbox_error), errorMessage, 0, this);
        setRefreshState(false, true);
        if (spinnerAdapter.getCount() > 0)
            courseTypeSpinner.setSelection(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (inflater == null || menu == null)
            return;
        // Clearing first means only the items from the search menu resource remain, whatever the
        // menu held before.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);

        final SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_action_search));
        searchView.setIconified(true);
        // Masking the color with 0xFFFFFF drops its alpha byte and leaves a 24-bit RGB value for
        // the hint format string; for example 0x80FF0000 becomes 0xFF0000.
        searchView.setQueryHint(Html.fromHtml(getString(R.string.search_hint_format, ContextCompat.getColor(getActivity(), R.color.hint_text_color) & 0xFFFFFF, getString(R.string.search_courses_hint))));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only drops focus, because filtering has already happened on each text
                // change.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchQuery = newText;
                updateCourseList(selectedCourseType);
                // Returning false leaves the SearchView's default handling of the change in place.
                return false;
            }
        });

    }

    /**
     * withEmptyMessage is stored in a field rather than captured, so a runnable still pending reads
     * the latest value. If two calls land within 600 ms, both use the second flag.
     */
    @Override
    protected synchronized void updateContent(final boolean withEmptyMessage) {
        showEmpty = withEmptyMessage;
        // The no-argument Handler posts to the calling thread's looper, so the runnable runs on
        // that same thread after 600 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UserRole userRole = CampusAffairs.getInstance().getPopupPreferences().getCurrentRole();
                // With no current role nothing changes, and the views keep their previous state.
                if (userRole != null) {
                    String seasonLabel = CampusAffairs.getInstance().getDatabaseHelper().getSeason(userRole.getId());
                    if (seasonLabel != null)
                        seasonView.setText(seasonLabel);

                    ArrayList<Tag> tags = CampusAffairs.getInstance().getDatabaseHelper().getCourseTypes(userRole.getId());
                    // A null or empty tag list counts as no data and takes the empty-view branch
                    // below.
                    if (tags != null && tags.size() > 0) {
                        if (getActivity() != null) {
                            // Tag id -1 is a synthetic "all" entry placed at index 0. It is added
                            // only when getActivity() is non-null, so index 0 is a real tag otherwise.
                            Tag dummy = new Tag(-1, userRole.getId());
                            dummy.setLabel(getString(R.string.courses_all));
                            tags.add(0, dummy);
                        }

                        // turn empty view off and list on
                        emptyView.setVisibility(View.GONE);
                        coursesList.setVisibility(View.VISIBLE);
                        coursesLayout.setVisibility(View.VISIBLE);

                        // set adapter data
                        spinnerAdapter.clear();
                        spinnerAdapter.addAll(tags);

                        // notify of change
                        spinnerAdapter.notifyDataSetChanged();

                        // select first item
                        updateCourseList(0);
                        // The list is filled for position 0 directly, and setSelection then aligns
                        // the spinner with it.
                        courseTypeSpinner.setSelection(0);
                    } else {
                        // set empty view message
                        if (getArguments() != null) {
                            // The message comes from the bundle returned by getArguments(). "EmptyMessage" is
                            // used after a refresh and "LoadingMessage" before one. A missing key
                            // yields an empty string.
                            String message = getArguments().getCharSequence(showEmpty ?
                                            "EmptyMessage" : "LoadingMessage",
                                    "").toString();
                            emptyView.setText(message);
                        }
                        // turn empty view on and list off
                        emptyView.setVisibility(View.VISIBLE);
                        coursesList.setVisibility(View.GONE);
                        coursesLayout.setVisibility(View.GONE);
                    }
                }

            }
        }, 600);
    }

    @Override
    public void onRefresh() {
        // The true flag makes the empty view show the "EmptyMessage" argument if no course types
        // arrived.
        updateContent(true);
        setRefreshState(false, true);
    }

    @Override
    public int getSectionId() {
        // Also used as the request code when opening course details.
        return 3;
    }

    @Override
    protected void scrollToTop() {
        // Scrolls only when the list is shown and has items; posting defers the scroll until the
        // view's pending work has run.
        if (coursesList != null && coursesList.getVisibility() == View.VISIBLE &&
                coursesList.getAdapter() != null && coursesList.getAdapter().getItemCount() > 0) {
            coursesList.post(new Runnable() {
                @Override
                public void run() {
                    coursesList.scrollToPosition(0);
                }
            });
        }
    }

    @Override
    protected void requestData(final int roleId) {
        // The listeners are set before the service starts, so callbacks from this request reach
        // the fragment even before onResume has run.
        CampusAffairs.getInstance().getDatabaseHelper().setStaffListener(CoursesFragment.this);
        CampusAffairs.getInstance().getDatabaseHelper().setRefreshListener(CoursesFragment.this);

        // The service action starts one second later; getActivity() is read when the runnable
        // runs, not when it is posted.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainService.startAction(getActivity(), 7, roleId);
            }
        }, 1000);

    }

    /**
     * typePosition is a spinner position, and index 0 is the "all" tag when present. Any exception,
     * such as an index out of range, is logged and the list keeps its previous items.
     */
    protected synchronized void updateCourseList(int typePosition) {
        try {
            // With no course types loaded the call does nothing.
            if (spinnerAdapter.getCount() > 0) {
                Tag tag = spinnerAdapter.getItem(typePosition);
                if (tag != null) {
                    UserRole userRole = CampusAffairs.getInstance().getPopupPreferences().getCurrentRole();
                    if (userRole != null) {
                        ArrayList<BaseItem> courses =
                                CampusAffairs.getInstance().getDatabaseHelper().searchCourses(tag, userRole.getId(), searchQuery);
                        // An empty result gets one placeholder course with id -1 whose name is the
                        // not-found message for the query, so the list is never blank; item clicks
                        // skip id -1.
                        if (courses.size() == 0) {
                            Course notFound = new Course(-1L, userRole.getId());
                            notFound.setName(getString(R.string.search_not_found, searchQuery));
                            courses.add(notFound);
                        }
                        coursesAdapter.setItems(courses);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("Courses", "updateCourseList", ex);
        }
    }

    @Override
    public void onRefreshed() {
        // nothing to do here
    }

    @Override
    public void onResume() {
        super.onResume();
        setRefreshState(false, true);
        // Both listeners are set again here. onPause() sets both to null, so the helper holds no
        // reference to this fragment between the two.
        CampusAffairs.getInstance().getDatabaseHelper().setStaffListener(this);
        CampusAffairs.getInstance().getDatabaseHelper().setRefreshListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        setRefreshState(false, false);
        CampusAffairs.getInstance().getDatabaseHelper().setStaffListener(null);
        CampusAffairs.getInstance().getDatabaseHelper().setRefreshListener(null);
    }
}
