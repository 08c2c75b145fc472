/*
 * Loads task rows for one of three modes fixed by the arguments and turns them into rows for
 * CardTaskAdapter. A list's open tasks, a list's completed tasks, or every open task with a due
 * date are chosen by the selection in onCreateLoader. In schedule mode onLoadFinished sorts the
 * tasks into due-date buckets and writes a TaskTitle before each non-empty bucket. Card checks
 * change the row through TaskProvider first and then start an UpdateTask. removeAllCompleted flags
 * rows and starts a DeleteTask for each. The host must be a HomeActivity, which shows the progress
 * dialog for those jobs.
 */
package com.dalnelia.tran.task.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dalnelia.tran.calendar.R;
import com.dalnelia.tran.calendar.activity.HomeActivity;
import com.dalnelia.tran.calendar.provider.ListProvider;
import com.dalnelia.tran.calendar.provider.TaskProvider;
import com.dalnelia.tran.task.activity.TaskEditActivity;
import com.dalnelia.tran.task.adapter.CardTaskAdapter;
import com.dalnelia.tran.task.asynctask.DeleteTask;
import com.dalnelia.tran.task.asynctask.UpdateTask;
import com.dalnelia.tran.task.model.ListTask;
import com.dalnelia.tran.task.model.Task;
import com.dalnelia.tran.task.model.TaskAbstract;
import com.dalnelia.tran.task.model.TaskTime;
import com.dalnelia.tran.task.model.TaskTitle;
import com.dalnelia.tran.task.repeat.BaseRepeatModel;

import java.util.ArrayList;
import java.util.EnumMap;

/**
 * Task cards of one list (its open tasks, or its completed ones) or, in schedule mode, the open
 * tasks of every list that have a due date, grouped under a title per due-date bucket. Checks and
 * deletes are stored at once and pushed to the server; rows flagged deleted are never shown.
 */
