/*
 * Builds a custom repeat rule string from a frequency spinner, an interval spinner and, for weekly
 * or monthly repeats, a child fragment with day options. Spinner callbacks keep the frequency and
 * intervalOption strings current. Weekly and monthly swap a child fragment into repeat_content
 * under REPEAT_TAG, while daily and yearly remove it. On OK the rule is frequency + intervalOption
 * + the child's getOption, and it goes to the host through CustomRepeatListenner. When the task
 * already has a rule, both spinners are preselected from it.
 */
package com.dalnelia.tran.task.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnelia.tran.calendar.R;
import com.dalnelia.tran.task.model.Task;
import com.dalnelia.tran.task.repeat.BaseRepeatModel;

public class RepeatCustomDialogFragment extends DialogFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    private Button cancelButton, okButton;
    private Spinner spinner, intervalSpinner;
    private TextView intervalText;
    public static String TAG = "repeat_task_dialog";
    public static String TASK = "repeat_task";
    public static String REPEAT_TAG = "repeat_tag";
    private Task task;
    private CustomRepeatListenner customRepeatListenner;
    /**
     * Starts at 1 and becomes the rule's INTERVAL, always spinner position plus one.
     */
    private int interval = 1;
    /**
     * Both start empty and are set only in onItemSelected. OK sends nothing while either is empty.
     */
    private String frequency = "", intervalOption = "";

    public RepeatCustomDialogFragment() {
    }

    public static RepeatCustomDialogFragment newInstance(Task task) {
        RepeatCustomDialogFragment fragment = new RepeatCustomDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(TASK, task);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement CustomRepeatListenner, or this cast throws
        // ClassCastException.
        customRepeatListenner = (CustomRepeatListenner) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_repeat_task_dialog, container, false);
        spinner = (Spinner) view.findViewById(R.id.repeat_sp);
        cancelButton = (Button) view.findViewById(R.id.cancel_new_task_list_btn);
        okButton = (Button) view.findViewById(R.id.ok_new_task_list_btn);
        intervalText = (TextView) view.findViewById(R.id.intervals_text);
        intervalSpinner = (Spinner) view.findViewById(R.id.interval_sp);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().setTitle(R.string.repeat_custom);
        task = getArguments().getParcelable(TASK);
        // The entries of repeat_time must be in the order daily, weekly, monthly, yearly to match
        // positions 0 to 3 in onItemSelected.
        ArrayAdapter<CharSequence> repeatAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.repeat_time, android.R.layout.simple_spinner_item);
        repeatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(repeatAdapter);
        // Entry p of intervals stands for an interval of p + 1.
        final ArrayAdapter<CharSequence> intervalAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.intervals, android.R.layout.simple_spinner_item);
        intervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        intervalSpinner.setAdapter(intervalAdapter);
        // Selection changes, including the preselection below, are handled by onItemSelected,
        // which is the only place the rule parts are written.
        spinner.setOnItemSelectedListener(this);
        intervalSpinner.setOnItemSelectedListener(this);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        if (task != null) {
            if (!TextUtils.isEmpty(task.getRrule())) {
                BaseRepeatModel baseRepeatModel = new BaseRepeatModel(task.getRrule(), task.getDueDate());
                // Each FREQ value selects the matching spinner position. An unknown FREQ leaves
                // the spinner where it was.
                if (baseRepeatModel.getFREQ().equals("DAILY")) {
                    spinner.setSelection(0, true);
                    intervalText.setText(R.string.day);
                } else if (baseRepeatModel.getFREQ().equals("WEEKLY")) {
                    spinner.setSelection(1, true);
                    intervalText.setText(R.string.week);
                } else if (baseRepeatModel.getFREQ().equals("MONTHLY")) {
                    spinner.setSelection(2, true);
                    intervalText.setText(R.string.month);
                } else if (baseRepeatModel.getFREQ().equals("YEARLY")) {
                    spinner.setSelection(3, true);
                    intervalText.setText(R.string.year);
                }
                interval = baseRepeatModel.getINTERVAL();
                // The interval is turned back into a spinner position, so an interval of 2 selects
                // position 1.
                intervalSpinner.setSelection(interval - 1, true);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == spinner) {
            if (position == 0) {
                intervalText.setText(R.string.day);
                frequency = "FREQ=DAILY";
                // Daily has no day options, so any child fragment left from a weekly or monthly
                // choice is removed and adds nothing to the rule. Yearly does the same.
                Fragment fragment = getChildFragmentManager().findFragmentByTag(REPEAT_TAG);
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                if (fragment != null) {
                    transaction.remove(fragment).commit();
                }
            } else if (position == 1) {
                intervalText.setText(R.string.week);
                // Weekly rules always carry WKST=SU, so the week starts on Sunday.
                frequency = "FREQ=WEEKLY;WKST=SU";
                // Each time weekly is chosen, a fresh child is seeded from the task's stored rule,
                // so days picked in an earlier child are not carried over.
                initWeekRepeat();
            } else if (position == 2) {
                intervalText.setText(R.string.month);
                frequency = "FREQ=MONTHLY";
                initMonthRepeat();
            } else if (position == 3) {
                intervalText.setText(R.string.year);
                frequency = "FREQ=YEARLY";
                Fragment fragment = getChildFragmentManager().findFragmentByTag(REPEAT_TAG);
                if (fragment != null) {
                    getChildFragmentManager().beginTransaction().remove(fragment).commit();
                }
            }
        } else if (parent == intervalSpinner) {
            // Position 0 gives ";INTERVAL=1", position 2 gives ";INTERVAL=3".
            interval = position + 1;
            intervalOption = ";INTERVAL=" + interval;
        }
    }


    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onClick(View v) {
        if (v == okButton) {
            if (!TextUtils.isEmpty(frequency) && !TextUtils.isEmpty(intervalOption)) {
                // The child is found by REPEAT_TAG. It is absent after daily or yearly, so
                // repeatOption stays "".
                BaseCustomRepeatFragment fragment = (BaseCustomRepeatFragment) getChildFragmentManager().findFragmentByTag(REPEAT_TAG);
                String repeatOption = "";
                if (fragment != null)
                    repeatOption = fragment.getOption();
                // For example, monthly with interval position 0 and day 15 picked gives
                // "FREQ=MONTHLY;INTERVAL=1;BYMONTHDAY=15".
                String rrule = frequency + intervalOption + repeatOption;
                customRepeatListenner.onCustomRepeatListenner(rrule);
            }
        }
        // Every click closes the dialog, including OK when a rule part is still empty.
        dismiss();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void initWeekRepeat() {
        BaseCustomRepeatFragment weekRepeatFragment = WeekRepeatFragment.newInstance(task.getRrule());
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // replace keeps at most one child in repeat_content under REPEAT_TAG, which is the tag the
        // OK handler looks up.
        transaction.replace(R.id.repeat_content, weekRepeatFragment, REPEAT_TAG).commit();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void initMonthRepeat() {
        BaseCustomRepeatFragment monthRepeatFragment = MonthRepeatFragment.newInstance(task.getRrule());
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.repeat_content, monthRepeatFragment, REPEAT_TAG).commit();
    }

    /**
     * Implemented by the host activity to receive the finished rule string.
     */
    public interface CustomRepeatListenner {
        void onCustomRepeatListenner(String customRRule);
    }
}
