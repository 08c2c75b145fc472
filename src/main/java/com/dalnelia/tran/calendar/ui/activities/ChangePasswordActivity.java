/*
 * Shows the account's name and a password field. On a click with a non-empty trimmed password, it
 * stores that password and resets the failure flag through AccountManager. It then asks for an
 * immediate manual sync on the calendar authority, opens HomeActivity and finishes itself, so Back
 * does not return here.
 */
package com.dalnelia.tran.calendar.ui.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnelia.tran.calendar.R;
import com.dalnelia.tran.calendar.activity.HomeActivity;
import com.dalnelia.tran.calendar.syncing.CalendarSyncService;

/**
 * Opened with the Account in extra "account" when the server refused its password. Stores the
 * new password, clears the account's SYNC_FAIL flag, requests a sync and goes back home.
 */
public class ChangePasswordActivity extends ActionBarActivity implements View.OnClickListener {

    private Account account;
    private EditText edtPassword;
    private Button btnChange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        setTitle(R.string.change_password);
        // Without the extra this is null and account.name below throws, so every caller must put
        // the Account.
        account = getIntent().getParcelableExtra("account");
        TextView txtAccount = (TextView) findViewById(R.id.txt_account);
        txtAccount.setText(account.name);
        edtPassword = (EditText) findViewById(R.id.txt_password);
        btnChange = (Button) findViewById(R.id.btn_change_password);
        btnChange.setOnClickListener(this);
    }

    public String getPassword() {
        // Leading and trailing spaces are dropped, so a field of only spaces counts as empty.
        return edtPassword.getText().toString().trim();
    }

    @Override
    public void onClick(View v) {
        // An empty password makes the click do nothing: nothing is stored and the screen stays
        // open.
        if (v == btnChange && !TextUtils.equals(getPassword(), "")) {
            AccountManager accountManager = AccountManager.get(getApplicationContext());
            accountManager.setPassword(account, getPassword());
            // SYNC_FAIL is set to the empty string, not removed.
            accountManager.setUserData(account, CalendarSyncService.SYNC_FAIL, "");
            Bundle settingsBundle = new Bundle();
            // MANUAL overrides the account's sync settings, and EXPEDITED puts the request ahead
            // of others.
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            // The authority comes from resources and must be the one the calendar sync adapter is
            // registered for, or no sync runs.
            ContentResolver.requestSync(account, getString(R.string.AUTHORITY_CALENDAR), settingsBundle);
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
