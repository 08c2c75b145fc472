/*
 * Drives AddAccountActivity's sign-in form against a local CalDavServer and checks what a sign-in
 * leaves behind: the account with its password, principal URL and hourly automatic calendar sync,
 * and a hand-off to HomeActivity. setUp starts the server and puts its URL in the caldav.server
 * system property before any activity is built, and tearDown undoes both so the next test starts
 * from nothing. The failure test runs three cases in order: a refused password, a repeated sign-in
 * and an unreachable server.
 */
package com.dalnelia.tran.calendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.dalnelia.tran.calendar.activity.HomeActivity;
import com.dalnelia.tran.host.CalDavServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in against the CalDAV server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private static final String USER = "user@icloud.com";
	private final Context context = RuntimeEnvironment.getApplication();
	private CalDavServer server;

	@Before
	public void setUp() throws Exception {
		// Async tasks run inline on the calling thread, so the login request has finished by the
		// time the click returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The server accepts only this user with this password; the failure test depends on any
		// other password being refused.
		server = new CalDavServer(USER, "secret").start();
		System.setProperty("caldav.server", server.url());
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("caldav.server");
	}

	private AddAccountActivity signIn(String user, String password) {
		AddAccountActivity activity = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.txt_username)).setText(user);
		((EditText) activity.findViewById(R.id.txt_password)).setText(password);
		activity.findViewById(R.id.login).performClick();
		// Idling the main looper delivers what the login posted, such as the dialog, the toast or
		// the finish, before the assertions read it.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void signInAddsTheAccountAndOpensHome() {
		AddAccountActivity activity = signIn(USER, "secret");

		AccountManager am = AccountManager.get(context);
		// Each Robolectric test gets a fresh application, so the account just added is the only
		// one of this type and sits at index 0.
		Account account = am.getAccountsByType(context.getString(R.string.ACCOUNT_TYPE))[0];
		assertEquals(USER, account.name);
		assertEquals("secret", am.getPassword(account));
		// The "id" user data is the server URL joined with the principal path; the sync tests
		// store the same value by hand.
		assertEquals(server.url() + server.principal(), am.getUserData(account, "id"));
		String authority = context.getString(R.string.AUTHORITY_CALENDAR);
		// 3600 seconds, so the periodic calendar sync runs once an hour.
		assertEquals(3600, ContentResolver.getPeriodicSyncs(account, authority).get(0).period);
		assertTrue(ContentResolver.getSyncAutomatically(account, authority));
		assertTrue(activity.isFinishing());
		assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signInFailuresAreShown() {
		signIn(USER, "wrong");
		// A refused password shows the dialog titled two_step_verification and adds no account.
		assertEquals(context.getString(R.string.two_step_verification),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(0, AccountManager.get(context).getAccounts().length);

		// The first correct sign-in adds the account; the second, with the same name, is refused
		// with the already_add toast.
		signIn(USER, "secret");
		signIn(USER, "secret");
		assertEquals(context.getString(R.string.already_add), ShadowToast.getTextOfLatestToast());

		server.stop();
		// With the server stopped the request fails, err_no_internet is shown, and only the
		// earlier account remains.
		signIn("other@icloud.com", "secret");
		assertEquals(context.getString(R.string.err_no_internet), ShadowToast.getTextOfLatestToast());
		assertEquals(1, AccountManager.get(context).getAccounts().length);
	}
}
