/*
 * Shows a confirmation dialog before a task list is deleted. The list comes in as a Parcelable
 * argument through newInstance. In onActivityCreated it is read back, its color tints the header
 * panel, and its display name goes into the title. Pressing OK hands the same list object to the
 * host activity through onDeleteList. Both buttons close the dialog.
 */
package com.dalnelia.tran.task.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnelia.tran.calendar.R;
import com.dalnelia.tran.task.model.ListTask;

public class DeleteTaskListDialog extends DialogFragment implements View.OnClickListener {
    public static String TAG = "dele_list_dialog";
    public static String LIST_TASK = "list_task";
    private Button cancelButton;
    private Button okBtn;
    private onDeleteList onDeleteList;
    private RelativeLayout panel;
    private TextView deleteInfo, deleteTitle;
    private ListTask listTask;
    public DeleteTaskListDialog() {
        // Required empty public constructor
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement onDeleteList, or this cast throws ClassCastException
        // when the dialog is attached.
        onDeleteList = (onDeleteList) activity;
    }
    public static DeleteTaskListDialog newInstance(ListTask listTask) {
        DeleteTaskListDialog fragment = new DeleteTaskListDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable(LIST_TASK, listTask);
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public void onClick(View v) {
        // Cancel needs no action of its own, because the dismiss call below closes the dialog
        // after either button.
        if (v == cancelButton) {

        } else if (v == okBtn) {
            onDeleteList.onDeleteListListener(listTask);
        }
        dismiss();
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
        View view = inflater.inflate(R.layout.fragment_delete_tasklist_dialog, container, false);
        cancelButton = (Button) view.findViewById(R.id.cancel_new_task_list_btn);
        okBtn = (Button) view.findViewById(R.id.ok_new_task_list_btn);
        deleteTitle = (TextView) view.findViewById(R.id.delete_title);
        deleteInfo = (TextView) view.findViewById(R.id.delete_info);
        panel = (RelativeLayout) view.findViewById(R.id.panel_color);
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
        // This needs the arguments set by newInstance with a non-null list, because getColor and
        // getDisplayName are called on it directly.
        listTask = getArguments().getParcelable(LIST_TASK);
        panel.setBackgroundColor(listTask.getColor());
        //get strings
        String title = getString(R.string.delete_title) + " \"" + listTask.getDisplayName() + "\" ? ";
        deleteInfo.setText(R.string.delete_warning);
        deleteTitle.setText(title);
    }
    /**
     * Implemented by the host activity, which does the actual deletion when OK is pressed.
     */
    public interface onDeleteList {
        void onDeleteListListener(ListTask listTask);
    }
}
