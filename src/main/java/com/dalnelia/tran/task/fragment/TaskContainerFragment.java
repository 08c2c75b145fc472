/*
 * Hosts one TasksFragment2 child in task_container and owns the options menu that controls it. One
 * factory stores a list in the arguments and the other stores a schedule flag. onActivityCreated
 * reads these arguments to pick the child variant. Showing or hiding completed tasks changes
 * isShowCompleted, then replaces the child and rebuilds the menu through initFragment. The child
 * is always added under the tag "task2", and "delete all completed" finds it by that tag.
 */
package com.dalnelia.tran.task.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dalnelia.tran.calendar.R;
import com.dalnelia.tran.calendar.activity.HomeActivity;
import com.dalnelia.tran.task.activity.TaskSearchResultActivity;
import com.dalnelia.tran.task.model.ListTask;

public class TaskContainerFragment extends Fragment {
	private ListTask listTask;
	/**
	 * This is not stored in the arguments, so a recreated fragment starts again with completed
	 * tasks hidden.
	 */
	private boolean isShowCompleted = false;
	private boolean isSchedule = false;
	public static final String LIST_TASK = "list_task";
	public static final String IS_SCHEDULE = "is_schedule";
	public static TaskContainerFragment newInstance(ListTask listTask) {
		TaskContainerFragment taskContainerFragment = new TaskContainerFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable(LIST_TASK, listTask);
		taskContainerFragment.setArguments(bundle);
		return taskContainerFragment;
	}
	public static TaskContainerFragment newInstance(boolean isSchedule) {
		TaskContainerFragment taskContainerFragment = new TaskContainerFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean(IS_SCHEDULE, isSchedule);
		taskContainerFragment.setArguments(bundle);
		return taskContainerFragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tasks_container_fragment, container, false);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// An instance built with newInstance(boolean) has no LIST_TASK entry, so listTask is null
		// there. An instance built with a list has no IS_SCHEDULE entry, so the next line reads
		// false.
		listTask = getArguments().getParcelable(LIST_TASK);
		isSchedule = getArguments().getBoolean(IS_SCHEDULE);
		TasksFragment2 tasksFragment = null;
		// A list argument takes priority over the schedule flag.
		if(listTask != null){
			tasksFragment = TasksFragment2.newInstance(listTask, isShowCompleted);
		}else if(isSchedule){
			tasksFragment = TasksFragment2.newInstance(isSchedule);
		}
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.task_container, tasksFragment, "task2").commit();
	}


	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// Items added earlier by the activity or other fragments are removed, so only this
		// fragment's menu shows.
		menu.clear();
		final int menuId;
		// For example, a list view with isShowCompleted false and isSchedule false gets
		// main_menu2. Any schedule view gets main_menu3, whatever the completed flag.
		if (isShowCompleted && !isSchedule) {
			menuId = R.menu.main_menu;
		} else if(!isShowCompleted && !isSchedule){
			menuId = R.menu.main_menu2;
		}else if(isSchedule){
			menuId = R.menu.main_menu3;
		}
		else {
			return;
		}
		inflater.inflate(menuId, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.sync_now:
			AccountManager accountManager = AccountManager.get(getActivity());
			Bundle settingsBundle = new Bundle();
			// The manual flag makes the sync ignore the user's sync settings and backoff. The
			// expedited flag puts it at the front of the queue.
			settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			for (Account account_ : accountManager.getAccounts()) {
				// Only accounts whose type matches this app's ACCOUNT_TYPE are synced, each on the
				// calendar authority.
				if(account_.type.equals(getResources().getString(R.string.ACCOUNT_TYPE))){
					ContentResolver.requestSync(account_, getString(R.string.AUTHORITY_CALENDAR), settingsBundle);
				}
			}
			break;
		case R.id.search:
			Intent searchIntent = new Intent(getActivity(), TaskSearchResultActivity.class);
			getActivity().startActivity(searchIntent);
			break;
		case R.id.hide_completed:
			isShowCompleted = false;
			initFragment(isShowCompleted);
			break;
		case R.id.show_completed:
			isShowCompleted = true;
			initFragment(isShowCompleted);
			break;
		case R.id.rename_list:
			getHomeActivity().showRenameTaskDialog(listTask);
			break;
		case R.id.delete_list:
			getHomeActivity().showDeleteTaskDialog(listTask);
			break;
		case R.id.delete_all_completed:
			// Looks up the child placed by onActivityCreated or initFragment. The result is null
			// if no child is attached yet.
			TasksFragment2 tasksFragment = ((TasksFragment2)getActivity().getSupportFragmentManager().findFragmentByTag("task2"));
			if(tasksFragment != null){
				tasksFragment.removeAllCompleted();
			}
			break;
		default:
			break;
		}
		// Every item, including unmatched ids, is reported as handled.
		return true;
	}
	public HomeActivity getHomeActivity(){
		// Throws ClassCastException unless the host is a HomeActivity, which the rename and delete
		// actions rely on.
		return (HomeActivity)getActivity();
	}
	/**
	 * Always builds the list variant from the arguments and replaces the current child under the
	 * same "task2" tag. The options menu is rebuilt for the new flag.
	 */
	private void initFragment(boolean isShowCompleted) {
		listTask = getArguments().getParcelable(LIST_TASK);
		// The parameter shadows the field. Callers set the field to the same value before calling,
		// so the menu rebuilt afterwards matches the new child.
		TasksFragment2 tasksFragment = TasksFragment2.newInstance(listTask, isShowCompleted);
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.task_container, tasksFragment, "task2").commit();
		// The menu is invalidated, so onCreateOptionsMenu runs again and picks main_menu or
		// main_menu2 from the updated field.
		getActivity().supportInvalidateOptionsMenu();
	}
}
