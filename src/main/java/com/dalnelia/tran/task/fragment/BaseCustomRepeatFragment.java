/*
 * Base type for repeat-option child fragments, whose getOption text is appended to a repeat rule.
 */
package com.dalnelia.tran.task.fragment;

import android.app.Fragment;

public abstract class BaseCustomRepeatFragment extends Fragment {
    public abstract String getOption();
}
