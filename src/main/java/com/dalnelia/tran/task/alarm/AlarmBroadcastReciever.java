package com.dalnelia.tran.task.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalnelia.tran.task.asynctask.NotificationTask;

public class AlarmBroadcastReciever extends BroadcastReceiver {
    public static final String ALARM_TASK = "alarm_task";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each alarm firing rebuilds the task notifications, with the provider query running off
        // the main thread.
        new NotificationTask(context).execute();

    }
}
