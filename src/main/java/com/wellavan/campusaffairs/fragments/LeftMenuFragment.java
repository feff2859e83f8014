/*
 * Builds a navigation drawer with two swappable lists: the active role's menu rooms and, behind a
 * toggle, the user's other roles. A refresh posted 50 ms after the view is made reads the current
 * role and role list from the popup preferences. When they differ from the cached roles, it
 * reattaches this fragment as each role's listener and activates the current one; onRoleChanged
 * then rebuilds both lists, stores the role id and tells the NavigationListener, which must be set
 * before the refresh runs.
 */
package com.wellavan.campusaffairs.fragments;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.adapter.ContentAdapter;
import com.wellavan.campusaffairs.adapter.ItemClickListener;
import com.wellavan.campusaffairs.adapter.RecyclerItemClickListener;
import com.wellavan.campusaffairs.decoration.DividerItemDecoration;
import com.wellavan.campusaffairs.model.Room;
import com.wellavan.campusaffairs.model.UserRole;
import com.wellavan.campusaffairs.util.FontCache;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class LeftMenuFragment extends Fragment
			 implements UserRole.RoleListener {

	private static String TAG = LeftMenuFragment.class.getSimpleName();
	View rootView;
	private RecyclerView drawerList;
	private ContentAdapter drawerAdapter;
	private NavigationListener listener;

	private RecyclerView roleRecycler;
	private ContentAdapter roleAdapter;

	private RelativeLayout roleListLayout;
	private LinearLayout displayItemsLayout;

	private LinearLayout roleSwitcher;
	private ImageButton roleArrowButton;
	private TextView roleLabel;

	private boolean roleListOpen = false;
	private boolean autoSelectEnabled = true;

	/**
	 * -1 means no extra items beyond the settings entry; when predicting the drawer size,
	 * isSameRoleList adds 1 to the settings length in that case and extraItemCount + 2 otherwise.
	 */
	private int extraItemCount = -1;

	/**
	 * Cached copy of the roles last read from preferences; on refresh, the first role whose
	 * isActive is true is taken as the previously active one.
	 */
	private List<UserRole> roles = new LinkedList<UserRole>();

	private List<Room> drawerItems = new LinkedList<Room>();
	private List<Room> roleItems = new LinkedList<Room>();


	private int getLayoutId() { return R.layout.fragment_left_menu; }
	private int getArrowUpIcon() { return R.drawable.ic_arrow_drop_up; }
	private int getArrowDownIcon() { return R.drawable.ic_arrow_drop_down; }

	public interface NavigationListener {
		public void onNavItemSelected(Room room, boolean isRoleChange, boolean launchUpdates);
		public void onRoleChanged();
	}

	@Override
	public void onCreate ( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(getLayoutId(), container, false);


		roleListLayout = (RelativeLayout)rootView.findViewById(R.id.rlRoleList);
		displayItemsLayout = (LinearLayout)rootView.findViewById(R.id.llDisplayItems);

		roleSwitcher = (LinearLayout)rootView.findViewById(R.id.ll_role_switcher);
		roleSwitcher.setClickable(true);
		roleSwitcher.setOnClickListener(toggleClickListener);

		roleArrowButton = (ImageButton)rootView.findViewById(R.id.ib_role_switcher);
		roleArrowButton.setImageResource(getArrowDownIcon());
		roleArrowButton.setOnClickListener(toggleClickListener);

		roleLabel = (TextView)rootView.findViewById(R.id.tv_current_role);
		roleLabel.setTypeface(FontCache.getInstance(getActivity()).getTypeface("fonts/calibri.otf"));

		drawerList = (RecyclerView)rootView.findViewById(R.id.drawerList);
		roleRecycler = (RecyclerView)rootView.findViewById(R.id.roleList);

		drawerList.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(getActivity(), R.drawable.menu_line_divider)));
		roleRecycler.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(getActivity(), R.drawable.menu_line_divider)));

		drawerList.setHasFixedSize(false);
		roleRecycler.setHasFixedSize(false);

		drawerAdapter = new ContentAdapter(getActivity(), drawerItems , drawerList);
		drawerList.setAdapter(drawerAdapter);
		drawerList.setLayoutManager(new LinearLayoutManager(getActivity()));

		roleAdapter = new ContentAdapter(getActivity(), roleItems, drawerList);
		roleRecycler.setAdapter(roleAdapter);
		roleRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

		// A long press on a drawer row acts like a tap, while the role list below ignores long
		// presses.
		drawerList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), drawerList, new ItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				onDrawerItemClick(drawerAdapter, view, position);
			}

			@Override
			public void onItemLongClick(View view, int position) {
				onDrawerItemClick(drawerAdapter, view, position);
			}
		}));


		roleRecycler.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), roleRecycler, new ItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				onDrawerItemClick(roleAdapter, view, position);
			}

			@Override
			public void onItemLongClick(View view, int position) {}

		}));

		// The Handler is bound to the calling thread's looper, so the refresh runs there 50 ms
		// later, after this method has returned the view.
		scheduleRefresh();
		return rootView;
	}

	private void clearExtraItems() {
		getActivity().getResources().obtainTypedArray(R.array.nav_social_media_icons).recycle();

		// Resetting to -1 makes isSameRoleList expect exactly one row past the role's settings,
		// which is the settings entry added right after this call.
		extraItemCount = -1;
	}

	/**
	 * Each setting value is both the room id and the index into nav_drawer_labels and
	 * nav_drawer_icons, so every value must be valid in both arrays. Setting 2 gives room id 2,
	 * whose badge count holds the unseen count. A null role leaves the drawer empty. Null settings
	 * leave only the settings item, id 8.
	 */
	private void populateDrawer(UserRole role) {

		drawerItems.clear();

		if (role != null) {
			Integer[] settings = role.getSettings();
			String[] settingsTitles = getActivity().getResources().getStringArray(R.array.nav_drawer_labels);
			TypedArray icons = getActivity().getResources().obtainTypedArray(R.array.nav_drawer_icons);

			for (int i = 0; settings != null && i < settings.length; i++) {
				int sectionId = settings[i];

				Room item = new Room(sectionId, settingsTitles[sectionId], icons.getResourceId(sectionId, -1), 0);

				if (item.getId() == 2L)
					item.setBadgeCount(CampusAffairs.getInstance().getDatabaseHelper().getUnseenNotificationCount(role.getId()));

				drawerItems.add(item);
			}

			// For a non-null role, the settings entry goes last, with fixed room id 8 and label
			// index 8, whatever the role's settings hold.
			clearExtraItems();
			drawerItems.add(new Room(8L, settingsTitles[8], R.drawable.ic_settings, 0));
			// The TypedArray is recycled only after the loop has read every icon id it needs.
			icons.recycle();
		}
	}

	private boolean isSameRoleList(UserRole oldRole, UserRole newRole, List<UserRole> newRoles) {
		boolean same = false;

		// newRole must be non-null; a null oldRole, a different active id or a different role
		// count already means a change.
		if (oldRole != null && newRole.getId() == oldRole.getId() && roles.size() == newRoles.size()) {
			int index = 0;
			while (index < roles.size() && roles.get(index).getId() == newRoles.get(index).getId()) {
				index++;
			}

			// Same means every role id matches by index, the settings arrays are equal, and the
			// drawer size fits them: four settings with extraItemCount -1 need 4 + 1 = 5 rows.
			// Null settings skip the size check.
			if (index == roles.size() && Arrays.equals(newRole.getSettings(), oldRole.getSettings())
					&& (oldRole.getSettings() == null
						|| oldRole.getSettings().length + (extraItemCount == -1 ? 1 : extraItemCount + 2)
								== drawerAdapter.getItemCount())) {
				same = true;
			}
		}
		return same;
	}

	private void scheduleRefresh() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				refreshRoles();
			}
		}, 50L);
	}

	private void refreshRoles() {
		// The loop leaves previousActiveRole as the first cached role with isActive true, or null
		// when none is active or the cache is empty.
		UserRole previousActiveRole = null;
		Iterator<UserRole> iterator = roles.iterator();
		while (true) {
			if (iterator.hasNext()) {
				previousActiveRole = iterator.next();
				if (previousActiveRole.isActive())
					break;
			} else {
				previousActiveRole = null;
				break;
			}
		}

		UserRole currentRole = CampusAffairs.getInstance().getPopupPreferences().getCurrentRole();
		boolean skipBadgeUpdate = true;

		if (currentRole != null) {
			ViewGroup.LayoutParams lParams = roleSwitcher.getLayoutParams();
			lParams.height = (int)getResources().getDimension(R.dimen.role_switcher_height);

			roleSwitcher.setLayoutParams(lParams);
			List<UserRole> newRoles = CampusAffairs.getInstance().getPopupPreferences().getRoles();
			updateSwitcherVisibility(newRoles != null ? newRoles.size() : 0);

			// On a change, the cache is replaced by the new list and this fragment is attached as
			// each role's listener before setActive, so any callback setActive makes reaches this
			// fragment.
			if (!isSameRoleList(previousActiveRole, currentRole, newRoles) ) {
				roles.clear();
				roles.addAll(newRoles);
				for (int i = 0; i < roles.size(); ++i) {
					roles.get(i).setListener(this);
					if (currentRole.getId() == roles.get(i).getId()) {
						roles.get(i).setActive(true);
					}
				}
			} else {
				// When the list is unchanged, scroll to the top and update the badge count.
				if (drawerList.getAdapter().getItemCount() > 0) {
					drawerList.smoothScrollToPosition(0);
				}

				// Only the unchanged case refreshes the badge; after a change skipBadgeUpdate
				// stays true and updateBadgeCount does nothing.
				skipBadgeUpdate = false;
			}
			updateBadgeCount(currentRole.getId(), skipBadgeUpdate);
		}
		else if (CampusAffairs.getInstance().getPopupPreferences().getRoles().size() == 0) {

			ViewGroup.LayoutParams lParams = roleSwitcher.getLayoutParams();
			lParams.height = 0;
			roleSwitcher.setLayoutParams(lParams);

			drawerItems.clear();

			clearExtraItems();

			Room room = new Room(8L, getString(R.string.title_settings), R.drawable.ic_settings, 0);
			drawerItems.add(room);

			drawerAdapter.setItems(drawerItems);
			listener.onNavItemSelected(room, false, false);

			// Setting roleListOpen to true first makes toggleRoleList take its closing branch,
			// which hides the role list and shows the drawer.
			roleListOpen = true;
			toggleRoleList();
		}
	}

	/*
		Hides the role switcher when there is at most one role
	 */
	private void updateSwitcherVisibility(int roleListSize) {
		// Only one role - don't show switcher
		if (roleListSize <= 1) {
			try {
				ViewGroup.LayoutParams lParams = roleSwitcher.getLayoutParams();
				lParams.height = 0;
				roleSwitcher.setLayoutParams(lParams);
			} catch (Exception ex) {}
		}
	}

	public void updateBadgeCount(int roleId, boolean skipUpdate) {
		if (drawerAdapter == null) return;
		List<Room> drawList = drawerAdapter.getItems();
		if (drawList == null) return;

		// When skipUpdate is true, the loop stops before its first pass. Only the first room with
		// id 2 is checked; a badge of 3 with an unseen count of 5 becomes 5, and only that row is
		// redrawn.
		for (int i = 0; i < drawList.size() && !skipUpdate; i++) {
			if (drawList.get(i).getId() == 2L) {
				int unseenCount = CampusAffairs.getInstance().getDatabaseHelper().getUnseenNotificationCount(roleId);

				if (unseenCount != drawList.get(i).getBadgeCount()) {
					drawList.get(i).setBadgeCount(unseenCount);
					drawerAdapter.notifyItemChanged(i);
				}
				break;
			}
		}
	}

	/**
	 * Callers pass role id 0, 1 or 2, the ids behind room ids 11, 12 and 13.
	 */
	private void selectRole(int roleId) {
		// Roles are scanned in list order and the loop stops at the first id match, so a roleId
		// with no match changes nothing.
		for (int i = 0; i < roles.size(); ++i) {
			roles.get(i).setListener(this);

			if (roleId == roles.get(i).getId()) {
				roles.get(i).setActive(true);
				break;
			}
		}
	}

	// Handles role selection
	@Override
	public void onRoleChanged(int roleId) {

		// roleItems is rebuilt from every role except the selected one, and those roles are set
		// inactive: ids 0, 1 and 2 become rows 11, 12 and 13, and any other id gets no row.
		roleItems.clear();
		UserRole activatedRole = null;
		int roomId = 0;

		for (int i = 0; i < roles.size(); ++i) {
			UserRole role = roles.get(i);

			if (role.getId() != roleId) {

				roles.get(i).setActive(false);

				Room room = null;

				switch (role.getId()) {
					case 0:
						roomId = 11;
						room = new Room(roomId, role.getName());
						break;

					case 1:
						roomId = 12;
						room = new Room(roomId, role.getName());
						break;

					case 2:
						roomId = 13;
						room = new Room(roomId, role.getName());
						break;
				}

				if (room != null)
					roleItems.add (room );
			}
			else {
				roleLabel.setText(role.getName());

				activatedRole = role;
			}
		}

		// If no role has roleId, activatedRole stays null and populateDrawer leaves the drawer
		// empty, so the steps below that need drawer rows are skipped.
		populateDrawer(activatedRole);

		roleListOpen = false;
		roleArrowButton.setImageResource(getArrowDownIcon());

		roleAdapter.setItems(roleItems);
		drawerAdapter.setItems(drawerItems);

		roleListLayout.setVisibility(View.INVISIBLE);
		displayItemsLayout.setVisibility(View.VISIBLE);


		if (listener == null) return;

		// Only a non-empty drawer stores the role id, notifies onRoleChanged and may auto-select;
		// autoSelectEnabled stays false after disableAutoSelect until a role row is tapped.
		if (drawerItems != null  && drawerItems.size() > 0) {
			Log.e("CA-APPS", "setCurrentRole Role ID #16: " + roleId);
			CampusAffairs.getInstance().getPopupPreferences().setCurrentRoleId(roleId);
			listener.onRoleChanged();

			if (autoSelectEnabled) {
				int defaultIndex = 0;

				// Auto select the Notifications Tab when specified
				if (getActivity().getIntent().hasExtra("FragmentId")) {
					int fragmentId = getActivity().getIntent().getIntExtra("FragmentId", -1);

					if (fragmentId != -1) {
						if (fragmentId == 2) {
							// FragmentId 2 picks the notifications row, for example index 1 for
							// settings {1, 2, 5}; with no such row, the first row stays selected.
							int notificationIndex = findBadgeItemIndex();

							if (notificationIndex != -1)
								defaultIndex = notificationIndex;

							// Consume intent fragmentId for next iteration
							getActivity().getIntent().putExtra("FragmentId", -1);
						}
					}
				}

				// Passing isRoleChange as true tells the listener that this selection comes from a
				// role switch.
				listener.onNavItemSelected(drawerItems.get(defaultIndex), true, true);
			}
		}
	}

	private View.OnClickListener toggleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			toggleRoleList();
		}
	};

	public void setListener(NavigationListener listener) {
		this.listener = listener;
	}

	public void toggleRoleList() {

		// Opening hides the drawer rows and shows the role rows with the up arrow; closing does
		// the reverse, and each branch reloads its adapter from the backing list before relayout.
		if (!roleListOpen) {
			roleListOpen = true;
			roleArrowButton.setImageResource(getArrowUpIcon());

			displayItemsLayout.setVisibility(View.INVISIBLE);
			roleListLayout.setVisibility(View.VISIBLE);

			roleAdapter.setItems(roleItems);
			roleListLayout.requestLayout();
			roleListLayout.refreshDrawableState();
			roleRecycler.requestLayout();
			roleRecycler.refreshDrawableState();
			roleRecycler.invalidate();
			roleListLayout.invalidate();

		} else {
			roleListOpen = false;
			roleArrowButton.setImageResource(getArrowDownIcon());

			roleListLayout.setVisibility(View.INVISIBLE);
			displayItemsLayout.setVisibility(View.VISIBLE);

			drawerAdapter.setItems(drawerItems);
			displayItemsLayout.requestLayout();
			displayItemsLayout.refreshDrawableState();
			drawerList.requestLayout();
			drawerList.refreshDrawableState();
			drawerList.invalidate();
			displayItemsLayout.invalidate();
		}

		rootView.requestLayout();
		rootView.refreshDrawableState();
	}

	/*
		Returns the index of the notifications item, or -1 if there is none
	 */
	public int findBadgeItemIndex() {
		int i = -1;

		for (Room r : drawerItems) {
			i++;
			if (r.getId() == 2L)
				return i;
		}
		return -1;
	}

	public void disableAutoSelect() {
		autoSelectEnabled = false;

		// The refresh runs 50 ms later with auto-select off, so any role change it causes does not
		// pick a drawer row for the listener.
		scheduleRefresh();
	}

	private void onDrawerItemClick(ContentAdapter adapter, View view, int position) {
		Room item = adapter.getItem(position);

		if (item == null) {
			return;
		}

		// Role rows 11 to 13 map back to role ids 0 to 2 and turn auto-select back on; any other
		// row, including settings 8, is passed on with launchUpdates true.
		switch ((int) item.getId()) {
			case 11:
				autoSelectEnabled = true;
				selectRole(0);
				break;
			case 12:
				autoSelectEnabled = true;
				selectRole(1);
				break;
			case 13:
				autoSelectEnabled = true;
				selectRole(2);
				break;
			default:
				listener.onNavItemSelected(item, false, true);
				break;
		}
	}
}
