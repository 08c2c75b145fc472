/*
 * Two Robolectric tests of the "interval" and "wifi_only" settings. The first signs in through
 * AddAccountActivity, which schedules an hourly periodic sync. It then picks a new interval in
 * settingActivity's dialog and checks both the stored preference and the rescheduled sync, which
 * must cover only the app's account type. The second runs the sync adapter against a local CalDAV
 * server on a mobile network and counts the requests that reach it. The server is found through a
 * system property that is set before the run and cleared afterwards.
 */
package com.dalnelia.tran.calendar.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import com.dalnelia.tran.calendar.AddAccountActivity;
import com.dalnelia.tran.calendar.R;
import com.dalnelia.tran.calendar.syncing.CalendarSyncService;
import com.dalnelia.tran.calendar.ui.fragment.SettingFragment;
import com.dalnelia.tran.calendar.util.Contanst;
import com.dalnelia.tran.host.CalDavServer;
import com.dalnelia.tran.host.CalendarProviderStandIn;
import com.dalnelia.tran.task.activity.settingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, and the sync adapter reading "wifi_only". */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    /**
     * The application context shared by the account manager, default preferences and connectivity
     * service used below.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void changedIntervalReschedulesPeriodicSync() throws Exception {
        // Signed in as the sign-in screen does it: periodic sync every hour.
        Robolectric.buildActivity(AddAccountActivity.class).setup().get()
                .loginInCalDAV("user@icloud.com", "pw", "/1234567890/principal/");
        // The first account of the app's type is the one loginInCalDAV just created.
        Account account = AccountManager.get(context).getAccountsByType(context.getString(R.string.ACCOUNT_TYPE))[0];
        Account other = new Account("someone", "com.example.other");
        // An account of another type, added so the test can show that rescheduling leaves it
        // alone.
        AccountManager.get(context).addAccountExplicitly(other, "x", null);

        settingActivity settings = Robolectric.buildActivity(settingActivity.class).setup().get();
        // Running the looper lets the fragment transaction complete, so findFragmentByTag finds
        // the fragment.
        shadowOf(settings.getMainLooper()).idle();
        SettingFragment fragment = (SettingFragment) settings.getFragmentManager().findFragmentByTag("XXX");
        // The user taps "interval" and picks "Every 6 hours".
        fragment.getPreferenceScreen().onItemClick(null, null, 0, 0);
        shadowOf(settings.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(3);
        // After the looper runs, the choice is saved and the sync is rescheduled, so both asserts
        // below can read it.
        shadowOf(settings.getMainLooper()).idle();

        // The preference holds hours as text: "6" here, with "1" as the read default matching the
        // hourly sign-in schedule.
        assertEquals("6", PreferenceManager.getDefaultSharedPreferences(context).getString("interval", "1"));
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, CalendarContract.AUTHORITY);
        // Exactly one periodic sync remains, so the old hourly one was replaced rather than kept
        // beside the new one.
        assertEquals(1, syncs.size());
        // Periods are in seconds: 6 × 3600 = 21600.
        assertEquals(6 * 3600, syncs.get(0).period);
        assertTrue(ContentResolver.getPeriodicSyncs(other, CalendarContract.AUTHORITY).isEmpty());
    }

    @Test
    public void wifiOnlySkipsSyncOnMobileNetwork() throws Exception {
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        CalDavServer server = new CalDavServer("user@icloud.com", "pw").start();
        // The sync code reads the server address from this property; finally clears it so no later
        // test is pointed at a stopped server.
        System.setProperty(Contanst.SERVER_PROPERTY, server.url());
        try {
            Account account = new Account("user@icloud.com", context.getString(R.string.ACCOUNT_TYPE));
            AccountManager.get(context).addAccountExplicitly(account, "pw", null);
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Makes the active network a connected mobile network, which is what "wifi_only" is
            // checked against.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            CalendarSyncService service = Robolectric.setupService(CalendarSyncService.class);
            // SyncAdapterImpl is an inner class, so it is created through the service instance.
            CalendarSyncService.SyncAdapterImpl adapter = service.new SyncAdapterImpl(service);

            // "wifi_only" has not been set to false yet, so on mobile the adapter returns before
            // contacting the server.
            adapter.onPerformSync(account, new Bundle(), CalendarContract.AUTHORITY, null, new SyncResult());
            assertTrue(server.requests().isEmpty());

            // commit writes synchronously, so the next onPerformSync already reads false and goes
            // ahead.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("wifi_only", false).commit();
            adapter.onPerformSync(account, new Bundle(), CalendarContract.AUTHORITY, null, new SyncResult());
            assertFalse(server.requests().isEmpty());
        } finally {
            System.clearProperty(Contanst.SERVER_PROPERTY);
            server.stop();
        }
    }
}
