/*
 * Marks the tasks due at the time carried in the broadcast as alarmed in TaskProvider, then starts
 * AlarmService to arm the following alarm and runs NotificationTask to refresh the overdue
 * notification.
 */
package com.dalnelia.tran.task.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalnelia.tran.calendar.provider.TaskProvider;
import com.dalnelia.tran.task.asynctask.NotificationTask;
import com.dalnelia.tran.task.model.Task;

public class AlarmBroadcastReciever extends BroadcastReceiver {
    public static final String ALARM_TASK = "alarm_task";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The tasks due at the fired time are flagged, so AlarmService arms the next one.
        String dueDate = intent.getStringExtra(ALARM_TASK);
        // A broadcast without the due-date extra skips only the flagging; it still restarts
        // AlarmService and the notification refresh.
        if (dueDate != null) {
            TaskProvider taskProvider = TaskProvider.getInstance(context);
            for (Task task : taskProvider.getAlarms(dueDate)) {
                taskProvider.setAlarmTask(task.getUuid(), TaskProvider.ALARMED);
            }
        }
        context.startService(new Intent(context, AlarmService.class));
        new NotificationTask(context).execute();

    }
}
