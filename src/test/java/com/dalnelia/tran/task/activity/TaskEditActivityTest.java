/*
 * Robolectric tests of TaskEditActivity saving through the app's TaskProvider and ListProvider,
 * checked by reading rows back. setUp clears both providers' cached singletons and inserts two
 * lists, "Work" and "Home". Helpers open the screen from an intent, load a stored task into one,
 * add task rows and read one column by UUID. The asserts pin the DIRTY text each action writes:
 * "13" for a new task, "12" for an edit of a task whose flag was null, and "11" for a delete or
 * for the copy left behind by a move. Other tests cover alarm reset, the custom repeat dialog,
 * empty summaries and the month-day picker.
 */
package com.dalnelia.tran.task.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalnelia.tran.calendar.R;
import com.dalnelia.tran.calendar.provider.ListProvider;
import com.dalnelia.tran.calendar.provider.TaskProvider;
import com.dalnelia.tran.task.adapter.MonthCalendarAdapter;
import com.dalnelia.tran.task.fragment.HomeScreenTest;
import com.dalnelia.tran.task.fragment.RepeatCustomDialogFragment;
import com.dalnelia.tran.task.fragment.SelectTaskDialog;
import com.dalnelia.tran.task.model.ListTask;
import com.dalnelia.tran.task.model.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskEditActivityTest {
    /**
     * The Work list's href; tasks in it get HREF + uuid + ".ics".
     */
    private static final String HREF = "/1234/calendars/work/";
    private ContentResolver resolver;
    /**
     * Row ids of the two lists, from the insert URIs.
     */
    private int listId;
    private int homeId;

    @Before
    public void setUp() throws Exception {
        // The providers' helper singletons keep the first context; give them this test's.
        for (Class<?> provider : new Class<?>[]{TaskProvider.class, ListProvider.class}) {
            // The field name must match the providers' or getDeclaredField throws; this runs
            // before any resolver call so the next getInstance builds with this test's context.
            Field instance = provider.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // No account on the list, so the pushes stop before the network and the flags stay.
        ContentValues list = new ContentValues();
        list.put(ListTask.HREF, HREF);
        list.put(ListTask.DISPLAY_NAME, "Work");
        // parseId reads the new row id from the end of the returned URI.
        listId = (int) ContentUris.parseId(resolver.insert(ListTask.CONTENT_URI, list));
        // The same values object is reused; both keys are overwritten, so the second row shares
        // nothing with the first.
        list.put(ListTask.HREF, "/1234/calendars/home/");
        list.put(ListTask.DISPLAY_NAME, "Home");
        homeId = (int) ContentUris.parseId(resolver.insert(ListTask.CONTENT_URI, list));
    }

    @Test
    public void newTaskWithoutListTakesOneFromThePickerAndIsStoredFlaggedNew() throws Exception {
        // An empty intent carries neither a task nor a list, so saving must ask for a list.
        TaskEditActivity activity = open(new Intent());
        setSummary(activity, "Buy milk");
        activity.findViewById(R.id.txt_due_date).performClick();
        // The due-date tap opens a date picker, fetched as the latest dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2030, Calendar.JANUARY, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the looper delivers the picker's result to the screen before saving.
        idle();
        shadowOf(activity).clickMenuItem(R.id.save_task);
        // The first save does not finish, because no list is chosen yet; pick then finds the list
        // dialog it opened.
        assertFalse(activity.isFinishing());
        pick(activity, "Work");
        shadowOf(activity).clickMenuItem(R.id.save_task);

        Cursor cursor = resolver.query(Task.CONTENT_URI, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        String uuid = cursor.getString(cursor.getColumnIndex(Task.UUID));
        assertEquals("Buy milk", cursor.getString(cursor.getColumnIndex(Task.SUMMARY)));
        // The href joins the list href, the generated UUID and ".ics".
        assertEquals(HREF + uuid + ".ics", cursor.getString(cursor.getColumnIndex(Task.HREF)));
        assertEquals(listId, cursor.getInt(cursor.getColumnIndex(Task.LIST_TASK_ID)));
        assertEquals(1, cursor.getInt(cursor.getColumnIndex(Task.STATUS)));
        assertEquals("13", cursor.getString(cursor.getColumnIndex(TaskProvider.DIRTY)));
        // Only the date is checked; the time part is not fixed by the picker.
        assertTrue(cursor.getString(cursor.getColumnIndex(Task.DUE_DATE)).startsWith("20300115T"));
        cursor.close();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void editFlagsUpdateButKeepsAnUnsentTaskNewAndAMoveMakesANewTask() throws Exception {
        addTask("sent", null);
        // "sent" starts with a null flag and "unsent" with "13".
        addTask("unsent", "13");
        for (String uuid : new String[]{"sent", "unsent"}) {
            TaskEditActivity activity = openTask(uuid);
            setSummary(activity, "Renamed");
            shadowOf(activity).clickMenuItem(R.id.save_task);
            assertTrue(activity.isFinishing());
        }
        assertEquals("Renamed", column("sent", Task.SUMMARY));
        assertEquals("12", column("sent", TaskProvider.DIRTY));
        // The edit writes "12" on the sent task, while the unsent one keeps "13".
        assertEquals("13", column("unsent", TaskProvider.DIRTY));
        // A moved due date makes an alarmed task a candidate for the alarm again.
        TaskProvider.getInstance(RuntimeEnvironment.getApplication()).setAlarmTask("sent", TaskProvider.ALARMED);
        TaskEditActivity activity = openTask("sent");
        activity.findViewById(R.id.txt_due_date).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The task had no due date, so accepting the picker sets one, which counts as a changed
        // due date.
        shadowOf(activity).clickMenuItem(R.id.save_task);
        // The alarm status is reset to an empty string.
        assertEquals("", column("sent", TaskProvider.ALARM_STATUS));

        activity = openTask("sent");
        // Tapping the list field opens the same list picker used for new tasks.
        activity.findViewById(R.id.txt_list).performClick();
        pick(activity, "Home");
        shadowOf(activity).clickMenuItem(R.id.save_task);
        // The original row is marked "11", and a copy under Home is stored as new with "13",
        // keeping the renamed summary.
        assertEquals("11", column("sent", TaskProvider.DIRTY));
        Cursor moved = resolver.query(Task.CONTENT_URI, new String[]{Task.SUMMARY, TaskProvider.DIRTY},
                Task.LIST_TASK_ID + " = ?", new String[]{String.valueOf(homeId)}, null);
        assertTrue(moved.moveToFirst());
        assertEquals("Renamed", moved.getString(0));
        assertEquals("13", moved.getString(1));
        moved.close();
    }

    @Test
    public void customWeeklyRuleReachesTheTask() {
        addTask("t1", null);
        TaskEditActivity activity = openTask("t1");
        RepeatCustomDialogFragment custom = openCustomRepeat(activity);
        ((Spinner) custom.getView().findViewById(R.id.repeat_sp)).setSelection(1); // Weekly
        // Running the looper shows the weekly child fragment under REPEAT_TAG.
        idle();
        View week = custom.getChildFragmentManager().findFragmentByTag(RepeatCustomDialogFragment.REPEAT_TAG).getView();
        ((ToggleButton) week.findViewById(R.id.day_mo)).setChecked(true);
        ((ToggleButton) week.findViewById(R.id.day_we)).setChecked(true);
        // OK passes the rule back to the screen; the save below stores it.
        custom.getView().findViewById(R.id.ok_new_task_list_btn).performClick();
        shadowOf(activity).clickMenuItem(R.id.save_task);

        // The dialog adds WKST=SU and INTERVAL=1 and lists the days as MO,WE.
        assertEquals("FREQ=WEEKLY;WKST=SU;INTERVAL=1;BYDAY=MO,WE", column("t1", Task.RRULE));

        // The weekly rule reopens with its days; switched to yearly it keeps none of them.
        activity = openTask("t1");
        custom = openCustomRepeat(activity);
        ((Spinner) custom.getView().findViewById(R.id.repeat_sp)).setSelection(3); // Yearly
        idle();
        custom.getView().findViewById(R.id.ok_new_task_list_btn).performClick();
        shadowOf(activity).clickMenuItem(R.id.save_task);
        // The yearly rule is stored with no BYDAY part.
        assertEquals("FREQ=YEARLY;INTERVAL=1", column("t1", Task.RRULE));
    }

    /**
     * Taps repeat, chooses item 5 and runs the looper, then returns the dialog fragment found by
     * its tag.
     */
    private static RepeatCustomDialogFragment openCustomRepeat(TaskEditActivity activity) {
        activity.findViewById(R.id.txt_repeat).performClick();
        idle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(5); // Custom
        idle();
        return (RepeatCustomDialogFragment) activity.getFragmentManager().findFragmentByTag(RepeatCustomDialogFragment.TAG);
    }

    @Test
    public void deleteFlagsTheTaskUntilTheServerConfirms() {
        addTask("t1", null);
        TaskEditActivity activity = openTask("t1");
        shadowOf(activity).clickMenuItem(R.id.delete_task);
        // The delete writes "11" and keeps the row, so column can still read it.
        assertEquals("11", column("t1", TaskProvider.DIRTY));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptySummaryIsRefused() {
        // A list id is given, so only the summary can stop the save.
        TaskEditActivity activity = open(new Intent().putExtra(TaskEditActivity.LIST_ID, listId));
        // Spaces only count as an empty summary.
        setSummary(activity, "  ");
        shadowOf(activity).clickMenuItem(R.id.save_task);
        // The refusal shows a toast, stores no row and keeps the screen open.
        assertEquals(activity.getString(R.string.summary_empty), ShadowToast.getTextOfLatestToast());
        Cursor cursor = resolver.query(Task.CONTENT_URI, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void monthDayTapTogglesTheSharedSet() {
        // The adapter writes into this caller-owned set, so the test reads the taps from it.
        HashSet<String> select = new HashSet<>();
        MonthCalendarAdapter adapter = new MonthCalendarAdapter(RuntimeEnvironment.getApplication(), select);
        // 31 cells, one for each possible day of a month.
        assertEquals(31, adapter.getCount());
        // Position 14 is day 15, since positions start at 0.
        View day15 = adapter.getView(14, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        day15.performClick();
        // A tap adds "15" as text, and a second tap removes it.
        assertTrue(select.contains("15"));
        day15.performClick();
        assertTrue(select.isEmpty());
    }

    /** Waits for the list picker's rows and taps the one named. */
    private static void pick(TaskEditActivity activity, final String name) throws Exception {
        // Running the looper shows the dialog, so its view and list exist.
        idle();
        final RecyclerView rows = (RecyclerView) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SelectTaskDialog.TAG)).getView().findViewById(R.id.drawerList);
        // The rows load asynchronously; waiting for exactly two matches the two lists from setUp.
        HomeScreenTest.waitFor(() -> rows.getChildCount() == 2);
        // Every row whose name matches is clicked, so duplicate names would each get a tap.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.item_name)).getText().toString())) {
                rows.getChildAt(i).performClick();
            }
        }
        idle();
    }

    private TaskEditActivity open(Intent intent) {
        // setClass points the intent at the activity while keeping its extras.
        intent.setClass(RuntimeEnvironment.getApplication(), TaskEditActivity.class);
        return Robolectric.buildActivity(TaskEditActivity.class, intent).setup().get();
    }

    private TaskEditActivity openTask(String uuid) {
        // Task(Cursor) reads the columns in Task.projections; the UUID must exist, because
        // moveToFirst is not checked.
        Cursor cursor = resolver.query(Task.CONTENT_URI, Task.projections, Task.UUID + " = ?", new String[]{uuid}, null);
        cursor.moveToFirst();
        Task task = new Task(cursor);
        cursor.close();
        return open(new Intent().putExtra(TaskEditActivity.TASK, task));
    }

    private void addTask(String uuid, String dirty) {
        ContentValues cv = new ContentValues();
        cv.put(Task.UUID, uuid);
        cv.put(Task.HREF, HREF + uuid + ".ics");
        cv.put(Task.LIST_TASK_ID, listId);
        cv.put(Task.SUMMARY, "Old");
        cv.put(Task.STATUS, 1);
        // A null flag is stored as SQL NULL, the state of a task already sent.
        cv.put(TaskProvider.DIRTY, dirty);
        resolver.insert(Task.CONTENT_URI, cv);
    }

    private String column(String uuid, String column) {
        Cursor cursor = resolver.query(Task.CONTENT_URI, new String[]{column}, Task.UUID + " = ?", new String[]{uuid}, null);
        cursor.moveToFirst();
        // getString gives null for a NULL column, which the callers compare against.
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }

    private static void setSummary(TaskEditActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.edit_summary)).setText(text);
    }

    private static void idle() {
        // Runs everything posted to the main looper, such as dialog results and fragment
        // transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
