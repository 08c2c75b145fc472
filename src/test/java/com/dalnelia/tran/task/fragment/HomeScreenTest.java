/*
 * Drives HomeActivity under Robolectric: the drawer, a list's cards, the Scheduled view, search,
 * the list overflow menu and its dialogs, and the cart entry. setUp clears the static "instance"
 * of TaskProvider, ListProvider and DavRequest, so each test starts with new objects built on its
 * own application. It then registers one account and inserts the lists Work, Home, and Gone, the
 * last flagged for deletion. The tests act through views and menu items, then poll with waitFor
 * until the UI shows the result, because loaders and AsyncTasks deliver their results through the
 * main looper. They check stored state through the two providers and the intents the screens
 * start.
 */
package com.dalnelia.tran.task.fragment;

import android.accounts.Account;
import android.app.Activity;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnelia.tran.calendar.R;
import com.dalnelia.tran.calendar.activity.HomeActivity;
import com.dalnelia.tran.calendar.helper.DavRequest;
import com.dalnelia.tran.calendar.iap.IabHelper;
import com.dalnelia.tran.calendar.provider.ListProvider;
import com.dalnelia.tran.calendar.provider.TaskProvider;
import com.dalnelia.tran.calendar.util.Utilities;
import com.dalnelia.tran.task.activity.TaskEditActivity;
import com.dalnelia.tran.task.activity.TaskSearchResultActivity;
import com.dalnelia.tran.task.model.ListTask;
import com.dalnelia.tran.task.model.Task;
import com.dalnelia.tran.task.model.TaskAbstract;
import com.dalnelia.tran.task.model.TaskTitle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen: drawer, a list's cards, Scheduled, search, the list menu and dialogs, the cart entry.
 * Pushes go to a closed local port, so they fail and leave the local flags for the next sync.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Used both as the account name and as each list's ACCOUNT column, so the inserted lists
     * belong to the registered account.
     */
    private static final String USER = "user@example.com";
    /**
     * Every task's href is built from this prefix whatever list it sits in; rename and delete look
     * the Work list up by this href.
     */
    private static final String WORK = "/123/calendars/work/";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Row ids returned by the inserts in setUp, used as LIST_TASK_ID for tasks.
     */
    private int workId;
    private int homeId;

    @Before
    public void setUp() throws Exception {
        // Nulls each class's static "instance" by reflection; otherwise an object built during an
        // earlier test would still be handed out by getInstance.
        for (Class<?> type : new Class<?>[]{TaskProvider.class, ListProvider.class, DavRequest.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Cleared in tearDown so the address does not carry over to other tests run in the same
        // JVM.
        System.setProperty("caldav.server", "http://127.0.0.1:1");
        // Reset here and in tearDown so the purchase set by the cart test never leaks into another
        // test.
        IabHelper.setPurchase(null);
        // AsyncTask background work runs inline on the calling thread; only onPostExecute waits
        // for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Account account = new Account(USER, context.getString(R.string.ACCOUNT_TYPE));
        shadowOf(AccountManager.get(context)).addAccount(account);
        // "uri_data" gives the account's calendar home; the new-list test checks that a created
        // list's href starts with it.
        AccountManager.get(context).setUserData(account, "uri_data", "/123/calendars/");
        workId = addList(WORK, "Work", 0);
        homeId = addList("/123/calendars/home/", "Home", 0);
        // Flagged for deletion, so the drawer test expects "Gone" not to appear.
        addList("/123/calendars/gone/", "Gone", ListTask.DIRTY_DELETE);
    }

    @After
    public void tearDown() {
        System.clearProperty("caldav.server");
        IabHelper.setPurchase(null);
    }

    private int addList(String href, String name, int dirty) {
        ContentValues values = new ContentValues();
        values.put(ListTask.HREF, href);
        values.put(ListTask.DISPLAY_NAME, name);
        values.put(ListTask.COLOR, 0xFF43A047);
        values.put(ListTask.ACCOUNT, USER);
        values.put(ListTask.CTAG, "c1");
        values.put(ListTask.DIRTY, dirty);
        // insert returns the new row's content Uri, and parseId takes its trailing id.
        return (int) ContentUris.parseId(context.getContentResolver().insert(ListTask.CONTENT_URI, values));
    }

    /** A task due days from now (none when days is null), completed when status is 2. */
    private void addTask(int listId, String uuid, int status, Integer days, String rrule) {
        ContentValues values = new ContentValues();
        values.put(Task.HREF, WORK + uuid + ".ics");
        values.put(Task.UUID, uuid);
        values.put(Task.SUMMARY, uuid);
        values.put(Task.LIST_TASK_ID, listId);
        values.put(Task.STATUS, status);
        values.put(Task.CTAG, "\"e1\"");
        values.put(Task.RRULE, rrule);
        // Due at the current time of day, shifted by days. With days 0 the task is due now, not at
        // midnight, and with null no DUE_DATE is written at all.
        if (days != null) {
            Calendar due = Calendar.getInstance();
            due.add(Calendar.DAY_OF_YEAR, days);
            values.put(Task.DUE_DATE, new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(due.getTime()));
        }
        context.getContentResolver().insert(Task.CONTENT_URI, values);
    }

    private String column(String uuid, String column) {
        // Returns the column as a string; the delete test expects null for a DIRTY column never
        // set.
        return TaskProvider.getInstance(context).getDataBaseOnColumn(uuid, column);
    }

    /**
     * Tries up to 1000 times. Each round advances the main looper by 20 ms of fake time, so posted
     * results and delayed callbacks run, then checks the condition and sleeps 10 ms of real time
     * so worker threads can make progress. After about 10 s of real sleep the test fails.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met");
    }

    private HomeActivity startHome() throws Exception {
        // setup() carries the activity through create, start, resume and visible. "Scheduled"
        // appearing in the drawer shows the drawer's data has been delivered.
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> drawer(home).contains("Scheduled"));
        return home;
    }

    /**
     * The cast holds only because the fragment's root view is a RecyclerView carrying the
     * fragment's id.
     */
    private static RecyclerView drawerList(HomeActivity home) {
        // The drawer fragment's root, its RecyclerView, takes the fragment's id.
        return (RecyclerView) home.findViewById(R.id.fragment_drawer);
    }

    public static List<String> drawer(HomeActivity home) {
        RecyclerView list = drawerList(home);
        List<String> labels = new ArrayList<>();
        // Only attached children are read, so labels are listed in on-screen order; a label never
        // laid out is missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.item_name)).getText().toString());
        }
        return labels;
    }

    public static void tapDrawer(HomeActivity home, String label) {
        RecyclerView list = drawerList(home);
        // A label not present gives indexOf -1, so getChildAt returns null and the click throws.
        list.getChildAt(drawer(home).indexOf(label)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView cards(HomeActivity home) {
        // The card list lives in the fragment tagged "task2"; callers must first make sure it
        // exists and has a view, as waitShown does.
        return (ListView) home.getSupportFragmentManager().findFragmentByTag("task2").getView().findViewById(R.id.tasks_list);
    }

    /** Summaries of the shown cards, titles as "#title". */
    private static List<String> shown(HomeActivity home) {
        ListView list = cards(home);
        List<String> result = new ArrayList<>();
        // Reads adapter items, not child views, so cards not yet laid out are still counted.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TaskAbstract item = (TaskAbstract) list.getAdapter().getItem(i);
            result.add(item instanceof TaskTitle ? "#" + ((TaskTitle) item).getText() : ((Task) item).getSummary());
        }
        return result;
    }

    private static void waitShown(final HomeActivity home, String... expected) throws Exception {
        final List<String> wanted = Arrays.asList(expected);
        // The fragment can be missing or viewless while it is being replaced, so both are checked
        // before the list is read; equals also checks the order.
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("task2") != null
                && home.getSupportFragmentManager().findFragmentByTag("task2").getView() != null
                && wanted.equals(shown(home)));
    }

    private static void checkCard(HomeActivity home, String summary) throws Exception {
        final ListView list = cards(home);
        // Waits until every adapter row has a view, so the adapter position found by shown() is
        // also the child index clicked.
        waitFor(() -> list.getChildCount() == list.getAdapter().getCount());
        list.getChildAt(shown(home).indexOf(summary)).findViewById(R.id.cbk_finish).performClick();
    }

    public static View dialog(HomeActivity home, String tag) throws Exception {
        // Dialogs are shown through a fragment transaction, so the fragment appears only after the
        // looper runs.
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /** Opens the toolbar's overflow menu as the user does and taps its entry for the item id. */
    public static void overflow(Activity activity, int id) throws Exception {
        ((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).showOverflowMenu();
        shadowOf(Looper.getMainLooper()).idle();
        // The overflow opens a popup whose content view is a ListView of MenuItems; the most
        // recent popup is the one just shown.
        ListView entries = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            ids.add(((MenuItem) entries.getAdapter().getItem(i)).getItemId());
        }
        assertTrue("not offered: " + activity.getResources().getResourceEntryName(id), ids.contains(id));
        // Clicks by adapter position and item id with no row view, which is enough for the menu's
        // item-click handling.
        entries.performItemClick(null, ids.indexOf(id), id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeShowsDrawerAndScheduledByBucket() throws Exception {
        // "late" is overdue, "someday" is due far ahead, "undated" has no due date so Scheduled
        // leaves it out, and "done" is completed, so it is hidden.
        addTask(workId, "late", 1, -2, null);
        addTask(homeId, "someday", 3, 400, null);
        addTask(workId, "undated", 1, null, null);
        addTask(workId, "done", 2, -1, null);
        // A list of no account: its task is shown, and a change to it is kept for no server.
        ContentValues noAccount = new ContentValues();
        noAccount.putNull(ListTask.ACCOUNT);
        int looseId = addList("/123/calendars/loose/", "Loose", 0);
        // addList always sets USER, so the account is cleared afterwards with a separate update.
        context.getContentResolver().update(ListTask.CONTENT_URI, noAccount, ListTask._ID + " = " + looseId, null);
        addTask(looseId, "loose", 1, -3, null);
        HomeActivity home = startHome();
        // Lists of the account appear in insertion order; "Gone" is missing because it is flagged
        // for deletion, and "Loose" because it has no account.
        assertEquals(Arrays.asList(USER, "Work", "Home", "Scheduled", "New list", "Settings", "Remove ads",
                "Contacts app"), drawer(home));
        // Overdue tasks are ordered by due date, so "loose" (three days back) comes before "late"
        // (two days back).
        waitShown(home, "#Overdue", "loose", "late", "#Later", "someday");
        // Position 4 is "someday": after "#Overdue", "loose", "late" and "#Later".
        Task someday = (Task) cards(home).getAdapter().getItem(4);
        assertEquals("Home", someday.getListTaskName());
        cards(home).getChildAt(4).performClick();
        // The list name must survive parcelling, not just sit on the in-memory Task object.
        assertEquals("Home", parcelled(shadowOf(home).getNextStartedActivity()).getListTaskName());
        // The push of the checked task ends at once and its progress is hidden.
        checkCard(home, "loose");
        waitShown(home, "#Overdue", "late", "#Later", "someday");
        // The progress indicator going back to GONE shows the push attempt has ended.
        waitFor(() -> home.findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    /** The task an intent carries once the intent has passed through a Parcel, as between processes. */
    private static Task parcelled(Intent intent) {
        // The parcel is rewound before reading and recycled after, and the copy gets Task's class
        // loader so its parcelable extra can be rebuilt.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(Task.class.getClassLoader());
        return copy.getParcelableExtra(TaskEditActivity.TASK);
    }

    @Test
    public void listShowsOpenTasksAndCheckCompletesOne() throws Exception {
        // "b" has no due date and is shown before "a", due tomorrow. "done" is hidden because it
        // is completed, and "other" because it belongs to Home.
        addTask(workId, "a", 1, 1, null);
        addTask(workId, "b", 3, null, null);
        addTask(workId, "done", 2, null, null);
        addTask(homeId, "other", 1, null, null);
        HomeActivity home = startHome();
        tapDrawer(home, "Work");
        assertEquals("Work", home.getSupportActionBar().getTitle());
        waitShown(home, "b", "a");
        checkCard(home, "a");
        waitShown(home, "b");
        // Checking sets both status 2 and 100 percent.
        assertEquals("2", column("a", Task.STATUS));
        assertEquals("100", column("a", Task.PERCENT_COMPLETED));
        // The push failed, so the change waits for the next sync.
        assertEquals(String.valueOf(TaskProvider.DIRTY_UPDATE), column("a", TaskProvider.DIRTY));

        // With "a" gone, child 0 is "b".
        cards(home).getChildAt(0).performClick();
        Intent edit = shadowOf(home).getNextStartedActivity();
        assertEquals(TaskEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("b", ((Task) edit.getParcelableExtra(TaskEditActivity.TASK)).getUuid());
        home.findViewById(R.id.add_task).performClick();
        Intent add = shadowOf(home).getNextStartedActivity();
        assertNull(add.getParcelableExtra(TaskEditActivity.TASK));
        // Adding from a list passes no task, only the current list's id.
        assertEquals(workId, add.getIntExtra(TaskEditActivity.LIST_ID, 0));
    }

    @Test
    public void searchFindsATaskAndOpensItInTheEditor() throws Exception {
        // Both summaries contain a "b", so the query "b" finds two tasks and "milk" finds one.
        addTask(workId, "buy milk", 1, null, null);
        addTask(homeId, "call bob", 1, null, null);
        HomeActivity home = startHome();
        shadowOf(home).clickMenuItem(R.id.search);
        ActivityController<TaskSearchResultActivity> controller = Robolectric.buildActivity(TaskSearchResultActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        TaskSearchResultActivity search = controller.get();
        Toolbar toolbar = (Toolbar) search.findViewById(R.id.toolbar_actionbar);
        SearchView field = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.search));
        final ListView results = (ListView) search.findViewById(R.id.drawerList);
        field.setQuery("b", false);
        waitFor(() -> results.getAdapter().getCount() == 2);
        field.setQuery("milk", false);
        // Also waits for the single row to be laid out, since it is clicked below.
        waitFor(() -> results.getAdapter().getCount() == 1 && results.getChildCount() == 1);
        // A task changes: only the loader of the current query is left to reload.
        TaskProvider.getInstance(context).setCompleteTask("call bob", true);
        // Loader ids 0 to 2 are checked. Each is either gone or holds the current query as a LIKE
        // pattern, so the change reloads only that search.
        for (int id = 0; id < 3; id++) {
            CursorLoader loader = (CursorLoader) search.getSupportLoaderManager().<Cursor>getLoader(id);
            assertTrue(loader == null || "%milk%".equals(loader.getSelectionArgs()[0]));
        }
        results.getChildAt(0).performClick();
        Intent edit = shadowOf(search).getNextStartedActivity();
        assertEquals("buy milk", ((Task) edit.getParcelableExtra(TaskEditActivity.TASK)).getUuid());
        // Turned, the screen searches anew.
        TaskSearchResultActivity turned = controller.recreate().get();
        final ListView again = (ListView) turned.findViewById(R.id.drawerList);
        ((SearchView) MenuItemCompat.getActionView(((Toolbar) turned.findViewById(R.id.toolbar_actionbar))
                .getMenu().findItem(R.id.search))).setQuery("milk", false);
        waitFor(() -> again.getAdapter().getCount() == 1);
    }

    @Test
    public void checkingRepeatingTaskMovesItToNextDueDateUntilItsRuleEnds() throws Exception {
        // Both tasks are due now. The weekly rule's UNTIL is three days ahead, so its next
        // occurrence, a week on, falls after it.
        addTask(workId, "daily", 1, 0, "FREQ=DAILY");
        Calendar until = Calendar.getInstance();
        until.add(Calendar.DAY_OF_YEAR, 3);
        addTask(workId, "weekly", 1, 0, "FREQ=WEEKLY;UNTIL=" + new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).format(until.getTime()));
        String due = column("daily", Task.DUE_DATE);
        // Marked as alarmed first, so the last assertion shows that checking clears the mark.
        TaskProvider.getInstance(context).setAlarmTask("daily", TaskProvider.ALARMED);
        HomeActivity home = startHome();
        tapDrawer(home, "Work");
        waitShown(home, "daily", "weekly");
        // The week after is past UNTIL: this last occurrence completes the task.
        checkCard(home, "weekly");
        waitShown(home, "daily");
        assertEquals("2", column("weekly", Task.STATUS));
        checkCard(home, "daily");
        // Waits on the due date rather than on the shown list, since "daily" stays on screen after
        // being checked.
        waitFor(() -> !due.equals(((Task) cards(home).getAdapter().getItem(0)).getDueDate()));
        // Still open, due a day later.
        assertEquals("1", column("daily", Task.STATUS));
        // A plain string comparison works because the fixed-width yyyyMMdd'T'HHmmss form sorts in
        // time order.
        assertTrue(column("daily", Task.DUE_DATE).compareTo(due) > 0);
        assertEquals(String.valueOf(TaskProvider.DIRTY_UPDATE), column("daily", TaskProvider.DIRTY));
        // A candidate for the alarm again at its new due date.
        assertEquals("", column("daily", TaskProvider.ALARM_STATUS));
    }

    @Test
    public void showHideAndDeleteAllCompleted() throws Exception {
        // One open and two completed tasks in Work, plus a completed task in Home that the Work
        // list's actions must not touch.
        addTask(workId, "open", 1, null, null);
        addTask(workId, "done1", 2, null, null);
        addTask(workId, "done2", 2, null, null);
        addTask(homeId, "otherDone", 2, null, null);
        HomeActivity home = startHome();
        tapDrawer(home, "Work");
        waitShown(home, "open");
        overflow(home, R.id.show_completed);
        // In completed mode only completed tasks are shown, so "open" disappears.
        waitShown(home, "done1", "done2");
        cards(home).getChildAt(0).performClick();
        // A completed task opens in the editor already checked.
        assertTrue(parcelled(shadowOf(home).getNextStartedActivity()).isCheck());
        checkCard(home, "done2");
        waitShown(home, "done1");
        // Unchecking reopens the task, so it leaves the completed view.
        assertEquals("1", column("done2", Task.STATUS));
        overflow(home, R.id.delete_all_completed);
        waitShown(home);
        // Flagged deleted until the server confirms; the other list keeps its completed task.
        assertEquals("11", column("done1", TaskProvider.DIRTY));
        assertNull(column("otherDone", TaskProvider.DIRTY));
        overflow(home, R.id.hide_completed);
        // Back in normal mode: the reopened "done2" now shows with "open", and the deleted "done1"
        // stays hidden.
        waitShown(home, "open", "done2");
    }

    @Test
    public void newRenameAndDeleteListLandInListProvider() throws Exception {
        HomeActivity home = startHome();
        tapDrawer(home, "New list");
        // "New list" opens the same dialog tag that rename uses later.
        View newDialog = dialog(home, NewTaskListDialog.TAG);
        ((EditText) newDialog.findViewById(R.id.new_task_list_name)).setText("Errands");
        // Lets anything that reacts to the typed name run before OK is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        newDialog.findViewById(R.id.ok_new_task_list_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> drawer(home).contains("Errands"));
        ListProvider lists = ListProvider.getInstance(context);
        // The new list is stored flagged DIRTY_NEW, under the registered account and the account's
        // calendar home; the screen then switches to it.
        List<ListTask> created = lists.getDirtyTask(ListTask.DIRTY_NEW);
        assertEquals(1, created.size());
        assertEquals("Errands", created.get(0).getDisplayName());
        assertEquals(USER, created.get(0).getAccount());
        assertTrue(created.get(0).getHref().startsWith("/123/calendars/"));
        assertEquals("Errands", home.getSupportActionBar().getTitle());

        tapDrawer(home, "Work");
        // Renaming keeps the href, so the Work row is still found by WORK and is flagged
        // DIRTY_EDIT.
        overflow(home, R.id.rename_list);
        View renameDialog = dialog(home, NewTaskListDialog.TAG);
        ((EditText) renameDialog.findViewById(R.id.new_task_list_name)).setText("Job");
        renameDialog.findViewById(R.id.ok_new_task_list_btn).performClick();
        waitFor(() -> drawer(home).contains("Job"));
        assertEquals("Job", lists.getColumnByRawUri(WORK, ListTask.DISPLAY_NAME));
        assertEquals(String.valueOf(ListTask.DIRTY_EDIT), lists.getColumnByRawUri(WORK, ListTask.DIRTY));

        overflow(home, R.id.delete_list);
        // The delete dialog reuses the OK button id of the new-list dialog.
        dialog(home, DeleteTaskListDialog.TAG).findViewById(R.id.ok_new_task_list_btn).performClick();
        waitFor(() -> !drawer(home).contains("Job"));
        assertEquals(String.valueOf(ListTask.DIRTY_DELETE), lists.getColumnByRawUri(WORK, ListTask.DIRTY));
        // After its list is deleted, the screen falls back to Scheduled.
        assertEquals("Scheduled", home.getSupportActionBar().getTitle());
    }

    @Test
    public void cartEntryGivesNoPurchaseWhileAPurchaseHidesIt() throws Exception {
        HomeActivity home = startHome();
        // Tapping the cart entry with no purchase leaves isPurchase false and keeps the entry in
        // the drawer.
        tapDrawer(home, "Remove ads");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Utilities.isPurchase(context));
        assertTrue(drawer(home).contains("Remove ads"));
        // No interstitial is ever loaded, so back leaves as usual.
        home.onBackPressed();
        assertTrue(home.isFinishing());

        // A purchase of HomeActivity.REMOVE_ADS is set before a new home screen starts, and the
        // drawer drops the entry once that purchase has been read.
        IabHelper.setPurchase(new com.dalnelia.tran.calendar.iap.Purchase(HomeActivity.REMOVE_ADS, ""));
        final HomeActivity paid = startHome();
        waitFor(() -> !drawer(paid).contains("Remove ads"));
        assertTrue(Utilities.isPurchase(context));
    }
}
