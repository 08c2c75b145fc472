/*
 * Shows a fixed grid of 31 day cells whose highlight follows a set of day strings that the caller
 * also holds. Each cell's tap toggles its day in that set and redraws the whole grid, so the
 * caller reads the chosen days straight from its own set with no callback.
 */
package com.dalnelia.tran.task.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnelia.tran.calendar.R;

import java.util.HashSet;

/**
 * Grid of the days 1 to 31. The set is shared with the caller: a tap adds or removes the day's
 * text, e.g. "15", and the grid redraws with the chosen days highlighted.
 */
public class MonthCalendarAdapter extends BaseAdapter {
    private static final int DAYS = 31;
    private Context context;
    private HashSet<String> select;

    public MonthCalendarAdapter(Context context, HashSet<String> select) {
        this.context = context;
        this.select = select;
    }

    @Override
    public int getCount() {
        return DAYS;
    }

    @Override
    public Object getItem(int i) {
        // Position 0 maps to "1" and position 30 to "31", matching the text set on each cell.
        return String.valueOf(i + 1);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as is, and text, background and listener are all set again
        // below, so no state from its previous day survives.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(context).inflate(R.layout.month_calendar_cell, parent, false);
        }
        final String day = String.valueOf(position + 1);
        view.setText(day);
        // The colour is chosen only by membership of the day text, so the set must hold strings
        // like "15", not numbers.
        view.setBackgroundColor(select.contains(day) ? context.getResources().getColor(R.color.selected_gray) : Color.TRANSPARENT);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remove returns false when the day was absent, so one call toggles: a set holding
                // "15" loses it, and one without it gains it.
                if (!select.remove(day)) {
                    select.add(day);
                }
                // All cells are redrawn, so each background again matches the current set.
                notifyDataSetChanged();
            }
        });
        return view;
    }
}
