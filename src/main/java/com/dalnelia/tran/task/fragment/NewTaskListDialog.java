/*
 * A dialog that either creates a new task list or renames an existing one, depending on the RENAME
 * argument. In create mode the user types a name, picks an account from the spinner and picks a
 * color from seven radio buttons. Each radio repaints the header panel and records its color
 * resource. In rename mode the color and account choices are hidden and the name field starts with
 * the list's current name. On OK the trimmed name is checked. If it is valid, the host activity
 * gets it through onNewTaskList, either as a new list with account and color, or as a rename
 * carrying the original ListTask.
 */
package com.dalnelia.tran.task.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.dalnelia.tran.calendar.R;
import com.dalnelia.tran.task.model.ListTask;

import java.util.ArrayList;

public class NewTaskListDialog extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    public static String TAG = "new_task_list_dialog";
    public static String RENAME = "rename";
    public static String LIST_TASK = "list_task";
    private Button cancelButton;
    private Button okBtn;
    private EditText newListEdt;
    private Spinner accountSpn;
    /**
     * Set in onAttach from the host activity.
     */
    private onNewTaskList onNewTaskList;
    /**
     * Read from the arguments in onCreateView. It decides which views are shown and which callback
     * OK calls.
     */
    private boolean isRename;
    private AppCompatRadioButton radio1, radio2, radio3, radio4, radio5, radio6, radio7;
    private RadioGroup radioGroup;
    private RelativeLayout panel;
    /**
     * Only filled in rename mode; in create mode it stays null.
     */
    private ListTask listTask;
    /**
     * Stays null until the spinner listener in initSpinner fires.
     */
    private Account selectAccount;
    /**
     * Holds a color resource id, not a color value; the OK handler turns it into a color with
     * getColor. It starts at circle_color1, so an untouched dialog sends that color.
     */
    int selectColor = R.color.circle_color1;

    public NewTaskListDialog() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement onNewTaskList, or this cast throws ClassCastException.
        onNewTaskList = (onNewTaskList) activity;
    }

    /**
     * @return A new instance of fragment NewTaskListDialog.
     */
    public static NewTaskListDialog newInstance(boolean isReName, ListTask listTask) {
        // listTask may be null when creating, since only rename mode reads it back.
        NewTaskListDialog fragment = new NewTaskListDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean(RENAME, isReName);
        bundle.putParcelable(LIST_TASK, listTask);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        if (v == cancelButton) {
            dismiss();
        } else if (v == okBtn) {
            // The trimmed name must be non-empty and at most 30 characters. For example, "
            // Groceries  " becomes "Groceries" (9 characters) and passes, while a 31-character
            // name shows a toast and the dialog stays open.
            if (TextUtils.isEmpty(getName()))
                Toast.makeText(getContext(), R.string.list_name_empty, Toast.LENGTH_SHORT).show();
            else if (getName().length() > 30)
                Toast.makeText(getContext(), R.string.list_name_too_long, Toast.LENGTH_SHORT).show();
            else {
                // A rename sends back the original ListTask, while a new list sends the resolved
                // color int instead.
                if (isRename)
                    onNewTaskList.onTaskRenameListener(selectAccount, getName(), listTask);
                else
                    onNewTaskList.onNewTaskListListener(selectAccount, getName(), getResources().getColor(selectColor));
                // The dialog is dismissed only after a valid name, so a failed check leaves the
                // user's input in place.
                dismiss();
            }
        }
    }

    private String getName() {
        // Because of the trim, a name made only of spaces counts as empty.
        return newListEdt.getText().toString().trim();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setStyle(STYLE_NO_TITLE,
                android.R.style.Theme_Holo_Light_Dialog);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_new_tasklist_dialog, container, false);
        cancelButton = (Button) view.findViewById(R.id.cancel_new_task_list_btn);
        okBtn = (Button) view.findViewById(R.id.ok_new_task_list_btn);
        newListEdt = (EditText) view.findViewById(R.id.new_task_list_name);
        accountSpn = (Spinner) view.findViewById(R.id.account_spinner);
        // The mode is read before the views below are configured, because the rename branch
        // depends on it.
        isRename = getArguments().getBoolean(RENAME);
        panel = (RelativeLayout) view.findViewById(R.id.panel_color);
        radio1 = (AppCompatRadioButton) view.findViewById(R.id.cbk_1);
        radio2 = (AppCompatRadioButton) view.findViewById(R.id.cbk_2);
        radio3 = (AppCompatRadioButton) view.findViewById(R.id.cbk_3);
        radio4 = (AppCompatRadioButton) view.findViewById(R.id.cbk_4);
        radio5 = (AppCompatRadioButton) view.findViewById(R.id.cbk_5);
        radio6 = (AppCompatRadioButton) view.findViewById(R.id.cbk_6);
        radio7 = (AppCompatRadioButton) view.findViewById(R.id.cbk_7);
        radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        // Rename mode shows only the name. The panel takes the list's existing color and the field
        // is filled with its current name.
        if (isRename) {
            radioGroup.setVisibility(View.GONE);
            accountSpn.setVisibility(View.GONE);
            view.findViewById(R.id.txt_rename).setVisibility(View.VISIBLE);
            listTask = getArguments().getParcelable(LIST_TASK);
            panel.setBackgroundColor(listTask.getColor());
            newListEdt.setText(listTask.getDisplayName());
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        //set listener btn
        cancelButton.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        // The spinner is filled before the radio buttons are styled; it does not depend on them.
        initSpinner();
        // set color  for checkbox
        radio1.setSupportButtonTintList(ContextCompat.getColorStateList(getActivity(), R.drawable.single_choice_state_list_1));
        radio2.setSupportButtonTintList(ContextCompat.getColorStateList(getActivity(), R.drawable.single_choice_state_list_2));
        radio3.setSupportButtonTintList(ContextCompat.getColorStateList(getActivity(), R.drawable.single_choice_state_list_3));
        radio4.setSupportButtonTintList(ContextCompat.getColorStateList(getActivity(), R.drawable.single_choice_state_list_4));
        radio5.setSupportButtonTintList(ContextCompat.getColorStateList(getActivity(), R.drawable.single_choice_state_list_5));
        radio6.setSupportButtonTintList(ContextCompat.getColorStateList(getActivity(), R.drawable.single_choice_state_list_6));
        radio7.setSupportButtonTintList(ContextCompat.getColorStateList(getActivity(), R.drawable.single_choice_state_list_7));
        //set listener
        radio1.setOnCheckedChangeListener(this);
        radio2.setOnCheckedChangeListener(this);
        radio3.setOnCheckedChangeListener(this);
        radio4.setOnCheckedChangeListener(this);
        radio5.setOnCheckedChangeListener(this);
        radio6.setOnCheckedChangeListener(this);
        radio7.setOnCheckedChangeListener(this);
    }

    private void initSpinner() {
        AccountManager accountManager = AccountManager.get(getActivity());
        ArrayList<String> accounts = new ArrayList<>();
        // Only accounts whose type equals the ACCOUNT_TYPE string are listed, and only their names
        // are kept.
        for (Account account_ : accountManager.getAccounts()) {
            if (account_.type.equals(getResources().getString(R.string.ACCOUNT_TYPE)))
                accounts.add(account_.name);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, accounts);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountSpn.setAdapter(adapter);
        accountSpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The Account is rebuilt from the chosen name plus the fixed ACCOUNT_TYPE,
                // matching the filter above.
                String acc = (String) parent.getSelectedItem();
                selectAccount = new Account(acc, getString(R.string.ACCOUNT_TYPE));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Same rebuild as onItemSelected, using whatever the spinner still reports as
                // selected.
                String acc = (String) parent.getSelectedItem();
                selectAccount = new Account(acc, getString(R.string.ACCOUNT_TYPE));
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Uncheck events are ignored; only the newly checked button updates the panel color and
        // selectColor.
        if (isChecked) {
            if (buttonView == radio1) {
                panel.setBackgroundColor(getResources().getColor(R.color.circle_color1));
                selectColor = R.color.circle_color1;
            } else if (buttonView == radio2) {
                panel.setBackgroundColor(getResources().getColor(R.color.circle_color2));
                selectColor = R.color.circle_color2;
            } else if (buttonView == radio3) {
                panel.setBackgroundColor(getResources().getColor(R.color.circle_color3));
                selectColor = R.color.circle_color3;
            } else if (buttonView == radio4) {
                panel.setBackgroundColor(getResources().getColor(R.color.circle_color4));
                selectColor = R.color.circle_color4;
            } else if (buttonView == radio5) {
                panel.setBackgroundColor(getResources().getColor(R.color.circle_color5));
                selectColor = R.color.circle_color5;
            } else if (buttonView == radio6) {
                panel.setBackgroundColor(getResources().getColor(R.color.circle_color6));
                selectColor = R.color.circle_color6;
            } else if (buttonView == radio7) {
                panel.setBackgroundColor(getResources().getColor(R.color.circle_color7));
                selectColor = R.color.circle_color7;
            }
        }
    }

    /**
     * Implemented by the host activity; which method is called depends on isRename.
     */
    public interface onNewTaskList {
        void onNewTaskListListener(Account account, String listName, int color);

        void onTaskRenameListener(Account account, String listName, ListTask listTask);
    }
}
