/*
 * Tests the due-task alarm chain under Robolectric. Rows go into the task content provider, and
 * AlarmService is started to arm an RTC_WAKEUP alarm for the earliest open due task. Firing that
 * alarm sends its pending intent, and the receiver starts AlarmService again, which arms the next
 * task and posts notification id 1. Every step ends by idling the main looper, because AsyncTask
 * results are delivered there. The assertions read that one notification's title, text, flags,
 * content intent and remote view.
 */
package com.dalnelia.tran.task.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import com.dalnelia.tran.calendar.R;
import com.dalnelia.tran.calendar.activity.HomeActivity;
import com.dalnelia.tran.calendar.provider.TaskProvider;
import com.dalnelia.tran.task.activity.TaskEditActivity;
import com.dalnelia.tran.task.model.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The due-task alarm and the ongoing overdue/today notification. */
@RunWith(RobolectricTestRunner.class)
public class AlarmNotificationTest {
    /**
     * The Robolectric application: its content resolver, default preferences and system services
     * are shared by every helper within one test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // AsyncTasks run their background part at once; onPostExecute waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Taken after the executor override, so all helpers read the notification manager of this
        // test's application.
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Local time, daysFromToday days away, at hour:minute, as an iCal due date. */
    private static Calendar day(int daysFromToday, int hour, int minute) {
        // Example: day(-1, 10, 0) called at any time today gives yesterday at 10:00:00.000.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, daysFromToday);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        // Seconds and millis are zeroed so that getTimeInMillis() can be compared exactly with the
        // armed alarm's triggerAtTime.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private void addTask(String uuid, Calendar due, String percentCompleted) {
        ContentValues values = new ContentValues();
        values.put(Task.HREF, "/1234567890/calendars/LIST/" + uuid + ".ics");
        values.put(Task.UUID, uuid);
        values.put(Task.SUMMARY, "Task " + uuid);
        values.put(Task.LIST_TASK_ID, 1);
        // The pattern stores whole seconds only, which day() already guarantees, so nothing of the
        // Calendar's time is lost.
        values.put(Task.DUE_DATE, new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(due.getTime()));
        // The tests pass "100" for a task that must be left out of both alarm and notification,
        // and an empty string for an open one.
        values.put(Task.PERCENT_COMPLETED, percentCompleted);
        context.getContentResolver().insert(Task.CONTENT_URI, values);
    }

    private Notification fireReceiver() {
        // The receiver is called directly with a bare Intent, so no action or extra is needed for
        // it to post.
        new AlarmBroadcastReciever().onReceive(context, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        // Null when nothing was posted under id 1, which the preference test relies on.
        return notifications.getNotification(1);
    }

    private static Intent target(PendingIntent pendingIntent) {
        Intent[] intents = shadowOf(pendingIntent).getSavedIntents();
        // When a pending intent holds several intents, the last is the activity that ends on top;
        // with one intent it is that one.
        return intents[intents.length - 1];
    }

    /** Fires the armed alarm as the alarm manager does, then runs the service the receiver starts. */
    private ShadowAlarmManager.ScheduledAlarm fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Delivers the pending intent the way the alarm manager would, so the receiver it targets
        // runs on the next idle.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver only asks for the service to start, and Robolectric does not run it, so the
        // test builds the service from the captured intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the alarm this service run armed, so calls can be chained, each firing the one
        // before.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    @Test
    public void alarmMovesOnFromTaskToTaskAndFiringPostsNotification() throws Exception {
        // Four tasks: "later" in three days, "done" two days back but at 100%, "late" yesterday,
        // and "soon" tonight. The first alarm must be for "late": it is the earliest open task,
        // because "done" is skipped.
        Calendar late = day(-1, 10, 0);
        Calendar soon = day(0, 23, 59);
        addTask("later", day(3, 8, 0), "");
        addTask("done", day(-2, 7, 0), "100");
        addTask("late", late, "");
        addTask("soon", soon, "");

        // Started with no intent, as on boot or first launch, to arm the first alarm.
        Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(late.getTimeInMillis(), alarm.triggerAtTime);
        // When it goes off, the next task is armed and the notification tells of the overdue one.
        alarm = fire(alarm);
        // With "late" still open, the notification reports the overdue case while the alarm has
        // moved on to "soon".
        assertEquals(soon.getTimeInMillis(), alarm.triggerAtTime);
        assertEquals("OVERDUE", notifications.getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Completing "late" before the next firing leaves only "soon" for today, so the alarm
        // moves on to "later".
        TaskProvider.getInstance(context).setCompleteTask("late", true);
        alarm = fire(alarm);
        assertEquals(day(3, 8, 0).getTimeInMillis(), alarm.triggerAtTime);
        Notification notification = notifications.getNotification(1);
        assertEquals("1 task", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("TODAY", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // A single task: a tap opens it in the editor.
        Intent open = target(notification.contentIntent);
        assertEquals(TaskEditActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("soon", ((Task) open.getParcelableExtra("task")).getUuid());
        // Its add button opens the editor for a new task.
        notification.contentView.apply(context, new FrameLayout(context)).findViewById(R.id.add).performClick();
        Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TaskEditActivity.class.getName(), add.getComponent().getClassName());
        assertFalse(add.hasExtra("task"));
    }

    @Test
    public void overdueTasksComeBeforeTodayTasks() {
        // Two open overdue tasks, one open today, and one completed overdue task that must not be
        // counted.
        addTask("today", day(0, 23, 59), "");
        addTask("late1", day(-2, 10, 0), "");
        addTask("late2", day(-5, 10, 0), "");
        addTask("late-done", day(-1, 10, 0), "100");

        Notification notification = fireReceiver();
        // "2 tasks" rather than 3: while overdue tasks exist, the title counts only those, not the
        // task due today.
        assertEquals("2 tasks", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("OVERDUE", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With more than one task, a tap opens the home screen instead of the editor.
        assertEquals(HomeActivity.class.getName(), target(notification.contentIntent).getComponent().getClassName());
    }

    @Test
    public void notifPreferenceOffRemovesNotification() {
        addTask("late", day(-1, 10, 0), "");
        assertEquals("1 task", fireReceiver().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // commit() writes synchronously, so the receiver run that follows already reads "notif" as
        // false.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notif", false).commit();
        assertNull(fireReceiver());
        // The notification posted earlier is removed as well, not merely left without an update.
        assertEquals(0, notifications.size());
    }
}
