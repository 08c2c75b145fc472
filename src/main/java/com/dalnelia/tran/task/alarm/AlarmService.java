/*
 * Keeps at most one pending task alarm. Each start command runs a background query for the next
 * alarm task. Back on the main thread, it either cancels the pending broadcast or sets an RTC
 * wakeup alarm that delivers the task's due date to AlarmBroadcastReciever, then the service stops
 * itself. Every PendingIntent here targets the same receiver with request code 0, and matching
 * ignores extras, so setting a new alarm replaces the previous one and cancel removes it.
 */
package com.dalnelia.tran.task.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;

import com.dalnelia.tran.calendar.provider.TaskProvider;
import com.dalnelia.tran.calendar.util.Utilities;
import com.dalnelia.tran.task.model.Task;

public class AlarmService extends Service {
    public AlarmService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only used through startService, so a bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new getNextTask().execute();
        // If the process dies before stopSelf, the system does not recreate the service;
        // scheduling resumes only on the next startService call.
        return START_NOT_STICKY;
    }

    /**
     * Runs the provider query off the main thread using the service's application context. The
     * result is null (no alarm task), a task with an empty due date (cancel), or a task with a due
     * date (schedule).
     */
    class getNextTask extends AsyncTask<Void, Void, Task> {
        @Override
        protected Task doInBackground(Void... params) {
            return TaskProvider.getInstance(getApplicationContext()).getNextAlarmTime();
        }

        @Override
        protected void onPostExecute(Task alarmTask) {
            super.onPostExecute(alarmTask);
            // A null result leaves any currently set alarm untouched.
            if (alarmTask != null) {
                String alarmTime = alarmTask.getDueDate();
                if (TextUtils.isEmpty(alarmTime)) {
                    // turn off alarm
                    Intent myIntent = new Intent(getApplicationContext(), AlarmBroadcastReciever.class);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(pendingIntent);
                } else {
                    Intent myIntent = new Intent(getApplicationContext(), AlarmBroadcastReciever.class);
                    myIntent.putExtra(AlarmBroadcastReciever.ALARM_TASK, alarmTime);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                    // The text due date is converted to epoch milliseconds, and RTC_WAKEUP wakes
                    // the device when it fires.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, Utilities.getTaskTextTimeInMillisecond(alarmTime), pendingIntent);

                    // make sure the alarm receiver is enabled
                    ComponentName receiver = new ComponentName(getApplicationContext(), AlarmBroadcastReciever.class);
                    PackageManager pm = getApplicationContext().getPackageManager();
                    // DONT_KILL_APP keeps the app process running while the receiver's enabled
                    // state changes.
                    pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

                }
            }
            // The single job is done.
            stopSelf();
        }
    }
}
