/*
 * Builds the drawer's entries from two sources: one query over all task lists, and the device
 * accounts of the app's type. onLoadFinished groups the rows under their accounts and appends the
 * fixed entries. The same list object is shared with NavigationDrawerAdapter and refilled in
 * place. setup must run before any entry is tapped or the configuration changes, because those
 * paths use the drawer layout, container view and toggle it stores. notifyList reruns the whole
 * build.
 */
package com.dalnelia.tran.task.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnelia.tran.calendar.R;
import com.dalnelia.tran.calendar.provider.ListProvider;
import com.dalnelia.tran.calendar.util.Utilities;
import com.dalnelia.tran.task.adapter.NavigationDrawerAdapter;
import com.dalnelia.tran.task.model.ListTask;
import com.dalnelia.tran.task.model.NavigationDrawerCallbacks;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawer pane of the home screen. It lists each account of the app's type followed by its task
 * lists, then Scheduled and the fixed entries, and hands a tapped entry to the host activity,
 * which must implement NavigationDrawerCallbacks.
 */
public class NavigationDrawerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, NavigationDrawerCallbacks {
	/**
	 * The one loader of this fragment; initLoader and restartLoader both use this id.
	 */
	private static final int LIST_LOADER = 0;
	private NavigationDrawerCallbacks mCallbacks;
	private ActionBarDrawerToggle mActionBarDrawerToggle;
	private DrawerLayout mDrawerLayout;
	/**
	 * Set only by setup; closeDrawer needs it to know which pane to close.
	 */
	private View mFragmentContainerView;
	private RecyclerView mDrawerList;
	private NavigationDrawerAdapter adapter;
	private List<ListTask> navigationItems;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement NavigationDrawerCallbacks, or this cast throws.
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		mDrawerList = (RecyclerView) view.findViewById(R.id.drawerList);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mDrawerList.setLayoutManager(layoutManager);
		// This list is refilled by onLoadFinished, and the adapter is notified after each refill.
		navigationItems = new ArrayList<>();
		adapter = new NavigationDrawerAdapter(navigationItems);
		adapter.setNavigationDrawerCallbacks(this);
		mDrawerList.setAdapter(adapter);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// forceLoad starts the query at once instead of waiting for the loader's own start.
		getLoaderManager().initLoader(LIST_LOADER, null, this).forceLoad();
	}

	/**
	 * Ties the drawer to the toolbar's navigation button. fragmentId is the id of this fragment's
	 * view in the activity layout, the pane that opens and closes.
	 */
	public void setup(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
		// Looked up in the activity layout, so the fragment must already be added there when setup
		// is called.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		mActionBarDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar,
				R.string.drawer_open, R.string.drawer_close);
		mDrawerLayout.addDrawerListener(mActionBarDrawerToggle);
		// syncState needs the restored drawer state, so it runs once the layout is settled.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mActionBarDrawerToggle.syncState();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mActionBarDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Rebuilds the entries, e.g. once the remove-ads purchase is stored and its entry must go.
	 */
	public void notifyList() {
		// Discards the old cursor and queries again; onLoadFinished then rebuilds every entry,
		// including whether remove-ads is shown.
		getLoaderManager().restartLoader(LIST_LOADER, null, this);
	}

	@Override
	public void onNavigationDrawerItemSelected(int position, ListTask listTask) {
		mDrawerLayout.closeDrawer(mFragmentContainerView);
		// Only what the screen then shows is highlighted: a list or Scheduled.
		if (listTask.getType() != ListTask.SETTINGS_TYPE) {
			// The highlight is kept by the adapter by position, so it relies on entries keeping
			// their positions between reloads.
			adapter.selectPosition(position);
		}
		// The activity gets the same position and entry as the drawer, after the drawer has
		// started closing.
		mCallbacks.onNavigationDrawerItemSelected(position, listTask);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// No selection is applied: every list row is loaded, and the filtering by account and
		// dirty flag happens in onLoadFinished.
		return new CursorLoader(getActivity(), ListTask.CONTENT_URI, ListTask.projections,
				null, null, ListProvider.sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Clearing first means a reload replaces the rows instead of appending duplicates.
		navigationItems.clear();
		String accountType = getString(R.string.ACCOUNT_TYPE);
		// Only accounts of the app's type get a header, in the order AccountManager returns them;
		// lists of other accounts are never shown.
		for (Account account : AccountManager.get(getActivity()).getAccounts()) {
			if (!account.type.equals(accountType)) {
				continue;
			}
			navigationItems.add(new ListTask(account.name));
			// The cursor is rewound for each account because it is scanned once per account; with
			// two accounts the result is header A, A's lists, header B, B's lists.
			data.moveToPosition(-1);
			while (data.moveToNext()) {
				// Rows are matched to the account by name, so a list whose account name matches no
				// account of the app's type is dropped.
				String accountName = data.getString(data.getColumnIndex(ListTask.ACCOUNT));
				// Lists flagged deleted (3) wait for the next sync and are not shown.
				if (!TextUtils.equals(accountName, account.name)
						|| data.getInt(data.getColumnIndex(ListTask.DIRTY)) == ListTask.DIRTY_DELETE) {
					continue;
				}
				navigationItems.add(new ListTask(data.getString(data.getColumnIndex(ListTask.HREF)),
						data.getInt(data.getColumnIndex(ListTask.COLOR)),
						data.getString(data.getColumnIndex(ListTask.DISPLAY_NAME)),
						data.getString(data.getColumnIndex(ListTask.CTAG)),
						data.getInt(data.getColumnIndex(ListTask._ID)),
						accountName));
			}
		}
		// The fixed entries always follow the account groups, so their positions shift with the
		// number of accounts and lists.
		navigationItems.add(new ListTask(getString(R.string.scheduled), R.drawable.ic_action_alarms, ListTask.SCHEDULE_TYPE));
		// HomeActivity tells New list and Settings apart by name, remove-ads and contacts by icon.
		navigationItems.add(new ListTask(getString(R.string.new_list), android.R.drawable.ic_input_add, ListTask.SETTINGS_TYPE));
		navigationItems.add(new ListTask(getString(R.string.settings), android.R.drawable.ic_menu_preferences, ListTask.SETTINGS_TYPE));
		// Shown only while no purchase is stored; notifyList removes it after a purchase.
		if (!Utilities.isPurchase(getActivity())) {
			navigationItems.add(new ListTask(getString(R.string.remove_ads), R.drawable.ic_cart, ListTask.SETTINGS_TYPE));
		}
		navigationItems.add(new ListTask(getString(R.string.contacts_app), R.drawable.ic_contacts, ListTask.SETTINGS_TYPE));
		// Runs once after the whole list is rebuilt, so the adapter never draws a partly filled
		// list.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
