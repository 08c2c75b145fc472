/*
 * Hosts the framework-driven sync adapter for the app's accounts. When a sync is requested, the
 * adapter checks the network preference, reads the account password and runs a DavRequest sync
 * against the server URL. It brackets the run with local start/stop broadcasts and starts
 * AlarmService afterwards. A 401 reply posts a notification that opens ChangePasswordActivity and
 * marks the account's SYNC_FAIL user data, which later non-401 syncs clear. The adapter is a
 * single static instance shared through onBind, and the accountManager field it uses is set from
 * the adapter's constructor.
 */
package com.dalnelia.tran.calendar.syncing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;

import com.dalnelia.tran.calendar.R;
import com.dalnelia.tran.calendar.helper.DavRequest;
import com.dalnelia.tran.calendar.ui.activities.ChangePasswordActivity;
import com.dalnelia.tran.calendar.util.Log;
import com.dalnelia.tran.task.alarm.AlarmService;
import com.dalnelia.tran.task.asynctask.NotificationTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;

import org.apache.http.HttpStatus;
import org.apache.http.conn.HttpHostConnectException;

/**
 * The service template for sync adapter
 *
 */
public class CalendarSyncService extends Service {

	public static final String SYNC_PROCESS = "SYNC_PROCESS";
	public static final String IS_SYNC = "IS_SYNC";
	public static final String SYNC_FAIL = "SYNC_FAIL";
	public static final String SYNC_FAIL_STATUS = "SYNC_FAIL_STATUS";
	/**
	 * Created once by the first onCreate and reused afterwards, so onBind relies on onCreate
	 * having run first, which the Service lifecycle ensures.
	 */
	private static SyncAdapterImpl sSyncAdapter = null;

	@Override
	public void onCreate() {
		super.onCreate();
		if (sSyncAdapter == null) {
			sSyncAdapter = new SyncAdapterImpl(this);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sSyncAdapter.getSyncAdapterBinder();
	}

	/**
	 * Assigned by SyncAdapterImpl's constructor on its enclosing service, and read by
	 * onPerformSync and showAuthentincateionErrorNotification.
	 */
	private AccountManager accountManager;

	/**
	 *  the adapter for sync process.
	 */
	public class SyncAdapterImpl extends AbstractThreadedSyncAdapter {

		private DavRequest davRequest;

		public SyncAdapterImpl(Context context) {
			// The true flag is autoInitialize: an initialization request for an account whose
			// syncable state is unknown marks it syncable instead of calling onPerformSync.
			super(context, true);
			accountManager = AccountManager.get(context);

		}

		/**
		 * Synchronized on the adapter, so overlapping sync requests run one after another.
		 */
		@Override
		public synchronized void onPerformSync(Account account, Bundle extras, String authority,
				ContentProviderClient provider, SyncResult syncResult) {
			// The preference defaults to true, so with no stored value a sync on mobile data is
			// skipped.
			boolean wifi_only = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(
					"wifi_only", true);
			// Returning here skips the broadcasts and the NotificationTask, and leaves syncResult
			// with no errors recorded.
			if (wifi_only && is3GConnect())
				return;
			String pass = accountManager.getPassword(account);
			try {
				startSync(true);
				davRequest = new DavRequest(account.name, pass, com.dalnelia.tran.calendar.util.Contanst.getServerUrl(), getApplicationContext());
				davRequest.setVersion(getPackageName());
				// The returned value is an HTTP status code, and only 401 gets special handling.
				int resCode = davRequest.startSync(getApplicationContext(), account.name);
				if (resCode == HttpStatus.SC_UNAUTHORIZED) {
					showAuthentincateionErrorNotification(account);
				} else {
					// Any non-401 code clears the marker that the authentication notification
					// sets, so an account recovers after a later successful sign-in.
					accountManager.setUserData(account, SYNC_FAIL, "");
				}
				// start event task service
				Intent serviceIntent = new Intent(getApplicationContext(), AlarmService.class);
				startService(serviceIntent);
				startSync(false);
			} catch (HttpHostConnectException e) {
				syncResult.stats.numIoExceptions++;
				e.printStackTrace();
			} catch (MalformedURLException e) {
				syncResult.stats.numIoExceptions++;
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				// This subclass of IOException is caught before the general IOException handler,
				// so it adds to no SyncResult counter.
				e.printStackTrace();
			} catch (IOException e) {
				syncResult.stats.numIoExceptions++;
				e.printStackTrace();
			} catch (URISyntaxException e) {
				syncResult.stats.numIoExceptions++;
				e.printStackTrace();
			} catch (SecurityException e) {
				Log.prinError("Security exception  ");
				e.printStackTrace();
			} catch (Exception e) {
				// Any other exception, including runtime ones, is counted as a parse exception,
				// which the framework treats as a hard error and does not retry automatically.
				syncResult.stats.numParseExceptions++;
				e.printStackTrace();
			} finally {
				// This runs on every path out of the try, so listeners always get an isSync=false
				// broadcast and NotificationTask runs after every attempt that passed the network
				// check.
				startSync(false);
				NotificationTask notificationTask = new NotificationTask(getApplicationContext());
				notificationTask.execute();
			}

		}
	}

	/**
	 * Posts an auto-cancelling notification whose tap opens ChangePasswordActivity for the given
	 * account, and records SYNC_FAIL_STATUS under SYNC_FAIL in the account's user data.
	 */
	public void showAuthentincateionErrorNotification(Account account) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());
		mBuilder.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle(getString(R.string.authentication_error_title))
			.setContentText(getString(R.string.authentication_error_content)).setAutoCancel(true);
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(alarmSound);
		/**
		 * a new intent to start when the notification bar is pressed
		 * 
		 */
		Intent intent = new Intent(getApplicationContext(), ChangePasswordActivity.class);
		intent.putExtra("account", account);			
		// This value stays until a later sync in onPerformSync gets a non-401 code and overwrites
		// it with an empty string.
		accountManager.setUserData(account, SYNC_FAIL, SYNC_FAIL_STATUS);
		/**
		 * trick to start the activity properly in a task stack
		 * 
		 */
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Adding the declared parent activities gives the opened screen a back stack. Request code
		// 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, whose extras are replaced by the
		// account from the latest call.
		stackBuilder.addParentStack(ChangePasswordActivity.class);
		stackBuilder.addNextIntent(intent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Id 1 is the overdue notification's, which every sync refreshes.
		mNotificationManager.notify(2, mBuilder.build());
	}

	/**
	 * send broadcast to the activity. The start sync when start and stop when
	 * the sync process finishes
	 * 
	 * @param isSync
	 */
	private void startSync(boolean isSync) {
		// The intent goes only through LocalBroadcastManager, so only receivers registered locally
		// in this process with the SYNC_PROCESS action get it.
		Intent intent = new Intent(SYNC_PROCESS);
		intent.putExtra(IS_SYNC, isSync);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

	}

	/**
	 * check if device is connecting to 3g
	 * 
	 * @return boolean
	 */
	private boolean is3GConnect() {
		// The result is true only when an active network exists, is connected or connecting, and
		// is of mobile type. If there is no active network, it returns false, so the wifi-only
		// check does not block the sync.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
		boolean isMobile = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
		return (isConnected && isMobile);
	}

}