public class TasksFragment2 extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
		CardTaskAdapter.CardCheckBoxDelegate, View.OnClickListener {
	/**
	 * Argument keys read back in onActivityCreated; a fragment built by the schedule factory has
	 * no LIST_TASK, so listTask stays null.
	 */
	public static final String LIST_TASK = "list_task";
	public static final String IS_SHOW_COMPLETED = "is_show_completed";
	public static final String IS_SCHEDULE = "is_schedule";
	/**
	 * List modes take their loader id from ListTask.getLoaderId instead, so each list and
	 * completed view gets its own loader.
	 */
	private static final int SCHEDULE_LOADER = 0;
	/**
	 * Ends with one placeholder, so the deleted flag is always the last selection argument. A NULL
	 * dirty value is tested on its own because != against NULL is never true in SQL.
	 */
	private static final String NOT_DELETED = " AND (" + TaskProvider.DIRTY + " != ? OR " + TaskProvider.DIRTY + " IS NULL)";
	/**
	 * Schedule buckets in the order they are shown, with their titles.
	 */
	private static final TaskTime.TIME[] SCHEDULE_ORDER = {TaskTime.TIME.OVERDUE, TaskTime.TIME.TODAY,
			TaskTime.TIME.TOMORROW, TaskTime.TIME.THIS_WEEK, TaskTime.TIME.NEXT_WEEK, TaskTime.TIME.THIS_MONTH,
			TaskTime.TIME.NEXT_MONTH, TaskTime.TIME.LATER, TaskTime.TIME.NO_DATE};
	/**
	 * Same length and order as SCHEDULE_ORDER; index i gives the title of bucket i.
	 */
	private static final int[] SCHEDULE_TITLES = {R.string.overdue, R.string.today, R.string.tomorrow,
			R.string.this_week, R.string.next_week, R.string.this_month, R.string.next_month, R.string.later,
			R.string.no_date};
	private ListTask listTask;
	private boolean isShowCompleted;
	private boolean isSchedule;
	private ListView listView;
	private CardTaskAdapter taskAdapter;
	// The adapter keeps this list, so it is refilled in place.
	private ArrayList<TaskAbstract> tasks = new ArrayList<>();

	public static TasksFragment2 newInstance(ListTask listTask, boolean isShowCompleted) {
		TasksFragment2 fragment = new TasksFragment2();
		Bundle bundle = new Bundle();
		bundle.putParcelable(LIST_TASK, listTask);
		bundle.putBoolean(IS_SHOW_COMPLETED, isShowCompleted);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Schedule mode has no list and no completed flag, so both stay at their defaults (null and
	 * false).
	 */
	public static TasksFragment2 newInstance(boolean isSchedule) {
		TasksFragment2 fragment = new TasksFragment2();
		Bundle bundle = new Bundle();
		bundle.putBoolean(IS_SCHEDULE, isSchedule);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tasks, container, false);
		listView = (ListView) view.findViewById(R.id.tasks_list);
		view.findViewById(R.id.add_task).setOnClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listTask = getArguments().getParcelable(LIST_TASK);
		isShowCompleted = getArguments().getBoolean(IS_SHOW_COMPLETED);
		isSchedule = getArguments().getBoolean(IS_SCHEDULE);
		taskAdapter = new CardTaskAdapter(tasks, getActivity(), this, isShowCompleted);
		listView.setAdapter(taskAdapter);
		// listTask is only dereferenced when not in schedule mode, where the list factory has set
		// it.
		int loaderId = isSchedule ? SCHEDULE_LOADER : listTask.getLoaderId(isShowCompleted);
		getLoaderManager().initLoader(loaderId, null, this).forceLoad();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String completed = String.valueOf(Task._COMPLETED);
		String deleted = String.valueOf(TaskProvider.DIRTY_DELETE);
		String selection;
		String[] selectionArgs;
		if (isSchedule) {
			// Arguments follow the placeholders in order: the completed status, the empty due
			// date, then the deleted flag from NOT_DELETED.
			selection = "(status != ? OR status IS NULL) AND due_date IS NOT NULL AND due_date != ?" + NOT_DELETED;
			selectionArgs = new String[]{completed, "", deleted};
		} else if (isShowCompleted) {
			selection = "list_id = ? AND status = ?" + NOT_DELETED;
			selectionArgs = new String[]{String.valueOf(listTask.getId()), completed, deleted};
		} else {
			selection = "list_id = ? AND (status != ? OR status IS NULL)" + NOT_DELETED;
			selectionArgs = new String[]{String.valueOf(listTask.getId()), completed, deleted};
		}
		// Sorted by due date ascending, so tasks within each bucket keep due-date order.
		return new CursorLoader(getActivity(), Task.CONTENT_URI, Task.projections, selection,
				selectionArgs, "due_date");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		tasks.clear();
		// Rewound because the loader may hand back a cursor that was already read.
		data.moveToPosition(-1);
		if (!isSchedule) {
			while (data.moveToNext()) {
				tasks.add(new Task(data));
			}
		} else {
			// Each task goes to its bucket in due-date order; each card names its list.
			EnumMap<TaskTime.TIME, ArrayList<Task>> buckets = new EnumMap<>(TaskTime.TIME.class);
			SparseArray<String> listNames = new SparseArray<>();
			ListProvider listProvider = ListProvider.getInstance(getActivity().getApplicationContext());
			while (data.moveToNext()) {
				Task task = new Task(data);
				// The display name is fetched once per list id and cached; a missing list caches
				// null, so it is not looked up again.
				if (listNames.indexOfKey(task.getListTaskId()) < 0) {
					ListTask list = listProvider.getListTaskById(task.getListTaskId());
					listNames.put(task.getListTaskId(), list == null ? null : list.getDisplayName());
				}
				task.setListTaskName(listNames.get(task.getListTaskId()));
				TaskTime.TIME time = task.getTaskTime();
				// A bucket is created only when a task falls in it, so empty buckets stay absent.
				if (buckets.get(time) == null) {
					buckets.put(time, new ArrayList<Task>());
				}
				buckets.get(time).add(task);
			}
			// Buckets are emitted in SCHEDULE_ORDER, not by arrival. For example, one overdue task
			// and two due today give an Overdue title, that task, then a Today title and the two
			// tasks.
			for (int i = 0; i < SCHEDULE_ORDER.length; i++) {
				ArrayList<Task> bucket = buckets.get(SCHEDULE_ORDER[i]);
				if (bucket != null) {
					tasks.add(new TaskTitle(getString(SCHEDULE_TITLES[i]), SCHEDULE_ORDER[i]));
					tasks.addAll(bucket);
				}
			}
		}
		taskAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * A check completes the task and an uncheck reopens it. Checking a repeating task whose rule has
	 * not ended moves it to its next due date instead, so it stays open. The change is stored at
	 * once (the loader then redraws the cards) and pushed to the server.
	 */
	@Override
	public void onCardCheckListener(Task task, View view, boolean isCheck, CheckBox checkBox) {
		TaskProvider taskProvider = TaskProvider.getInstance(getActivity().getApplicationContext());
		// Only a check of a task with a repeat rule takes this branch; unchecking a repeating task
		// reopens it like any other.
		if (isCheck && !TextUtils.isEmpty(task.getRrule())) {
			BaseRepeatModel baseRepeatModel = new BaseRepeatModel(task.getRrule(), task.getDueDate());
			if (baseRepeatModel.isComplete()) {
				taskProvider.setCompleteTask(task.getUuid(), true);
			} else {
				taskProvider.updateTaskDueDate(task.getUuid(), baseRepeatModel.getNextDueDate());
			}
		} else {
			taskProvider.setCompleteTask(task.getUuid(), isCheck);
		}
		// The host must be a HomeActivity or this cast throws.
		final HomeActivity homeActivity = (HomeActivity) getActivity();
		// The subclass only links the job to the progress dialog; the stored change above is
		// already made whatever the job does.
		new UpdateTask(homeActivity, task) {
			@Override
			public void preExecute() {
				homeActivity.showProcessDialog(true);
			}

			@Override
			public void postExecute(boolean result) {
				homeActivity.showProcessDialog(false);
			}
		};
	}

	@Override
	public void onCardItemClick(Task task, int position) {
		// Opens the editor on the tapped task; the position is not used.
		Intent intent = new Intent(getActivity(), TaskEditActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable(TaskEditActivity.TASK, task);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * The add control: a new task, in the shown list when there is one.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(getActivity(), TaskEditActivity.class);
		// In schedule mode listTask is null, so no list id is passed to the editor.
		if (listTask != null) {
			intent.putExtra(TaskEditActivity.LIST_ID, listTask.getId());
		}
		startActivity(intent);
	}

	/**
	 * Deletes the completed tasks shown. Each is flagged deleted (11) at once, so it is hidden and
	 * the next sync deletes it if the server cannot be reached now; DeleteTask removes the row once
	 * the server confirms.
	 */
	public void removeAllCompleted() {
		TaskProvider taskProvider = TaskProvider.getInstance(getActivity().getApplicationContext());
		final HomeActivity homeActivity = (HomeActivity) getActivity();
		ArrayList<Task> completed = new ArrayList<>();
		// Completed rows are picked from the rows shown by their check state; TaskTitle rows fail
		// the instanceof test and are skipped.
		for (TaskAbstract each : tasks) {
			if (each instanceof Task && ((Task) each).isCheck()) {
				completed.add((Task) each);
			}
		}
		// Collected first, so tasks is not changed while it is being iterated.
		for (Task task : completed) {
			taskProvider.setDirtyTask(task.getUuid(), TaskProvider.DIRTY_DELETE);
			new DeleteTask(homeActivity, task) {
				@Override
				public void preExecute() {
					homeActivity.showProcessDialog(true);
				}

				@Override
				public void postExecute(boolean result) {
					homeActivity.showProcessDialog(false);
				}
			};
		}
		// setDirtyTask does not notify the loader, so the rows leave the list here.
		tasks.removeAll(completed);
		taskAdapter.notifyDataSetChanged();
	}
}
