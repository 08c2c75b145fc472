/*
 * Header row for a group of task cards. It inflates task_card_title_row into itself, and setText
 * shows the heading coloured by its TaskTime.TIME group.
 */
package com.dalnelia.tran.task.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnelia.tran.calendar.R;
import com.dalnelia.tran.task.model.TaskTime;

public class CardTitleView extends LinearLayout {

    private TextView textView;

    public CardTitleView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.task_card_title_row, this, true);

        textView = (TextView) findViewById(R.id.txt_row_title);
    }

    public void setText(String text, TaskTime.TIME timeTask) {
        textView.setText(text);
        // Only OVERDUE gets schedule_color; every other value, including null, falls through to
        // teal_900.
        if (timeTask == TaskTime.TIME.OVERDUE) {
            textView.setTextColor(getContext().getResources().getColor(R.color.schedule_color));
        } else
            textView.setTextColor(getContext().getResources().getColor(R.color.teal_900));
    }
}
