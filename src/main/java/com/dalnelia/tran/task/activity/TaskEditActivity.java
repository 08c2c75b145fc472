/*
 * Screen for creating or changing a task. onCreate fills the fields from the intent's Task, or
 * from a fresh one. Pickers and dialogs change the in-memory task through the callbacks, and save
 * or delete write to TaskProvider through Task.CONTENT_URI. The row's DIRTY column tells the sync
 * what to do: a moved task becomes a new row plus a deleted one, and an edited task turns
 * DIRTY_UPDATE only once it has been uploaded. Pushes run in UpdateTask and DeleteTask subclasses
 * built with the application context, since the activity finishes right away.
 */
package com.dalnelia.tran.task.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dalnelia.tran.calendar.R;
import com.dalnelia.tran.calendar.provider.ListProvider;
import com.dalnelia.tran.calendar.provider.TaskProvider;
import com.dalnelia.tran.calendar.util.Log;
import com.dalnelia.tran.calendar.util.Utilities;
import com.dalnelia.tran.task.asynctask.DeleteTask;
import com.dalnelia.tran.task.asynctask.UpdateTask;
import com.dalnelia.tran.task.fragment.RepeatCustomDialogFragment;
import com.dalnelia.tran.task.fragment.RepeatSelectDialog;
import com.dalnelia.tran.task.fragment.SelectTaskDialog;
import com.dalnelia.tran.task.model.ListTask;
import com.dalnelia.tran.task.model.Task;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Edits the task passed under "task", or a new task when there is none; a new task goes into the
 * list whose id is passed under LIST_ID, or the one picked in SelectTaskDialog. A new task is only
 * stored, flagged DIRTY_NEW, and reaches the server on the next sync; an edited one is flagged
 * DIRTY_UPDATE and pushed at once. Saving or deleting sets RESULT_OK and finishes.
 */
