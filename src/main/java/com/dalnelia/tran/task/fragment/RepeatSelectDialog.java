/*
 * Shows a plain list dialog of the strings given to newInstance. When an entry is tapped, its
 * index and the caller's tag go to the host activity through repeatSelectDialogListener. The tag
 * lets one host tell which list answered, such as TAG_REPEAT or TAG_PRIORITY.
 */
package com.dalnelia.tran.task.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class RepeatSelectDialog extends DialogFragment {

    public static final String TAG_REPEAT = "REPEAT_DIALOG";
    public static final String TAG_PRIORITY = "PRIORITY_DIALOG";
    public static final String KEY = "key";
    /**
     * Used as the bundle key for the caller's tag, not as a fragment tag.
     */
    public static final String TAG = "_DIALOG_";
    private String[] items;
    private String tag;
    private repeatSelectDialogListener repeatSelectDialogListener;

    public RepeatSelectDialog() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement repeatSelectDialogListener, or this cast throws
        // ClassCastException.
        repeatSelectDialogListener = (RepeatSelectDialog.repeatSelectDialogListener) activity;
    }

    public static RepeatSelectDialog newInstance(String[] items, String tag) {
        Bundle bundle = new Bundle();
        bundle.putStringArray(KEY, items);
        bundle.putString(TAG, tag);
        RepeatSelectDialog repeatSelectDialog = new RepeatSelectDialog();
        repeatSelectDialog.setArguments(bundle);
        return repeatSelectDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        items = getArguments().getStringArray(KEY);
        tag = getArguments().getString(TAG);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index of the tapped entry in items, and tag is passed back
                // unchanged.
                repeatSelectDialogListener.onRepeatSelectDialogListener(which, tag);
            }
        });
        return builder.create();
    }

    public interface repeatSelectDialogListener {
        void onRepeatSelectDialogListener(int which, String tag);
    }
}
