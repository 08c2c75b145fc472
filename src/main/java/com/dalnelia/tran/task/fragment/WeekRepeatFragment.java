/*
 * Edits the weekly part of a repeat rule with seven day toggles, Sunday first. The rule passed at
 * creation is parsed once to set the toggles, and getOption writes the checked days back as a
 * BYDAY fragment for the caller to add to the rule. The toggles are created in onCreateView and
 * read in onActivityCreated, so getOption needs the view to exist.
 */
package com.dalnelia.tran.task.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.dalnelia.tran.Utilities.C;
import com.dalnelia.tran.calendar.R;
import com.dalnelia.tran.task.repeat.BaseRepeatModel;

import java.util.Arrays;
import java.util.List;

/**
 * Lets the user pick days of the week, Sunday first as the rule's WKST=SU. The days already in the
 * passed rule's BYDAY part start switched on.
 */
public class WeekRepeatFragment extends BaseCustomRepeatFragment {
    /**
     * Argument key of the incoming rule; a missing or empty rule leaves every day off.
     */
    public static final String RRULE = "rrule_";
    /**
     * DAYS and DAY_IDS are parallel: index 0 is Sunday in both, and that index also orders the
     * output of getOption.
     */
    private static final String[] DAYS = {C.SU, C.MO, C.TU, C.WE, C.TH, C.FR, C.SA};
    private static final int[] DAY_IDS = {R.id.day_su, R.id.day_mo, R.id.day_tu, R.id.day_we, R.id.day_th, R.id.day_fr, R.id.day_sa};
    private ToggleButton[] days = new ToggleButton[DAYS.length];

    public static WeekRepeatFragment newInstance(String rrule) {
        WeekRepeatFragment fragment = new WeekRepeatFragment();
        Bundle bundle = new Bundle();
        bundle.putString(RRULE, rrule);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_week_repeat, container, false);
        for (int i = 0; i < DAYS.length; i++) {
            days[i] = (ToggleButton) view.findViewById(DAY_IDS[i]);
            // The same label on and off keeps the day code shown; only the checked state marks a
            // chosen day.
            days[i].setTextOn(DAYS[i]);
            days[i].setTextOff(DAYS[i]);
            days[i].setText(DAYS[i]);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null && !TextUtils.isEmpty(getArguments().getString(RRULE))) {
            // No due date is given, since only the BYDAY part is read here.
            BaseRepeatModel baseRepeatModel = new BaseRepeatModel(getArguments().getString(RRULE), null);
            // A BYDAY of "MO,WE" splits to MO and WE, so only those two toggles start on.
            List<String> byDay = Arrays.asList(baseRepeatModel.getByDay().split(","));
            for (int i = 0; i < DAYS.length; i++) {
                days[i].setChecked(byDay.contains(DAYS[i]));
            }
        }
    }

    /**
     * For example ";BYDAY=MO,WE" with Monday and Wednesday on, and "" when no day is on.
     */
    @Override
    public String getOption() {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < DAYS.length; i++) {
            if (days[i].isChecked()) {
                // The first checked day opens the fragment and later ones add commas, so the days
                // always come out Sunday first, whatever order the incoming rule used.
                stringBuilder.append(stringBuilder.length() == 0 ? ";BYDAY=" : ",");
                stringBuilder.append(DAYS[i]);
            }
        }
        return stringBuilder.toString();
    }
}
