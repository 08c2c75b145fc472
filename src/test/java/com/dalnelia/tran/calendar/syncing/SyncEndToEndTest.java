/*
 * Runs whole sync rounds of the app against a local CalDavServer and compares the device's
 * calendar and task rows with the objects the server holds. setUp clears cached singletons, runs
 * async tasks inline, registers the calendar provider, reports a connected Wi-Fi network, fills
 * the server with one calendar and one task list, and adds the account with its principal URL, all
 * before a test calls sync. sync binds CalendarSyncService's adapter and starts a sync through
 * ISyncAdapter, then runStartedServices drains the services that sync queued; deliverBroadcasts
 * hands broadcasts to manifest receivers as the system would. The helpers events, column, id and
 * serverSummaries turn both sides into strings for the assertions.
 */
package com.dalnelia.tran.calendar.syncing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.app.Service;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.EditText;

import com.dalnelia.tran.calendar.R;
import com.dalnelia.tran.calendar.activity.HomeActivity;
import com.dalnelia.tran.calendar.helper.DavRequest;
import com.dalnelia.tran.calendar.provider.CalendarProvider;
import com.dalnelia.tran.calendar.provider.EventProvider;
import com.dalnelia.tran.calendar.provider.ListProvider;
import com.dalnelia.tran.calendar.provider.TaskProvider;
import com.dalnelia.tran.calendar.ui.activities.ChangePasswordActivity;
import com.dalnelia.tran.host.CalDavServer;
import com.dalnelia.tran.host.CalendarProviderStandIn;
import com.dalnelia.tran.task.asynctask.DeleteTask;
import com.dalnelia.tran.task.asynctask.UpdateTask;
import com.dalnelia.tran.task.fragment.DeleteTaskListDialog;
import com.dalnelia.tran.task.fragment.HomeScreenTest;
import com.dalnelia.tran.task.fragment.NewTaskListDialog;
import com.dalnelia.tran.task.model.ListTask;
import com.dalnelia.tran.task.model.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sync end to end against the CalDAV server stand-in: the sync adapter is bound and started as
 * Android's sync manager does, and the services the code starts are run.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncEndToEndTest {
	static final String USER = "user@icloud.com";
	static final String PASS = "secret";
	static final String CAL = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//EN\r\n%sEND:VCALENDAR\r\n";
	final Context context = RuntimeEnvironment.getApplication();
	CalDavServer server;
	Account account;
	String calendar;
	String taskList;

	/**
	 * A null recurrenceId gives a master event, and a value gives an overriding instance of the
	 * same UID. Every event lasts one hour through DURATION, and a test can mark a later change by
	 * replacing the fixed LAST-MODIFIED text.
	 */
	static String event(String uid, String recurrenceId, String start, String summary, String extra) {
		return "BEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTAMP:20250101T000000Z\r\nLAST-MODIFIED:20250101T000000Z\r\n"
				+ (recurrenceId == null ? "" : "RECURRENCE-ID:" + recurrenceId + "\r\n")
				+ "DTSTART:" + start + "\r\nDURATION:PT1H\r\nSUMMARY:" + summary + "\r\n" + extra + "END:VEVENT\r\n";
	}

	/**
	 * Every task gets the same DUE and NEEDS-ACTION status, with extra lines placed before
	 * END:VTODO; a test makes a task overdue by replacing the start of the DUE text.
	 */
	static String todo(String uid, String summary, String extra) {
		return "BEGIN:VTODO\r\nUID:" + uid + "\r\nDTSTAMP:20250101T000000Z\r\nSUMMARY:" + summary
				+ "\r\nDUE:20300320T120000Z\r\nSTATUS:NEEDS-ACTION\r\n" + extra + "END:VTODO\r\n";
	}

	static String cal(String components) {
		return String.format(CAL, components);
	}

	@Before
	public void setUp() throws Exception {
		// These classes keep a static "instance"; clearing it by reflection makes each test build
		// them again, so no object from an earlier test and its application carries over.
		for (Class<?> type : new Class<?>[]{TaskProvider.class, ListProvider.class, CalendarProvider.class,
				EventProvider.class, DavRequest.class}) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		// The adapter cached in CalendarSyncService's static sSyncAdapter is cleared for the same
		// reason.
		Field adapter = CalendarSyncService.class.getDeclaredField("sSyncAdapter");
		adapter.setAccessible(true);
		adapter.set(null, null);
		// Inline async tasks finish before the code that started them continues, so assertions see
		// their results without waiting.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network is reported, so any connectivity check the app makes finds a
		// network.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		server = new CalDavServer(USER, PASS).start();
		System.setProperty("caldav.server", server.url());
		// addCalendar and addTaskList return the collection hrefs that putObject, removeObject and
		// the assertions use.
		calendar = server.addCalendar("Home", "#1BADF8FF");
		server.putObject(calendar, "single-1", cal(event("single-1", null, "20250310T090000Z", "Dentist", "")));
		// weekly-1 holds a five-week series and one moved instance in the same object, sharing one
		// UID.
		server.putObject(calendar, "weekly-1", cal(event("weekly-1", null, "20250303T080000Z", "Standup", "RRULE:FREQ=WEEKLY;COUNT=5\r\n")
				+ event("weekly-1", "20250310T080000Z", "20250310T100000Z", "Standup moved", "")));
		taskList = server.addTaskList("Groceries", "#63DA38FF");
		server.putObject(taskList, "task-1", cal(todo("task-1", "Buy milk", "")));
		server.putObject(taskList, "task-2", cal(todo("task-2", "Buy bread", "")));

		account = new Account(USER, context.getString(R.string.ACCOUNT_TYPE));
		Bundle data = new Bundle();
		// The same "id" user data a sign-in stores: the server URL followed by the principal path.
		data.putString("id", server.url() + server.principal());
		AccountManager.get(context).addAccountExplicitly(account, PASS, data);
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("caldav.server");
	}

	/** Binds CalendarSyncService and starts a sync as the sync manager does, then runs the services it started. */
	SyncResult sync() throws Exception {
		// Each sync builds a new service and binds it with the sync adapter action, as the sync
		// manager does, to obtain the adapter's binder.
		CalendarSyncService service = Robolectric.buildService(CalendarSyncService.class).create().get();
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
		ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the sync manager runs as the system
		final SyncResult[] result = new SyncResult[1];
		int tries = 0;
		do { // a sync still ending answers "already in progress": the sync manager tries again later
			// The first try starts at once and each retry waits 20 ms, giving up after 500 tries.
			Thread.sleep(result[0] == null ? 0 : 20);
			final CountDownLatch done = new CountDownLatch(1);
			adapter.startSync(new ISyncContext.Stub() {
				@Override
				public void sendHeartbeat() {
				}

				@Override
				public void onFinished(SyncResult syncResult) {
					result[0] = syncResult;
					done.countDown();
				}
			}, CalendarContract.AUTHORITY, account, new Bundle());
			// startSync reports the end only through onFinished, so the test waits up to 60
			// seconds for it and fails on a timeout.
			assertTrue(done.await(60, TimeUnit.SECONDS));
		} while (result[0].syncAlreadyInProgress && ++tries < 500);
		// Services the sync started run only when drained here, so their effects are in place when
		// sync returns.
		runStartedServices();
		return result[0];
	}

	@SuppressWarnings("unchecked")
	void runStartedServices() throws Exception {
		Intent intent;
		// Idling first delivers main-thread work posted by the sync, which may start further
		// services.
		shadowOf(Looper.getMainLooper()).idle();
		// The loop repeats until no started service is queued, so services started by other
		// services also run.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			// IntentService subclasses run handleIntent on this thread; any other service gets one
			// startCommand with start id 1.
			if (IntentService.class.isAssignableFrom(type))
				Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
			else
				Robolectric.buildService((Class<Service>) type, intent).create().startCommand(0, 1);
			// Work a service posted runs before the next queued intent is taken.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Delivers the broadcasts sent so far to the manifest receivers the package manager resolves
	 * for them, as Android does (Robolectric registers manifest receivers without their data
	 * filters, so it does not route PROVIDER_CHANGED for content://com.android.calendar itself).
	 */
	void deliverBroadcasts() throws Exception {
		// Each broadcast goes to every receiver the package manager resolves for it, built from
		// its class name through the no-argument constructor.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0))
				((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(context, intent);
		// Clearing keeps a later call from delivering the same broadcasts a second time.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
	}

	/** "title" or "title<original title" of every event row not deleted, in id order. */
	List<String> events() {
		List<String> rows = new ArrayList<>();
		Cursor c = context.getContentResolver().query(Events.CONTENT_URI,
				new String[]{Events.TITLE, Events.ORIGINAL_ID}, Events.DELETED + " = 0", null, Events._ID);
		while (c.moveToNext()) {
			// A non-zero ORIGINAL_ID marks an exception instance; its series title follows "<",
			// giving for example "Standup moved<Standup".
			rows.add(c.getString(0) + (c.isNull(1) || c.getLong(1) == 0 ? "" : "<" + title(c.getLong(1))));
		}
		c.close();
		return rows;
	}

	String title(long id) {
		Cursor c = context.getContentResolver().query(Events.CONTENT_URI, new String[]{Events.TITLE}, Events._ID + " = ?",
				new String[]{String.valueOf(id)}, null);
		// null when no row has that id.
		String title = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return title;
	}

	List<String> column(android.net.Uri uri, String column) {
		List<String> rows = new ArrayList<>();
		// Rows come in _id order, which is insertion order, so results read as rows were added.
		Cursor c = context.getContentResolver().query(uri, new String[]{column}, null, null, "_id");
		while (c.moveToNext())
			rows.add(c.getString(0));
		c.close();
		return rows;
	}

	@Test
	public void syncPullsCalendarsEventsAndTaskLists() throws Exception {
		String kickoff = "kickoff.2027@work.example.com"; // a usual UID, with dots
		server.putObject(calendar, kickoff, cal(event(kickoff, null, "20270104T090000Z", "Kickoff", "")));
		// The dotted UID tests that the object is still found and stored.
		SyncResult result = sync();

		assertEquals(0, result.stats.numIoExceptions);
		assertEquals("[Home]", column(Calendars.CONTENT_URI, Calendars.CALENDAR_DISPLAY_NAME).toString());
		// CAL_SYNC1 holds the calendar's collection href on the server.
		assertEquals("[" + calendar + "]", column(Calendars.CONTENT_URI, Calendars.CAL_SYNC1).toString());
		// Both parts of weekly-1 arrive, the series and its moved instance linked to it, alongside
		// the dotted-UID event.
		assertEquals("[Dentist, Standup, Standup moved<Standup, Kickoff]", events().toString());
		assertEquals("[Groceries]", column(ListTask.CONTENT_URI, ListTask.DISPLAY_NAME).toString());
		assertEquals("[Buy milk, Buy bread]", column(Task.CONTENT_URI, Task.SUMMARY).toString());
		// The sync fills uri_data with the server URL followed by the calendar home path.
		assertEquals(server.url() + "/1234567890/calendars/", AccountManager.get(context).getUserData(account, "uri_data"));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The drawer fills asynchronously, so waitFor polls until the task list's name appears.
		HomeScreenTest.waitFor(() -> HomeScreenTest.drawer(home).contains("Groceries"));
	}

	long id(android.net.Uri uri, String column, String value) {
		Cursor c = context.getContentResolver().query(uri, new String[]{"_id"}, column + " = ?", new String[]{value}, null);
		// 0 when nothing matches, which tests use to show a row is gone or that no row is still
		// dirty.
		long id = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		return id;
	}

	/** The summaries (SUMMARY lines) of the objects the server holds in a collection. */
	List<String> serverSummaries(String collection) {
		List<String> summaries = new ArrayList<>();
		// Objects are read in the server's listing order, and an object with two VEVENTs adds two
		// summaries.
		for (String href : server.objects(collection))
			for (String line : server.data(href).split("\r?\n"))
				if (line.startsWith("SUMMARY:"))
					summaries.add(line.substring(8));
		return summaries;
	}

	@Test
	public void serverChangesReachTheDeviceAtTheNextSync() throws Exception {
		sync();
		Thread.sleep(1000); // DAV:getlastmodified counts whole seconds: the changes come later
		server.putObject(calendar, "lunch-1", cal(event("lunch-1", null, "20250311T120000Z", "Lunch", "")));
		// The changed Dentist also gets a later LAST-MODIFIED, so both its start and its stamp
		// differ from the stored copy.
		server.putObject(calendar, "single-1", cal(event("single-1", null, "20250310T100000Z", "Dentist at ten", "")
				.replace("LAST-MODIFIED:20250101", "LAST-MODIFIED:20250201")));
		// Removing weekly-1 must delete the series and its moved instance on the device.
		server.removeObject(calendar + "weekly-1.ics");
		server.putObject(taskList, "task-3", cal(todo("task-3", "Buy eggs", "")));
		server.putObject(taskList, "task-1", cal(todo("task-1", "Buy oat milk", "")));
		server.removeObject(taskList + "task-2.ics");

		sync();

		// Only the changed Dentist and the new Lunch remain; both Standup rows are gone.
		assertEquals("[Dentist at ten, Lunch]", events().toString());
		// Rows stay in _id order: task-1 is updated in place and task-3 is added after it.
		assertEquals("[Buy oat milk, Buy eggs]", column(Task.CONTENT_URI, Task.SUMMARY).toString());
	}

	@Test
	public void calendarChangedReceiverPushesLocalEventChanges() throws Exception {
		sync();
		ContentValues values = new ContentValues();
		// The event goes into the synced calendar, found through its href in CAL_SYNC1.
		values.put(Events.CALENDAR_ID, id(Calendars.CONTENT_URI, Calendars.CAL_SYNC1, calendar));
		values.put(Events.TITLE, "Lunch");
		// Times are milliseconds since the epoch; end minus start is 3,600,000 ms, one hour.
		values.put(Events.DTSTART, 1741694400000L);
		values.put(Events.DTEND, 1741698000000L);
		values.put(Events.EVENT_TIMEZONE, "UTC");
		// as a calendar app does: each change makes the provider send PROVIDER_CHANGED
		context.getContentResolver().insert(Events.CONTENT_URI, values);
		values.clear();
		values.put(Events.TITLE, "Dentist moved");
		context.getContentResolver().update(ContentUris.withAppendedId(Events.CONTENT_URI,
				id(Events.CONTENT_URI, Events.TITLE, "Dentist")), values, null, null);
		context.getContentResolver().delete(ContentUris.withAppendedId(Events.CONTENT_URI,
				id(Events.CONTENT_URI, Events.TITLE, "Standup")), null, null);

		// The provider's broadcasts reach the app's receivers, and whatever service they start
		// runs next.
		deliverBroadcasts();
		runStartedServices();

		// The server gets the new Lunch and the renamed Dentist, and loses weekly-1, whose series
		// row was deleted.
		assertEquals("[Dentist moved, Lunch]", serverSummaries(calendar).toString());
		// No event row is still flagged dirty after the push.
		assertEquals(0, id(Events.CONTENT_URI, Events.DIRTY, "1"));
	}

	@Test
	public void listChangesFromTheDrawerReachTheServer() throws Exception {
		// The account's only task list holds no task yet.
		server.removeObject(taskList + "task-1.ics");
		server.removeObject(taskList + "task-2.ics");
		sync();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The drawer offers "New list" once the sync's data has loaded, so waitFor polls for it.
		HomeScreenTest.waitFor(() -> HomeScreenTest.drawer(home).contains("New list"));
		HomeScreenTest.tapDrawer(home, "New list");
		View dialog = HomeScreenTest.dialog(home, NewTaskListDialog.TAG);
		((EditText) dialog.findViewById(R.id.new_task_list_name)).setText("Errands");
		dialog.findViewById(R.id.ok_new_task_list_btn).performClick();
		HomeScreenTest.waitFor(() -> HomeScreenTest.drawer(home).contains("Errands"));

		// This sync uploads the new list.
		sync();

		List<String> names = new ArrayList<>();
		for (String collection : server.collections())
			names.add(server.displayName(collection));
		// Collections are listed in creation order, so the new list comes third.
		assertEquals("[Home, Groceries, Errands]", names.toString());
		// The new list's href is kept to check its name after the rename.
		String errands = server.collections().get(2);
		HomeScreenTest.overflow(home, R.id.rename_list);
		dialog = HomeScreenTest.dialog(home, NewTaskListDialog.TAG);
		((EditText) dialog.findViewById(R.id.new_task_list_name)).setText("Books & Wine");
		dialog.findViewById(R.id.ok_new_task_list_btn).performClick();
		HomeScreenTest.waitFor(() -> HomeScreenTest.drawer(home).contains("Books & Wine"));
		sync();
		assertEquals("Books & Wine", server.displayName(errands));
		HomeScreenTest.overflow(home, R.id.delete_list);
		// The delete dialog's confirm button reuses the new-list dialog's ok id.
		HomeScreenTest.dialog(home, DeleteTaskListDialog.TAG).findViewById(R.id.ok_new_task_list_btn).performClick();
		HomeScreenTest.waitFor(() -> !HomeScreenTest.drawer(home).contains("Books & Wine"));
		sync();
		// After the delete and a sync only the two original collections remain.
		assertEquals(2, server.collections().size());
	}

	@Test
	public void localTaskChangesReachTheServer() throws Exception {
		sync();
		ListProvider lists = ListProvider.getInstance(context);
		TaskProvider tasks = TaskProvider.getInstance(context);
		// as the editor stores a new task and an edit, and a card a completion and a deletion
		ContentValues values = new ContentValues();
		values.put(Task.UUID, "task-new");
		values.put(Task.SUMMARY, "Buy tea");
		values.put(Task.HREF, taskList + "task-new.ics");
		// The list id is looked up by the task list's href, so the new task belongs to Groceries.
		values.put(Task.LIST_TASK_ID, lists.getIdByRawUri(taskList));
		values.put(Task.STATUS, Task._NO_COMPLETED);
		// DIRTY_NEW has the next sync create the task on the server.
		values.put(TaskProvider.DIRTY, TaskProvider.DIRTY_NEW);
		context.getContentResolver().insert(Task.CONTENT_URI, values);
		values.clear();
		values.put(Task.SUMMARY, "Buy bread rolls");
		values.put(TaskProvider.DIRTY, TaskProvider.DIRTY_UPDATE);
		// The edit to task-2 is flagged DIRTY_UPDATE for the next sync.
		context.getContentResolver().update(Task.CONTENT_URI, values, Task.UUID + " = ?", new String[]{"task-2"});
		tasks.setCompleteTask("task-1", true);
		// Constructing UpdateTask alone sends task-1, as the next line checks on the server before
		// any sync.
		new UpdateTask(context, tasks.getTaskByTaskUUID("task-1")) {
			public void preExecute() {
			}

			public void postExecute(boolean result) {
			}
		};
		assertTrue(server.data(taskList + "task-1.ics").contains("STATUS:COMPLETED"));

		sync();

		// Listing order on the server: task-1 keeps "Buy milk", since completing it did not change
		// the summary.
		assertEquals("[Buy milk, Buy bread rolls, Buy tea]", serverSummaries(taskList).toString());
		tasks.setDirtyTask("task-new", TaskProvider.DIRTY_DELETE);
		// As with UpdateTask, constructing DeleteTask performs the delete on the server and then
		// on the device.
		new DeleteTask(context, tasks.getTaskByTaskUUID("task-new")) {
			public void preExecute() {
			}

			public void postExecute(boolean result) {
			}
		};
		assertEquals("[Buy milk, Buy bread rolls]", serverSummaries(taskList).toString());
		// getTaskIdByTaskUUID answers 0 once the local row is gone.
		assertEquals(0, tasks.getTaskIdByTaskUUID("task-new"));
	}

	@Test
	public void unauthorizedSyncFlagsTheAccountAndNotifies() throws Exception {
		// Replacing the start of the DUE text makes late-1 already overdue.
		server.putObject(taskList, "late-1", cal(todo("late-1", "Pay rent", "").replace("DUE:2030", "DUE:2020")));
		sync();
		// With the password changed on the server, the next sync's requests are refused.
		server.setPassword("changed on the web");

		sync();

		AccountManager am = AccountManager.get(context);
		// The failed sync is recorded on the account as SYNC_FAIL user data.
		assertEquals(CalendarSyncService.SYNC_FAIL_STATUS, am.getUserData(account, CalendarSyncService.SYNC_FAIL));
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification error = null;
		// The last notification with the authentication error title is kept; if none exists, error
		// stays null and the next line fails.
		for (Notification n : shadowOf(nm).getAllNotifications())
			if (context.getString(R.string.authentication_error_title).equals(shadowOf(n).getContentTitle()))
				error = n;
		// The last of the content intent's saved intents opens ChangePasswordActivity.
		Intent[] open = shadowOf(error.contentIntent).getSavedIntents();
		assertEquals(ChangePasswordActivity.class.getName(), open[open.length - 1].getComponent().getClassName());
		// Notification 1 is the ongoing one, and it shows OVERDUE for late-1.
		assertEquals("OVERDUE", shadowOf(shadowOf(nm).getNotification(1)).getContentText());
		// Once the overdue task is done, the ongoing notification offers to add one instead.
		TaskProvider.getInstance(context).setCompleteTask("late-1", true);
		// A further sync refreshes notification 1, now titled no_task_today.
		sync();
		assertEquals(context.getString(R.string.no_task_today), shadowOf(shadowOf(nm).getNotification(1)).getContentTitle());
	}

	@Test
	public void importIcalFileServiceImportsEventsFlaggedForUpload() throws Exception {
		sync();
		// The file lives in the cache directory, and its path is passed in the "file" extra.
		File file = new File(context.getCacheDir(), "import.ics");
		FileOutputStream out = new FileOutputStream(file);
		// SUMMARY is optional: the first event has none
		out.write(cal(event("imp-0", null, "20250331T090000Z", "-", "").replace("SUMMARY:-\r\n", "")
				+ event("imp-1", null, "20250401T090000Z", "Imported", "")
				+ event("imp-2", null, "20250402T090000Z", "Imported weekly", "RRULE:FREQ=WEEKLY;COUNT=3\r\n")
				+ event("imp-2", "20250409T090000Z", "20250409T110000Z", "Imported weekly moved", "")).getBytes("UTF-8"));
		out.close();
		// The service gets the file path, the target calendar's row id and the account.
		Intent intent = new Intent(context, ImportIcalFileService.class);
		intent.putExtra("file", file.getPath());
		intent.putExtra("id", id(Calendars.CONTENT_URI, Calendars.CAL_SYNC1, calendar));
		intent.putExtra("account", account);

		// The service runs on this thread, so its rows exist when the assertions run.
		Robolectric.buildIntentService(ImportIcalFileService.class, intent).create().handleIntent();

		// The event without SUMMARY is stored with a null title, and the moved weekly instance is
		// linked to its series just like pulled ones.
		assertEquals("[Dentist, Standup, Standup moved<Standup, null, Imported, Imported weekly, "
				+ "Imported weekly moved<Imported weekly]", events().toString());
		// The three pulled rows stay at 0, while all four imported rows are dirty and waiting for
		// upload.
		assertEquals("[0, 0, 0, 1, 1, 1, 1]", column(Events.CONTENT_URI, Events.DIRTY).toString());
	}

	@Test
	public void anEventWhoseDataDoesNotParseLeavesTheRestOfTheSync() throws Exception {
		// The object stops inside the VEVENT, with no END lines, so it cannot be parsed.
		server.putObject(calendar, "broken-1", "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nUID:broken-1\r\n");

		sync();

		// The broken object is skipped, and the other events and tasks still arrive.
		assertEquals("[Dentist, Standup, Standup moved<Standup]", events().toString());
		assertEquals("[Buy milk, Buy bread]", column(Task.CONTENT_URI, Task.SUMMARY).toString());
	}

	@Test
	public void localRecurringEventsAndCancelledInstancesReachTheServer() throws Exception {
		sync();
		long calendarId = id(Calendars.CONTENT_URI, Calendars.CAL_SYNC1, calendar);
		long standup = id(Events.CONTENT_URI, Events.TITLE, "Standup");
		// as a calendar app does: a weekly event in a zone newer than the app's zone list, with one
		// date excluded, and two instances of the pulled series cancelled
		ContentValues values = new ContentValues();
		values.put(Events.CALENDAR_ID, calendarId);
		values.put(Events.TITLE, "Yoga");
		values.put(Events.DTSTART, 1741766400000L); // 2025-03-12 08:00 UTC
		values.put(Events.DURATION, "PT1H");
		values.put(Events.EVENT_TIMEZONE, "Europe/Kyiv");
		values.put(Events.RRULE, "FREQ=WEEKLY;COUNT=4");
		// One of the four weekly dates is excluded, so the uploaded Yoga must carry an EXDATE.
		values.put(Events.EXDATE, "20250319T080000Z");
		context.getContentResolver().insert(Events.CONTENT_URI, values);
		for (long instance : new long[]{1742198400000L, 1742803200000L}) { // 17 and 24 March, 08:00 UTC
			values.clear();
			values.put(Events.CALENDAR_ID, calendarId);
			// Each cancelled instance points to the pulled Standup by row id and by sync id
			// weekly-1, at its original start time.
			values.put(Events.ORIGINAL_ID, standup);
			values.put(Events.ORIGINAL_SYNC_ID, "weekly-1");
			values.put(Events.ORIGINAL_INSTANCE_TIME, instance);
			values.put(Events.DTSTART, instance);
			values.put(Events.DTEND, instance + 3600000L);
			values.put(Events.EVENT_TIMEZONE, "UTC");
			// Cancelled status marks the instance as removed from its series.
			values.put(Events.STATUS, Events.STATUS_CANCELED);
			context.getContentResolver().insert(Events.CONTENT_URI, values);
		}

		deliverBroadcasts();
		runStartedServices();

		assertEquals("[Dentist, Standup, Standup moved, Yoga]", serverSummaries(calendar).toString());
		// Index 2 is the third object, after single-1 and weekly-1, whose two VEVENTs give two of
		// the summaries above.
		String yoga = server.data(server.objects(calendar).get(2));
		assertTrue(yoga, yoga.contains("EXDATE"));
		// Splitting on EXDATE gives one more piece than there are occurrences, so 2 means both
		// cancelled instances reached weekly-1.
		assertEquals(2, server.data(calendar + "weekly-1.ics").split("EXDATE").length - 1);
		assertEquals(0, id(Events.CONTENT_URI, Events.DIRTY, "1"));
	}

	@Test
	public void aCutOffListingFailsTheSyncAndDeletesNothing() throws Exception {
		sync();
		// cutOff breaks the server's listing of the calendar home.
		server.cutOff(server.home());

		SyncResult result = sync();

		// Although the listing failed, nothing on the device is deleted.
		assertEquals("[Home]", column(Calendars.CONTENT_URI, Calendars.CALENDAR_DISPLAY_NAME).toString());
		assertEquals("[Dentist, Standup, Standup moved<Standup]", events().toString());
		assertEquals("[Groceries]", column(ListTask.CONTENT_URI, ListTask.DISPLAY_NAME).toString());
		assertEquals("[Buy milk, Buy bread]", column(Task.CONTENT_URI, Task.SUMMARY).toString());
		// The failure is counted as exactly one IO exception.
		assertEquals(1, result.stats.numIoExceptions);
	}

	@Test
	public void aLargeTaskListSyncsBothWays() throws Exception {
		// 53 new tasks plus the two from setUp make 55.
		for (int i = 0; i < 53; i++)
			server.putObject(taskList, "bulk-" + i, cal(todo("bulk-" + i, "Item " + i, "")));
		sync(); // at most 50 changed tasks a sync
		// The second sync fetches the 3 tasks left over from the first: 53 − 50 = 3.
		sync();
		assertEquals(55, column(Task.CONTENT_URI, Task.SUMMARY).size());
		ContentValues values = new ContentValues();
		for (int i = 0; i < 31; i++) { // made offline, as the editor stores them
			values.put(Task.UUID, "new-" + i);
			values.put(Task.SUMMARY, "New " + i);
			values.put(Task.HREF, taskList + "new-" + i + ".ics");
			// values is reused, and each put replaces the previous value for that key.
			values.put(Task.LIST_TASK_ID, ListProvider.getInstance(context).getIdByRawUri(taskList));
			values.put(TaskProvider.DIRTY, TaskProvider.DIRTY_NEW);
			context.getContentResolver().insert(Task.CONTENT_URI, values);
		}

		sync();

		// 55 server tasks plus 31 new ones make 86, so all 31 uploads went up in one sync.
		assertEquals(86, server.objects(taskList).size());
	}
}
