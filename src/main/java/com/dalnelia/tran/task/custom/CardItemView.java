/*
 * Renders one task card. The constructor inflates task_card_row into this layout and caches its
 * child views. setData fills the views from a Task, marking rows with an empty value GONE. After
 * binding, every change to the finish checkbox is forwarded to the adapter's CardCheckBoxDelegate
 * together with the bound task and this view.
 */
package com.dalnelia.tran.task.custom;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnelia.tran.calendar.R;
import com.dalnelia.tran.calendar.util.Utilities;
import com.dalnelia.tran.task.adapter.CardTaskAdapter;
import com.dalnelia.tran.task.model.Task;

public class CardItemView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    private TextView headText;
    private TextView secondText;
    private TextView thirdText;

    private CheckBox finishCbk;
    private TextView listName;
    private TextView priority;

    private Task task;

    private CardTaskAdapter.CardCheckBoxDelegate cardCheckBoxDelegate;

    public CardItemView(Context context) {
        super(context);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.task_card_row, this, true);

        finishCbk = (CheckBox) findViewById(R.id.cbk_finish);
        headText = (TextView) findViewById(R.id.primary_text);
        priority = (TextView) findViewById(R.id.priority);
        secondText = (TextView) findViewById(R.id.secondary_text);
        thirdText = (TextView) findViewById(R.id.third_text);
        listName = (TextView) findViewById(R.id.list_name);
    }

    public void setData(Task task, CardTaskAdapter.CardCheckBoxDelegate checkBoxDelegate, boolean isShowCompleted) {

        headText.setText(task.getSummary());
        // The delegate and task are stored before the listener is attached, so onCheckedChanged
        // always reports the task bound by this call.
        this.cardCheckBoxDelegate = checkBoxDelegate;
        this.task = task;
        if (TextUtils.isEmpty(task.getDescription())) {
            secondText.setVisibility(GONE);
        } else
            secondText.setText(task.getDescription());

        if (TextUtils.isEmpty(task.getListTaskName())) {
            listName.setVisibility(GONE);
        } else {
            listName.setText(task.getListTaskName());
        }

        // Priority text that is empty hides the view; otherwise it is shown in red with a trailing
        // space.
        if (!TextUtils.isEmpty(Utilities.getPriority(task.getPriority()))) {
            priority.setText(Utilities.getPriority(task.getPriority()).concat(" "));
            priority.setTextColor(getResources().getColor(R.color.red_pressed));
        } else
            priority.setVisibility(GONE);

        // The checked state is set before this view becomes the listener, so on a fresh view the
        // initial value does not reach the delegate.
        finishCbk.setChecked(isShowCompleted);
        finishCbk.setOnCheckedChangeListener(this);


        if (TextUtils.isEmpty(task.getDueDate())) {
            thirdText.setVisibility(GONE);
        } else {
            // The separator is appended to the list name only when a due-date row is shown.
            listName.append(" -- ");
            String textRRule = task.getTextRRule(getContext());
            // With a time text T and a recurrence text R this reads "T , R"; with no recurrence it
            // is "T " followed by nothing.
            thirdText.setText(Utilities.getTaskTextTime(task.getDueDate()) + " " + (TextUtils.isEmpty(textRRule) ? "" : ", " + textRRule));

            // Overdue tasks use schedule_color, and all others use secondary_text.
            if (task.isOverdue()) {
                thirdText.setTextColor(getContext().getResources().getColor(R.color.schedule_color));
            } else {
                thirdText.setTextColor(getContext().getResources().getColor(R.color.secondary_text));
            }
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Passes the view and checkbox so the delegate can update or revert the row itself.
        cardCheckBoxDelegate.onCardCheckListener(task, this, isChecked, finishCbk);
    }
}
