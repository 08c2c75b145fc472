/*
 * Lets the user pick days of the month on a grid and turns them into a BYMONTHDAY rule part. A
 * single HashSet, select, is handed to MonthCalendarAdapter. It is seeded from the BYMONTHDAY
 * value of the rule given to newInstance, and getOption reads it back when the parent dialog asks.
 */
package com.dalnelia.tran.task.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.dalnelia.tran.calendar.R;
import com.dalnelia.tran.task.adapter.MonthCalendarAdapter;
import com.dalnelia.tran.task.repeat.BaseRepeatModel;

import java.util.HashSet;

public class MonthRepeatFragment extends BaseCustomRepeatFragment {
    public static final String RRULE = "rrule_";
    private GridView gridView;
    private MonthCalendarAdapter monthCalendarAdapter;
    /**
     * Day strings are shared by reference with the adapter, so the adapter and getOption see the
     * same picks.
     */
    HashSet<String> select = new HashSet<>();
    public static MonthRepeatFragment newInstance(String rrule) {
        MonthRepeatFragment fragment = new MonthRepeatFragment();
        Bundle bundle = new Bundle();
        bundle.putString(RRULE, rrule);
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_month_repeat, container, false);
        gridView = (GridView) view.findViewById(R.id.calendar_grid);
        return view;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter gets the same set instance, so days added below show up after
        // notifyDataSetChanged.
        monthCalendarAdapter = new MonthCalendarAdapter(getActivity(), select);
        gridView.setAdapter(monthCalendarAdapter);
        if (getArguments() != null && !TextUtils.isEmpty(getArguments().getString(RRULE))) {
            String txt = getArguments().getString(RRULE);
            // Only the BYMONTHDAY value of the parsed rule is used here; no due date is passed.
            BaseRepeatModel baseRepeatModel = new BaseRepeatModel(txt, null);
            String byMonthDay = baseRepeatModel.getByMonthDay();
            if (byMonthDay.split(",").length > 0) {
                // For example, "1,15" adds "1" and "15" to the set.
                for (String s : byMonthDay.split(",")) {
                    select.add(s);
                }
            }
        }
        monthCalendarAdapter.notifyDataSetChanged();
    }
    @Override
    public String getOption() {
        StringBuilder stringBuilder = new StringBuilder();
        String txt = "";
        if (select.size() > 0) {
            stringBuilder.append(";BYMONTHDAY=");
            // Days come out in HashSet order, not day order, separated by commas. For example,
            // {1, 15} may give ";BYMONTHDAY=15,1".
            for (String s : select) {
                stringBuilder.append(s);
                stringBuilder.append(",");
            }
            // This drops the trailing comma, so {"15"} yields ";BYMONTHDAY=15". An empty set
            // returns "" and adds nothing to the rule.
            txt = stringBuilder.substring(0, stringBuilder.length() - 1);
        }
        return txt;
    }
}
