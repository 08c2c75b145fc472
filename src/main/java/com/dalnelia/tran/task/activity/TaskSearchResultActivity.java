/*
 * Shows tasks whose summary or description contains the text typed in the toolbar search box, and
 * searches again on each change of that text. Each change restarts a CursorLoader, and its rows
 * are turned into Task objects in the tasks list. The CardTaskAdapter holds that same list by
 * reference, so clearing and refilling it and then notifying the adapter redraws the screen.
 * Checking a card goes through TaskProvider: it marks a task complete or moves a repeating task to
 * its next due date. Tapping a card opens TaskEditActivity, and the current query runs again when
 * that screen returns.
 */
package com.dalnelia.tran.task.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnelia.tran.calendar.R;
import com.dalnelia.tran.calendar.provider.TaskProvider;
import com.dalnelia.tran.task.adapter.CardTaskAdapter;
import com.dalnelia.tran.task.model.Task;
import com.dalnelia.tran.task.repeat.BaseRepeatModel;

import java.util.ArrayList;

public class TaskSearchResultActivity extends ActionBarActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, CardTaskAdapter.CardCheckBoxDelegate {
    private ListView listView;
    private CardTaskAdapter taskAdapter;
    private SearchView searchView;
    /**
     * Filled only by onLoadFinished; the adapter holds this same list, so it must be changed in
     * place and never reassigned.
     */
    private ArrayList<Task> tasks = new ArrayList<>();
    private Toolbar mToolbar;
    private static final String QUERY = "query";
    /**
     * Latest search text, kept so the search can run again after an edit returns; it starts empty.
     */
    private String query = "";
    /**
     * Loader id of the search; restartLoader replaces the loader of the previous query, so only the
     * current query loads and reaches the list.
     */
    private int queryId = 1;
    private TextView noItemsText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_search_result);
        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        noItemsText = (TextView) findViewById(R.id.no_items);
        setSupportActionBar(mToolbar);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.teal_900));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView = (ListView) findViewById(R.id.drawerList);
        taskAdapter = new CardTaskAdapter(tasks, getApplicationContext(), this, false);
        listView.setAdapter(taskAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_task_search_result, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        if (!(searchItem == null))
            searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        if (!(searchView == null)) {
            // The search box is shown expanded and given focus, so typing can start at once
            // without tapping the search icon.
            searchView.setIconifiedByDefault(false);
            searchView.setOnQueryTextListener(queryTextListener);
            searchView.setFocusableInTouchMode(true);
            searchView.requestFocus();

        }


        return true;
    }

    SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(final String newText) {
            Bundle bundle = new Bundle();
            query = newText;
            bundle.putString(QUERY, newText);
            // forceLoad starts the query at once; each keystroke, including clearing the field,
            // replaces the loader of the query before.
            getSupportLoaderManager().restartLoader(queryId, bundle, TaskSearchResultActivity.this).forceLoad();
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return true;
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri listUri = Task.BASE_URI;
        String sortOrder = "due_date";
        String query = args.getString(QUERY);
        // Both placeholders take the same pattern. Rows whose sync_data_9 equals 11 are left out,
        // and the IS NULL test keeps rows with no value there, which != alone would drop under SQL
        // null rules.
        String selection = "(summary LIKE ? OR description LIKE ?) AND (sync_data_9 != 11 OR sync_data_9 IS NULL)";
        // The text is wrapped in % wildcards for a substring match, so "milk" becomes "%milk%"; an
        // empty query gives "%%", which matches any non-null summary or description.
        String likeQuery = "%" + query + "%";
        CursorLoader cursorLoader = new CursorLoader(this, listUri, Task.projections, selection,
                new String[]{likeQuery, likeQuery}, sortOrder);
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        tasks.clear();
        // A cursor delivered again sits past its last row, so it is moved before the first.
        data.moveToPosition(-1);
        while (data.moveToNext()) {
            Task task = new Task(data);
            tasks.add(task);
        }
        taskAdapter.notifyDataSetChanged();
        // The empty-result message is toggled after each load, so it tracks the latest query.
        if(taskAdapter.getCount()==0){
            noItemsText.setVisibility(View.VISIBLE);
        }else{
            noItemsText.setVisibility(View.GONE);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onCardCheckListener(Task task, View view, boolean isCheck, CheckBox checkBox) {
        // A task with no repeat rule just takes the checkbox state as its completed flag.
        if (TextUtils.isEmpty(task.getRrule())) {
            TaskProvider taskProvider = TaskProvider.getInstance(getApplicationContext());
            taskProvider.setCompleteTask(task.getUuid(), isCheck);
        } else {
            // For a repeating task, the rule and the current due date decide: once the series is
            // complete the task is marked complete, otherwise its due date moves to the next
            // occurrence.
            BaseRepeatModel baseRepeatModel = new BaseRepeatModel(task.getRrule(), task.getDueDate());
            TaskProvider taskProvider = TaskProvider.getInstance(getApplicationContext());
            if (baseRepeatModel.isComplete()) {
                taskProvider.setCompleteTask(task.getUuid(), isCheck);
            } else {
                String nextDueDate = baseRepeatModel.getNextDueDate();
                taskProvider.updateTaskDueDate(task.getUuid(), nextDueDate);
            }
            // In both repeating cases the box is unchecked one second later, through a Handler on
            // the calling thread's looper.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkBox.setChecked(false);
                }
            }, 1000);
        }
    }

    @Override
    public void onCardItemClick(Task task, int position) {
        Intent intent = new Intent(this, TaskEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("task", task);
        intent.putExtras(bundle);
        // 99 is the request code that onActivityResult checks to know the edit screen has closed.
        startActivityForResult(intent, 99);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 99) {
            // The result code is not checked, so any return from the edit screen reruns a
            // non-empty query to show changed tasks; with an empty query the list is left as it
            // is.
            if (!TextUtils.isEmpty(query)){
                Bundle bundle = new Bundle();
                bundle.putString(QUERY, query);
                getSupportLoaderManager().restartLoader(queryId, bundle, this).forceLoad();
            }
        }
    }
}