public class TaskEditActivity extends ActionBarActivity implements RepeatSelectDialog.repeatSelectDialogListener,
        RepeatCustomDialogFragment.CustomRepeatListenner, SelectTaskDialog.ListTaskSelectDelegate, View.OnClickListener {
    public static final String TASK = "task";
    public static final String LIST_ID = "list_id";
    /**
     * Rules of the repeat dialog's entries in order; the entry after the last opens the custom
     * dialog.
     */
    private static final String[] RRULES = {"", Task.FREQ_DAILY, Task.FREQ_WEEKLY, Task.FREQ_MONTHLY, Task.FREQ_YEARLY};
    /**
     * iCal PRIORITY values of the priority dialog's entries: none, high, medium, low.
     */
    private static final String[] PRIORITIES = {"0", "1", "5", "9"};
    private EditText summaryText, descriptionText;
    private TextView dueDateText, dueTimeText, repeatText, priorityText, listText;
    /**
     * The labels are in the same order as PRIORITIES, so one dialog index picks both the label and
     * the stored value, and showPriority maps back to the same index.
     */
    private String[] priorityItems;
    private Task task;
    /**
     * True when the intent carried no task; it decides insert against update and hides delete.
     */
    private boolean isNew;
    private ListTask listTask;
    /**
     * 0 means no list is chosen; save compares this with the task's stored list id to detect a
     * move.
     */
    private int listId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_edit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        summaryText = (EditText) findViewById(R.id.edit_summary);
        descriptionText = (EditText) findViewById(R.id.edit_description);
        dueDateText = (TextView) findViewById(R.id.txt_due_date);
        dueTimeText = (TextView) findViewById(R.id.txt_due_time);
        repeatText = (TextView) findViewById(R.id.txt_repeat);
        priorityText = (TextView) findViewById(R.id.txt_priority);
        listText = (TextView) findViewById(R.id.txt_list);
        priorityItems = new String[]{getString(R.string.repeat_none), getString(R.string.priority_high),
                getString(R.string.priority_medium), getString(R.string.priority_low)};

        // getParcelableExtra gives null when the intent has no task, which makes this a new task.
        task = getIntent().getParcelableExtra(TASK);
        isNew = task == null;
        if (isNew) {
            listId = getIntent().getIntExtra(LIST_ID, 0);
            // The UUID is made now so that save can build the new row's HREF from it.
            task = new Task(listId, "", "", "", "", UUID.randomUUID().toString());
        } else {
            listId = task.getListTaskId();
            summaryText.setText(task.getSummary());
            descriptionText.setText(task.getDescription());
        }
        // With list id 0 no lookup runs and listTask stays null, so save opens the list picker
        // instead of saving.
        if (listId != 0) {
            listTask = ListProvider.getInstance(getApplicationContext()).getListTaskById(listId);
        }
        if (listTask != null) {
            listText.setText(listTask.getDisplayName());
        }
        // A task without a due date leaves the date and time fields as laid out.
        showDueDate();
        showRepeat();
        showPriority();
        dueDateText.setOnClickListener(this);
        dueTimeText.setOnClickListener(this);
        repeatText.setOnClickListener(this);
        priorityText.setOnClickListener(this);
        listText.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_task_edit, menu);
        // A task not stored yet has nothing to delete.
        menu.findItem(R.id.delete_task).setVisible(!isNew);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up leaves without saving, and the result stays unset.
            finish();
            return true;
        } else if (id == R.id.save_task) {
            save();
            return true;
        } else if (id == R.id.delete_task) {
            delete();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v == dueDateText) {
            // Each picker starts from the current due date, or from now.
            final Calendar calendar = getDueCalendar();
            new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Only the date changes; the hour and minute from getDueCalendar stay.
                    calendar.set(year, monthOfYear, dayOfMonth);
                    setDueDate(calendar);
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        } else if (v == dueTimeText) {
            final Calendar calendar = getDueCalendar();
            new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // The date stays, so when there is no due date yet the time is set on today.
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                    setDueDate(calendar);
                }
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(this)).show();
        } else if (v == repeatText) {
            String[] items = {getString(R.string.repeat_none), getString(R.string.repeat_every_day),
                    getString(R.string.repeat_every_week), getString(R.string.repeat_every_month),
                    getString(R.string.repeat_every_year), getString(R.string.repeat_custom)};
            // The first five labels line up with RRULES; the sixth is the custom entry past its
            // end.
            RepeatSelectDialog.newInstance(items, RepeatSelectDialog.TAG_REPEAT).show(getFragmentManager(), RepeatSelectDialog.TAG_REPEAT);
        } else if (v == priorityText) {
            RepeatSelectDialog.newInstance(priorityItems, RepeatSelectDialog.TAG_PRIORITY).show(getFragmentManager(), RepeatSelectDialog.TAG_PRIORITY);
        } else if (v == listText) {
            SelectTaskDialog.newInstance().show(getSupportFragmentManager(), SelectTaskDialog.TAG);
        }
    }

    @Override
    public void onRepeatSelectDialogListener(int which, String tag) {
        if (RepeatSelectDialog.TAG_REPEAT.equals(tag)) {
            // Indices 0 to 4 take a rule from RRULES. Index 5, the custom entry, opens
            // RepeatCustomDialogFragment, which answers through onCustomRepeatListenner.
            if (which < RRULES.length) {
                task.setRrule(RRULES[which]);
                showRepeat();
            } else {
                RepeatCustomDialogFragment.newInstance(task).show(getFragmentManager(), RepeatCustomDialogFragment.TAG);
            }
        } else if (RepeatSelectDialog.TAG_PRIORITY.equals(tag)) {
            // Example: picking medium (index 2) stores "5", which showPriority shows as medium
            // again.
            task.setPriority(PRIORITIES[which]);
            showPriority();
        }
    }

    @Override
    public void onCustomRepeatListenner(String customRRule) {
        task.setRrule(customRRule);
        showRepeat();
    }

    @Override
    public void onListTastSelectListener(ListTask listTask) {
        this.listTask = listTask;
        // Changing listId only marks the move; the database is touched in save.
        listId = listTask.getId();
        listText.setText(listTask.getDisplayName());
    }

    /**
     * The current due date, or now to the minute when there is none.
     */
    private Calendar getDueCalendar() {
        Calendar calendar = Calendar.getInstance();
        if (!TextUtils.isEmpty(task.getDueDate())) {
            calendar.setTime(Utilities.getDateFromICalTime(task.getDueDate()));
        }
        // Seconds are cleared so the stored time ends in 00.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private void setDueDate(Calendar calendar) {
        // Stored as a local time without Z or TZID, in the device zone, and read back in that zone
        // by getDateFromICalTime.
        task.setDueDate(Utilities.getICalTimeMiliSecond(calendar, false));
        showDueDate();
    }

    private void showDueDate() {
        if (!TextUtils.isEmpty(task.getDueDate())) {
            Date date = Utilities.getDateFromICalTime(task.getDueDate());
            // Android's DateFormat follows the device's date order and its 12 or 24 hour setting.
            dueDateText.setText(DateFormat.getMediumDateFormat(this).format(date));
            dueTimeText.setText(DateFormat.getTimeFormat(this).format(date));
        }
    }

    private void showRepeat() {
        repeatText.setText(TextUtils.isEmpty(task.getRrule()) ? getString(R.string.repeat_none) : task.getTextRRule(this));
    }

    /**
     * iCal priorities 1 to 4 show as high, 5 as medium, 6 to 9 as low, anything else as none.
     */
    private void showPriority() {
        int index = 0;
        // isDigitsOnly keeps parseInt from throwing on a non-numeric priority; such text shows as
        // none.
        if (!TextUtils.isEmpty(task.getPriority()) && TextUtils.isDigitsOnly(task.getPriority())) {
            int priority = Integer.parseInt(task.getPriority());
            if (priority >= 1 && priority <= 4) {
                index = 1;
            } else if (priority == 5) {
                index = 2;
            } else if (priority >= 6 && priority <= 9) {
                index = 3;
            }
        }
        priorityText.setText(priorityItems[index]);
    }

    /**
     * A task moved to another list is stored as a new task of that list, and the old one is
     * deleted, since a CalDAV object cannot change collection.
     */
    private void save() {
        // A blank or white-space summary stops the save with a toast.
        String summary = summaryText.getText().toString().trim();
        if (TextUtils.isEmpty(summary)) {
            Toast.makeText(this, R.string.summary_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // After a list is picked, the user has to press save again; nothing is stored here.
        if (listTask == null) {
            SelectTaskDialog.newInstance().show(getSupportFragmentManager(), SelectTaskDialog.TAG);
            return;
        }
        task.setSummary(summary);
        task.setDescription(descriptionText.getText().toString().trim());
        // One timestamp serves both LAST_MODIFIED and, for new rows, CREATED.
        String now = Utilities.getCurrentIcalTimeGMT(true);
        ContentValues cv = new ContentValues();
        cv.put(Task.SUMMARY, task.getSummary());
        cv.put(Task.DESCRIPTION, task.getDescription());
        cv.put(Task.DUE_DATE, task.getDueDate());
        cv.put(Task.RRULE, task.getRrule());
        cv.put(Task.PRIORITY, task.getPriority());
        cv.put(Task.LAST_MODIFIED, now);
        // A move is detected by listId differing from the list the task was loaded with.
        if (isNew || listId != task.getListTaskId()) {
            // A moved task gets a fresh UUID, so the new row stays distinct from the old row,
            // which keeps the old UUID until it is deleted.
            String uuid = isNew ? task.getUuid() : UUID.randomUUID().toString();
            cv.put(Task.UUID, uuid);
            // TaskSyncUtilities.createNewTask uploads to the same URI.
            cv.put(Task.HREF, listTask.getHref() + uuid + ".ics");
            cv.put(Task.LIST_TASK_ID, listId);
            // A moved task keeps its status and completion; a new one starts not completed, with
            // an empty percent.
            cv.put(Task.STATUS, isNew ? Task._NO_COMPLETED : task.getStatus());
            cv.put(Task.PERCENT_COMPLETED, isNew ? "" : task.getPercentCompleted());
            cv.put(Task.CREATED, now);
            cv.put(TaskProvider.DIRTY, TaskProvider.DIRTY_NEW);
            // Inserted as DIRTY_NEW; nothing is pushed from here, and the next sync uploads it.
            getContentResolver().insert(Task.CONTENT_URI, cv);
            if (!isNew) {
                // task still holds the old UUID, so delete flags the old row; delete also sets the
                // result and finishes, hence the return.
                delete();
                return;
            }
        } else {
            // A task not uploaded yet stays new, so the next sync creates it rather than updates.
            boolean isUploaded = !String.valueOf(TaskProvider.DIRTY_NEW).equals(
                    TaskProvider.getInstance(getApplicationContext()).getDataBaseOnColumn(task.getUuid(), TaskProvider.DIRTY));
            if (isUploaded) {
                // When the task is not uploaded, DIRTY is left out of cv, so the row keeps
                // DIRTY_NEW.
                cv.put(TaskProvider.DIRTY, TaskProvider.DIRTY_UPDATE);
            }
            // A moved due date makes the task an alarm candidate again.
            if (!TextUtils.equals(task.getDueDate(), TaskProvider.getInstance(getApplicationContext())
                    .getDataBaseOnColumn(task.getUuid(), Task.DUE_DATE))) {
                cv.put(TaskProvider.ALARM_STATUS, "");
            }
            getContentResolver().update(Task.CONTENT_URI, cv, Task.UUID + " = ?", new String[]{task.getUuid()});
            if (isUploaded) {
                // The application context is passed because the activity finishes right after; a
                // task not yet uploaded waits for the next sync instead.
                new EditUpdateTask(getApplicationContext(), task);
            }
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The row stays, flagged DIRTY_DELETE and left out of the lists, until the server confirms.
     */
    private void delete() {
        ContentValues cv = new ContentValues();
        cv.put(TaskProvider.DIRTY, TaskProvider.DIRTY_DELETE);
        // Only the DIRTY flag changes here; the other columns keep their stored values.
        getContentResolver().update(Task.CONTENT_URI, cv, Task.UUID + " = ?", new String[]{task.getUuid()});
        new EditDeleteTask(getApplicationContext(), task);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The editor has finished by the time the push ends, so the result is only logged.
     */
    private static class EditUpdateTask extends UpdateTask {
        EditUpdateTask(Context context, Task task) {
            super(context, task);
        }

        @Override
        public void preExecute() {
        }

        @Override
        public void postExecute(boolean result) {
            // The boolean only goes to the log; a failed push does not change the stored row here.
            Log.printLog("task update pushed: " + result);
        }
    }

    /**
     * Works like EditUpdateTask for deletion: there is no UI step, and the push result is only
     * written to the log.
     */
    private static class EditDeleteTask extends DeleteTask {
        EditDeleteTask(Context context, Task task) {
            super(context, task);
        }

        @Override
        public void preExecute() {
        }

        @Override
        public void postExecute(boolean result) {
            Log.printLog("task delete pushed: " + result);
        }
    }
}
