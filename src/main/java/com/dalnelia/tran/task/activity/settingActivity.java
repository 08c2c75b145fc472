/*
 * Opens the settings screen by placing a SettingFragment in the activity's root content view,
 * replacing whatever was there.
 */
package com.dalnelia.tran.task.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.dalnelia.tran.calendar.ui.fragment.SettingFragment;

public class settingActivity extends PreferenceActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SettingFragment mPrefsFragment = SettingFragment.newInstance();
        getFragmentManager().beginTransaction().replace(android.R.id.content, mPrefsFragment,"XXX").commit();

    }
}
