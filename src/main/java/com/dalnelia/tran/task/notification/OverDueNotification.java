/*
 * Builds one ongoing notification that summarises the user's due tasks, then posts it or cancels
 * it according to a stored preference. showOverDoTask splits the given tasks into overdue and
 * today groups and passes the group that wins, with a label, to processOverDueTask. A null list,
 * or one with neither kind of task, is passed on as null. processOverDueTask builds the title, a
 * custom view with an add button, and a tap target that depends on how many tasks were passed.
 * Every post and cancel uses one fixed id, so at most one such notification exists at a time.
 */
package com.dalnelia.tran.task.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.dalnelia.tran.calendar.R;
import com.dalnelia.tran.calendar.activity.HomeActivity;
import com.dalnelia.tran.task.activity.TaskEditActivity;
import com.dalnelia.tran.task.model.Task;
import com.dalnelia.tran.task.model.TaskTime;

import java.util.ArrayList;

public class OverDueNotification {
    /**
     * Fixed id shared by notify and cancel, so each post replaces the previous notification and a
     * cancel removes it.
     */
    private static final int OVERDUE_NOTIFICATION = 1;

    /**
     * Tasks marked OVERDUE take priority over TODAY tasks, and all other tasks are ignored. A null
     * list, or one with neither kind, posts the "no task today" variant.
     */
    public static void showOverDoTask(Context context, ArrayList<Task> listDueToday) {

        //process show notification
        if (listDueToday != null) {

            ArrayList<Task> overDueTasks = new ArrayList<>();
            ArrayList<Task> todayTasks = new ArrayList<>();

            for (Task task : listDueToday) {

                if (task.getTaskTime() == TaskTime.TIME.OVERDUE) {
                    overDueTasks.add(task);

                } else if (task.getTaskTime() == TaskTime.TIME.TODAY) {
                    todayTasks.add(task);
                }
            }

            // The label passed along becomes the upper-cased second line; an empty label is what
            // selects the add-task prompt downstream.
            if (overDueTasks.size() > 0) {
                processOverDueTask(context, overDueTasks, context.getString(R.string.overdue));
            } else if (todayTasks.size() > 0) {
                processOverDueTask(context, todayTasks, context.getString(R.string.today));
            } else {
                // Passing null rather than an empty list is what processOverDueTask tests for when
                // it chooses the no-task title and the blank-editor tap target.
                processOverDueTask(context, null, "");
            }

        } else {
            processOverDueTask(context, null, "");
        }
    }

    /**
     * Expects a non-empty list or null; an empty list would keep the "1 task" title and the
     * HomeActivity tap target.
     */
    private static void processOverDueTask(Context context, ArrayList<Task> listDueToday, String content) {

        // Title example: three tasks give "3 " plus the tasks string, exactly one keeps this
        // default, and null gives the no-task string.
        String title = "1 " + context.getString(R.string.task);

        if (listDueToday == null) {
            title = context.getString(R.string.no_task_today);
        } else if (listDueToday.size() > 1) {

            title = String.valueOf(listDueToday.size()) + " " + context.getString(R.string.tasks);
        }

        content = TextUtils.isEmpty(content) ? context.getString(R.string.tap_to_add_task) : content.toUpperCase();

        RemoteViews remoteView = new RemoteViews(
                context.getPackageName(), R.layout.test_notification);
        remoteView.setTextViewText(R.id.primary_text, title);
        remoteView.setTextViewText(R.id.secondary_text, content);
        remoteView.setOnClickPendingIntent(R.id.add, getNewTaskIntent(context));

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(android.R.color.transparent)
                        .setOngoing(true)
                        .setContentTitle(title)
                        .setContentText(content).setContent(remoteView);
        // Tap target: several tasks open HomeActivity, null opens a blank TaskEditActivity, and
        // exactly one task opens the editor with that task under the "task" extra.
        Intent resultIntent = new Intent(context, HomeActivity.class);

        if (listDueToday == null) {
            resultIntent = new Intent(context, TaskEditActivity.class);
        } else {

            if (listDueToday.size() == 1) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("task", listDueToday.get(0));
                resultIntent = new Intent(context, TaskEditActivity.class);
                resultIntent.putExtras(bundle);
            }
        }

        // Request code 0 here and 1 in getNewTaskIntent keep the two PendingIntents apart; both
        // can target TaskEditActivity, and with equal codes FLAG_UPDATE_CURRENT would merge them,
        // so the single task's extras would also reach the add button.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        //Adds Homeactivity as the parent to resultIntent in the stack
        stackBuilder.addParentStack(HomeActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);

        //Get the PendingIntent containing the entire back stack
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //process show notif
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The "notif" preference defaults to true, so the notification shows until the user turns
        // it off, and turning it off removes one already shown.
        boolean show_notif = preferences.getBoolean("notif", true);

        if (show_notif) {
            mNotificationManager.notify(OVERDUE_NOTIFICATION, mBuilder.build());

        } else {
            mNotificationManager.cancel(OVERDUE_NOTIFICATION);
        }
    }

    /**
     * Target of the add button: a blank TaskEditActivity with the parent stack behind it, under
     * request code 1.
     */
    private static PendingIntent getNewTaskIntent(Context context) {
        Intent resultIntent = new Intent(context, TaskEditActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        //Adds Homeactivity as the parent to resultIntent in the stack
        stackBuilder.addParentStack(HomeActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);

        //Get the PendingIntent containing the entire back stack
        return stackBuilder.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);

    }
}
