/*
 * Loads the preference screen from R.xml.preferences and attaches a listener only to the interval
 * entry, so the framework stores the other entries with no code here. When the interval changes,
 * onPreferenceChange reads the new text as whole hours. It then calls
 * ContentResolver.addPeriodicSync on the calendar authority for every device account whose type
 * matches R.string.ACCOUNT_TYPE.
 */
package com.dalnelia.tran.calendar.ui.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.dalnelia.tran.calendar.AddAccountActivity;
import com.dalnelia.tran.calendar.R;

/**
 * The preference screen: "interval" (sync period in hours, a string), "wifi_only" and "notif".
 * A changed interval re-sets the periodic sync of every account of the app's type.
 */
public class SettingFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // Only the interval entry gets this listener, so onPreferenceChange never sees wifi_only
        // or notif.
        findPreference("interval").setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The new value arrives as a String; text that is not a whole number throws
        // NumberFormatException.
        int interval_hour = Integer.parseInt((String) newValue);
        // The same extras as AddAccountActivity, so the new period replaces the one set at
        // sign-in instead of adding a second periodic sync.
        Bundle params = new Bundle();
        params.putBoolean("expedited", false);
        params.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, false);
        params.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);
        params.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_BACKOFF, false);
        params.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS, false);
        params.putBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE, false);
        AccountManager accountManager = AccountManager.get(getActivity());
        for (Account each : accountManager.getAccounts()) {
            if (each.type.equals(getString(R.string.ACCOUNT_TYPE))) {
                // addPeriodicSync takes its period in seconds, so the hours are scaled twice by
                // A_MINUTE.
                ContentResolver.addPeriodicSync(each, getString(R.string.AUTHORITY_CALENDAR), params,
                        interval_hour * AddAccountActivity.A_MINUTE * AddAccountActivity.A_MINUTE);
            }
        }
        // Returning true lets the preference store the new value.
        return true;
    }
}
