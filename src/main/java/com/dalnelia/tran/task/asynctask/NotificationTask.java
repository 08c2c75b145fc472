/*
 * Loads the unfinished tasks from TaskProvider off the main thread and hands the whole list to
 * OverDueNotification.showOverDoTask on the main thread.
 */
package com.dalnelia.tran.task.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.dalnelia.tran.calendar.provider.TaskProvider;
import com.dalnelia.tran.task.model.Task;
import com.dalnelia.tran.task.notification.OverDueNotification;

import java.util.ArrayList;

public class NotificationTask extends AsyncTask<Void, Void, ArrayList<Task>> {

    private Context context;
    private TaskProvider taskProvider;

    public NotificationTask(Context context) {
        this.context = context;
        // Resolved once on the creating thread, so doInBackground only runs the query.
        taskProvider = TaskProvider.getInstance(context);
    }

    @Override
    protected ArrayList<Task> doInBackground(Void... params) {

        ArrayList<Task> tasks = taskProvider.getUnfinishedTasks();
        return tasks;
    }

    @Override
    protected void onPostExecute(ArrayList<Task> tasks) {
        super.onPostExecute(tasks);
        OverDueNotification.showOverDoTask(context, tasks);
    }
}
