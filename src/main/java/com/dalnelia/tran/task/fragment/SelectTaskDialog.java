/*
 * Shows a dialog that lists the stored task lists and passes the one the user taps back to the
 * hosting activity. The views are looked up in onCreateView. onActivityCreated then builds the
 * list, the adapter and the cancel button's listener, and starts the cursor loader. When the query
 * returns, onLoadFinished refills the shared item list and refreshes the adapter. A tap on a row
 * calls back into onNavigationDrawerItemSelected, which hands the chosen list to the activity's
 * ListTaskSelectDelegate and closes the dialog.
 */
package com.dalnelia.tran.task.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalnelia.tran.calendar.R;
import com.dalnelia.tran.calendar.provider.ListProvider;
import com.dalnelia.tran.task.adapter.NavigationDrawerAdapter;
import com.dalnelia.tran.task.model.ListTask;
import com.dalnelia.tran.task.model.NavigationDrawerCallbacks;

import java.util.ArrayList;
import java.util.List;

public class SelectTaskDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor>, NavigationDrawerCallbacks, View.OnClickListener {
	public static String TAG = "select_task_dialog";
	private RecyclerView mDrawerList;
	private NavigationDrawerAdapter adapter;
	private List<ListTask> navigationItems;


	private Button cancelButton;
	private ListTaskSelectDelegate listTaskSelectDelegate;

	public static SelectTaskDialog newInstance() {
		SelectTaskDialog fragment = new SelectTaskDialog();
		return fragment;
	}

	@Override
	public void onClick(View v) {
		if(v == cancelButton){
			dismiss();
		}

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The style has to be set before the dialog is built, so it comes ahead of super.onCreate
		// here.
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_select_task_dialog, container,
				false);
		mDrawerList = (RecyclerView) view.findViewById(R.id.drawerList);
		cancelButton = (Button) view.findViewById(R.id.task_btn);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mDrawerList.setLayoutManager(layoutManager);
		mDrawerList.setHasFixedSize(true);

		// The adapter keeps this same list instance, so onLoadFinished only has to change its
		// contents and notify the adapter.
		navigationItems = new ArrayList<>();
		adapter = new NavigationDrawerAdapter(navigationItems);
		adapter.setNavigationDrawerCallbacks(this);
		mDrawerList.setAdapter(adapter);
		// LOADER
		getActivity().getSupportLoaderManager().initLoader(0, null, this).forceLoad();
		// Throws ClassCastException if the host activity does not implement
		// ListTaskSelectDelegate.
		listTaskSelectDelegate = ( ListTaskSelectDelegate ) getActivity();
		cancelButton.setOnClickListener(this);
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity(), ListTask.BASE_URI, ListTask.projections,
				null, null, ListProvider.sortOrder);
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Clearing first means a repeated load replaces the rows instead of appending to them.
		navigationItems.clear();
		while (data.moveToNext()) {
			String displayName = data.getString(data.getColumnIndex("displayName"));
			int color = data.getInt(data.getColumnIndex("color"));
			String href = data.getString(data.getColumnIndex("href"));
			String ctag = data.getString(data.getColumnIndex("ctag"));
			String account = data.getString(data.getColumnIndex("account"));
			int id = data.getInt(data.getColumnIndex("_id"));
			// Lists marked for deletion are left out.
			if (data.getInt(data.getColumnIndex("sync_data_1")) != ListTask.DIRTY_DELETE) {
				navigationItems.add(new ListTask(href, color, displayName, ctag, id, account));
			}

		}

		adapter.selectPosition(-1);
		adapter.notifyDataSetChanged();
	}

	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * The adapter calls this when a row is tapped. The dialog is dismissed even when no delegate
	 * is set.
	 */
	public void onNavigationDrawerItemSelected(int position, ListTask listTask) {
		if(listTaskSelectDelegate != null){
			listTaskSelectDelegate.onListTastSelectListener(listTask);
		}
		dismiss();
	}

	/**
	 * Implemented by the host activity, which receives the list the user picked.
	 */
	public static interface ListTaskSelectDelegate{
		public void onListTastSelectListener(ListTask listTask);
	}
}
