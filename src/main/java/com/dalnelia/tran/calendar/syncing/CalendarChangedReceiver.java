/*
 * Starts SyncingIntentService once for each device account whose type matches this app's account
 * type string, putting the account name and its stored password into the intent extras under
 * USER_NAME and PASS. Accounts of other types are skipped, and with no matching account nothing is
 * started.
 */
package com.dalnelia.tran.calendar.syncing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalnelia.tran.calendar.R;

/**
 * the receiver of calendar changed. Execute when calendar changes.
 *
 */

public class CalendarChangedReceiver extends BroadcastReceiver {

	public static final String USER_NAME = "username";
	public static final String PASS = "pass";
	@Override
	public void onReceive(Context context, Intent intent) {
		AccountManager am = AccountManager.get(context);
      for (Account account : am.getAccounts()) {
          // Matching is an exact string comparison against the app's own resource, so one
          // broadcast can start several services if several app accounts exist.
          if (account.type.equals(context.getString(R.string.ACCOUNT_TYPE))) {
           	Intent syncIntent = new Intent(context, SyncingIntentService.class);
              syncIntent.putExtra(USER_NAME, account.name);
              syncIntent.putExtra(PASS, am.getPassword(account));
              context.startService(syncIntent);
          }
      }
	}

}
