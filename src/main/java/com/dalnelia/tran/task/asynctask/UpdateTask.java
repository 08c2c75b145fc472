/*
 * Pushes a task's changes to the server in the background and reports back through two abstract
 * callbacks. Construction starts the work immediately: preExecute runs on the main thread. The
 * background step finds the account for the task's list, reads its password, builds a DavRequest
 * and calls TaskSyncUtilities.updateTask. postExecute then receives the boolean result. Callbacks
 * run only while the weak reference yields the context, and any exception they throw is swallowed.
 */
package com.dalnelia.tran.task.asynctask;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dalnelia.tran.calendar.R;
import com.dalnelia.tran.calendar.helper.DavRequest;
import com.dalnelia.tran.calendar.provider.ListProvider;
import com.dalnelia.tran.calendar.provider.TaskProvider;
import com.dalnelia.tran.task.model.Task;
import com.dalnelia.tran.task.syncing.TaskSyncUtilities;

import java.lang.ref.WeakReference;

public abstract class UpdateTask {
    private WeakReference<Context> weakReference;
    private Context context;
    private Task task;

    public UpdateTask(Context context, Task task) {
        this.context = context;
        weakReference = new WeakReference<>(this.context);
        this.task = task;
        // When called from the main thread, onPreExecute runs synchronously here, so preExecute
        // fires before a subclass constructor finishes.
        new UpdateTask_().execute(task);
    }

    public abstract void preExecute();

    public abstract void postExecute(boolean result);

    class UpdateTask_ extends AsyncTask<Task, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (weakReference != null && weakReference.get() != null) {
                // An exception from preExecute is discarded, so the background update still
                // proceeds.
                try {
                    preExecute();
                } catch (Exception e) {
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (weakReference != null && weakReference.get() != null) {
                try {
                    // An exception from postExecute is discarded, so a failing callback cannot
                    // crash the main thread.
                    postExecute(aBoolean);
                } catch (Exception e) {
                }
            }
        }

        @Override
        protected Boolean doInBackground(Task... params) {
            Task task = params[0];

            String accountName = ListProvider.getInstance(context).getAccountNameById(task.getListTaskId());


            // Without an account linked to the task's list, the update reports false and contacts
            // no server.
            if (TextUtils.isEmpty(accountName))
                return false;

            Account account = new Account(accountName, context.getResources().getString(R.string.ACCOUNT_TYPE));

            AccountManager accountManager = AccountManager.get(context);
            String password = accountManager.getPassword(account);


            DavRequest davRequest = DavRequest.getInstance(account.name, password, com.dalnelia.tran.calendar.util.Contanst.getServerUrl(), context);

            // Only the uuid is passed along with both providers; the returned flag is the result
            // given to postExecute.
            return TaskSyncUtilities.updateTask(davRequest, TaskProvider.getInstance(context), ListProvider.getInstance(context), task.getUuid());
        }
    }
}
