/*
 * Feeds a ListView with a mixed list of task cards and title rows, building a CardItemView for
 * each Task and a CardTitleView for each TaskTitle. The list is held by reference, so callers
 * change it and then call notifyDataSetChanged. Checkbox and tap events on task cards go to the
 * CardCheckBoxDelegate given at construction.
 */
package com.dalnelia.tran.task.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.dalnelia.tran.task.custom.CardItemView;
import com.dalnelia.tran.task.custom.CardTitleView;
import com.dalnelia.tran.task.model.Task;
import com.dalnelia.tran.task.model.TaskAbstract;
import com.dalnelia.tran.task.model.TaskTitle;

import java.util.ArrayList;

public class CardTaskAdapter extends BaseAdapter {
    private ArrayList<? extends TaskAbstract> tasks;
    private Context context;
    private CardCheckBoxDelegate cardCheckBoxDelegate;
    private boolean isShowCompleted;

    public CardTaskAdapter(ArrayList<? extends TaskAbstract> objects, Context context, CardCheckBoxDelegate cardCheckBoxDelegate, boolean isShowCompleted) {
        this.tasks = objects;
        this.context = context;
        this.cardCheckBoxDelegate = cardCheckBoxDelegate;
        this.isShowCompleted = isShowCompleted;
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public Object getItem(int i) {
        return tasks.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids change whenever the list changes.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new view is built on each call; an item that is neither a Task nor a TaskTitle leaves
        // view null.
        View view = null;
        final TaskAbstract taskAbstract = tasks.get(position);
        if (taskAbstract instanceof Task) {
            view = new CardItemView(context);
            ((CardItemView) view).setData((Task) taskAbstract, cardCheckBoxDelegate, isShowCompleted);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cardCheckBoxDelegate.onCardItemClick((Task) taskAbstract, position);
                }
            });
        } else if (taskAbstract instanceof TaskTitle) {
            view = new CardTitleView(context);
            ((CardTitleView) view).setText(((TaskTitle) taskAbstract).getText(), ((TaskTitle) taskAbstract).getTime());
        }
        return view;
    }

    /**
     * Implemented by the hosting screen: onCardCheckListener is handed to each CardItemView, and
     * onCardItemClick fires with the list position when a task card is tapped.
     */
    public  interface CardCheckBoxDelegate {
        void onCardCheckListener(Task task, View view, boolean isCheck, CheckBox checkBox);

        void onCardItemClick(Task task, int position);
    }
}
