package com.dalnelia.tran.calendar.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.provider.CalendarContract;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnelia.tran.calendar.R;
import com.dalnelia.tran.calendar.activity.HomeActivity;
import com.dalnelia.tran.calendar.syncing.CalendarSyncService;
import com.dalnelia.tran.calendar.ui.activities.ChangePasswordActivity;
import com.dalnelia.tran.host.CalendarProviderStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A flagged account is sent from home to ChangePasswordActivity, which mends it. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {
    private AccountManager accountManager;
    private Account account;

    @Before
    public void flaggedAccount() {
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        account = new Account("user@icloud.com", RuntimeEnvironment.getApplication().getString(R.string.ACCOUNT_TYPE));
        accountManager.addAccountExplicitly(account, "old", null);
        // The home screen acts on this marker, so the redirect asserts in openFromHome depend on
        // it.
        accountManager.setUserData(account, CalendarSyncService.SYNC_FAIL, CalendarSyncService.SYNC_FAIL_STATUS);
    }

    /**
     * The password screen is built from the exact intent home started, so it receives the
     * "account" extra as the app itself would pass it.
     */
    private ChangePasswordActivity openFromHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(account, next.getParcelableExtra("account"));
        assertTrue(home.isFinishing());
        return Robolectric.buildActivity(ChangePasswordActivity.class, next).setup().get();
    }

    @Test
    public void newPasswordClearsFlagSyncsAndGoesHome() {
        ChangePasswordActivity screen = openFromHome();
        assertEquals("user@icloud.com", ((TextView) screen.findViewById(R.id.txt_account)).getText().toString());
        // The count is read before the tap so the later check is relative: if setup had already
        // recorded 2 requests, the tap must make it 3.
        int syncs = ShadowContentResolver.getStatus(account, CalendarContract.AUTHORITY).syncRequests;

        ((EditText) screen.findViewById(R.id.txt_password)).setText(" new-secret ");
        screen.findViewById(R.id.btn_change_password).performClick();

        // The field held " new-secret " with spaces, so the screen trims the text before saving
        // it.
        assertEquals("new-secret", accountManager.getPassword(account));
        // The flag is reset to an empty string rather than removed, since the read gives "" and
        // not null.
        assertEquals("", accountManager.getUserData(account, CalendarSyncService.SYNC_FAIL));
        assertEquals(syncs + 1, ShadowContentResolver.getStatus(account, CalendarContract.AUTHORITY).syncRequests);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emptyPasswordDoesNothing() {
        ChangePasswordActivity screen = openFromHome();
        ((EditText) screen.findViewById(R.id.txt_password)).setText("   ");
        // Three spaces trim to nothing, so the tap saves nothing, keeps the flag, starts no screen
        // and leaves this one open.
        screen.findViewById(R.id.btn_change_password).performClick();

        assertEquals("old", accountManager.getPassword(account));
        assertEquals(CalendarSyncService.SYNC_FAIL_STATUS, accountManager.getUserData(account, CalendarSyncService.SYNC_FAIL));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }
}
