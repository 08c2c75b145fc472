/*
 * Checks that HomeActivity, launched while the account manager holds no account, starts
 * AddAccountActivity. The calendar authority is first bound to CalendarProviderStandIn so the
 * activity's queries on launch reach a provider.
 */
package com.dalnelia.tran.calendar.activity;

import android.content.Intent;
import android.provider.CalendarContract;

import com.dalnelia.tran.calendar.AddAccountActivity;
import com.dalnelia.tran.host.CalendarProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launchWithNoAccountOpensSignIn() {
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // getNextStartedActivity returns the intent HomeActivity passed to startActivity during
        // setup.
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(AddAccountActivity.class.getName(), next.getComponent().getClassName());
    }
}
