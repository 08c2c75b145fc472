/*
 * Deletes a task on the server in the background and reports back through two abstract callbacks.
 * Constructing a subclass starts the work at once: preExecute runs on the main thread. The
 * background step resolves the account that owns the task's list, reads its stored password,
 * builds a DavRequest and calls TaskSyncUtilities.deleteTask. The boolean result is then handed to
 * postExecute. Both callbacks run only while the weak reference still yields the context.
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

public abstract class DeleteTask {
    private WeakReference<Context> weakReference;
    private Context context;

    /**
     * When called from the main thread, execute runs onPreExecute synchronously, so preExecute is
     * called inside this constructor, before a subclass's own fields are initialised.
     */
    public DeleteTask(Context context, Task task) {
        this.context = context;
        weakReference = new WeakReference<>(this.context);
        new DeleteTask_().execute(task);
    }

    public abstract void preExecute();

    public abstract void postExecute(boolean result);


    class DeleteTask_ extends AsyncTask<Task, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (weakReference != null && weakReference.get() != null) {
                preExecute();
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (weakReference != null && weakReference.get() != null) {
                postExecute(aBoolean);
            }
        }

        @Override
        protected Boolean doInBackground(Task... params) {
            Task task = params[0];

            String accountName = ListProvider.getInstance(context).getAccountNameById(task.getListTaskId());


            // A list with no linked account yields false without any server call.
            if (TextUtils.isEmpty(accountName))
                return false;

            Account account = new Account(accountName, context.getResources().getString(R.string.ACCOUNT_TYPE));

            AccountManager accountManager = AccountManager.get(context);
            String password = accountManager.getPassword(account);


            DavRequest davRequest = DavRequest.getInstance(account.name, password, com.dalnelia.tran.calendar.util.Contanst.getServerUrl(), context);

            // The success flag comes straight from deleteTask, which receives only the task's uuid
            // plus both providers.
            return TaskSyncUtilities.deleteTask(davRequest, TaskProvider.getInstance(context), ListProvider.getInstance(context), task.getUuid());
        }
    }
}
