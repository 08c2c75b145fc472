/*
 * Collects a username and password, checks them against a CalDAV server in a background task, and
 * on success registers a system account with periodic calendar sync. onClick validates the input
 * and starts loginTask. Its doInBackground builds a DavRequest, checks the status, reads the user
 * principal and calls loginInCalDAV, and each exception type maps to a LoginResult. loginInCalDAV
 * calls finish() after it creates the account, and onPostExecute uses isFinishing() as the success
 * signal to show the interstitial ad or open HomeActivity.
 */
package com.dalnelia.tran.calendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.dalnelia.tran.calendar.activity.HomeActivity;
import com.dalnelia.tran.calendar.exception.AccountAlreadyAddException;
import com.dalnelia.tran.calendar.helper.DavRequest;
import com.dalnelia.tran.calendar.util.Log;
import com.dalnelia.tran.calendar.util.Utilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.conn.HttpHostConnectException;

public class AddAccountActivity extends ActionBarActivity implements View.OnClickListener {

    private EditText edtUserName;
    private EditText edtPassword;
    private Button btnGo;
    private ProgressBar progressBar;
    /**
     * Used twice as a factor of 60 to turn an interval in hours into seconds for periodic sync.
     */
    public static final long A_MINUTE = 60;
    private ActionBar actionBar;
    private Button btnTest;
    private LinearLayout adLayout;
    private AdView adView;
    private InterstitialAd mInterstitialAd;

    /**
     * Closes the activity when a dialog's negative button is pressed.
     */
    DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            AddAccountActivity.this.finish();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account);
        // initAd must run after setContentView because it looks up ad_layout in the inflated
        // layout.
        initAd();
        actionBar = getActionBar();
        // getActionBar can return null, so the title is set only when an action bar exists.
        if (actionBar != null) {
            actionBar.setTitle(R.string.icloud_account);
        }
        edtUserName = (EditText) findViewById(R.id.txt_username);
        edtPassword = (EditText) findViewById(R.id.txt_password);
        btnGo = (Button) findViewById(R.id.login);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        btnTest = (Button) findViewById(R.id.btn_test);
        btnGo.setOnClickListener(this);
        btnTest.setOnClickListener(this);
    }

    private void initAd() {
        adLayout = (LinearLayout) findViewById(R.id.ad_layout);
        adView = new AdView(this);
        adView.setAdUnitId(Utilities.getBannerAdId(getApplicationContext()));
        adView.setAdSize(AdSize.SMART_BANNER);
        // The banner fills the width and wraps its height to the ad.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adLayout.addView(adView, params);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(Utilities.getInterestialAdId(getApplicationContext()));
        // Closing the interstitial leads to HomeActivity and closes this screen, which is the same
        // result as the branch where no ad has loaded.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Intent intent = new Intent(AddAccountActivity.this, HomeActivity.class);
                startActivity(intent);
                finish();
            }
        });
        // Only the interstitial request registers a test device; the banner request does not.
        AdRequest interstitialRequest = new AdRequest.Builder()
                .addTestDevice("FFF60BCB28509F1DA6CCEFB3A971F568").build();
        // Loading starts here so the ad may be ready when login finishes; onPostExecute shows it
        // only if isLoaded is true.
        mInterstitialAd.loadAd(interstitialRequest);
    }


    public String getUsername() {
        // Both getters trim whitespace and read the field again on every call, including calls
        // from the background task.
        return edtUserName.getText().toString().trim();
    }

    public String getPassword() {
        return edtPassword.getText().toString().trim();
    }

    /**
     * Returns true only when both trimmed fields are non-empty, so input made only of whitespace
     * is rejected.
     */
    private boolean validInput() {
        if (!TextUtils.equals(getUsername(), "")
                && !TextUtils.equals(getPassword(), ""))
            return true;
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == btnGo) {
            // Invalid input does nothing and shows no message.
            if (validInput()) {
                progressBar.setVisibility(View.VISIBLE);
                // Disabling the button stops a second tap from starting a parallel login;
                // onPostExecute enables it again for every result.
                btnGo.setEnabled(false);
                loginTask task = new loginTask();
                task.execute();
            }
        }

    }

    /**
     * Throws AccountAlreadyAddException if an account of this type already has the same name or
     * the same principal URL stored under "id". Otherwise it adds the account with the password
     * and URL, sets up periodic sync and finishes the activity.
     */
    public void loginInCalDAV(String usrName, String password, String urlBase) throws AccountAlreadyAddException {

        final AccountManager am = AccountManager.get(getApplicationContext());
        Account account = new Account(usrName, getApplicationContext()
                .getResources().getString(R.string.ACCOUNT_TYPE));
        boolean isAlradyAdded = false;
        // Only accounts of this app's type are compared, so accounts of other types with the same
        // name don't block the login.
        for (Account existingAccount : am.getAccounts()) {
            if (existingAccount.type.equals(getResources().getString(
                    R.string.ACCOUNT_TYPE))) {
                String userId = am.getUserData(existingAccount, "id");
                if (existingAccount.name.equals(usrName)
                        || TextUtils.equals(userId, urlBase)) {
                    isAlradyAdded = true;
                    break;
                }
            }
        }
        if (isAlradyAdded) {
            throw new AccountAlreadyAddException("Account already add");
        } else {
            final Bundle userBundle = new Bundle();
            // The principal URL is stored under "id", the key that the duplicate check above
            // compares against.
            userBundle.putString("id", urlBase);
            am.addAccountExplicitly(account, password, userBundle);
            Bundle params = new Bundle();
            // Every extra is false, so the periodic syncs follow the normal retry, backoff and
            // settings rules.
            params.putBoolean("expedited", false);
            params.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, false);
            params.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);
            params.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_BACKOFF, false);
            params.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS, false);
            params.putBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE, false);
            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
            // The interval in hours comes from the default preferences and defaults to "1"; a
            // value that is not a number throws NumberFormatException, which doInBackground
            // reports as UnkonwnException.
            int interval_hour = Integer.parseInt(shared.getString("interval", "1"));
            // On versions below this check the account is still added, but no sync is set up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                ContentResolver.setIsSyncable(account, getString(R.string.AUTHORITY_CALENDAR), 1);
                // The period is in seconds: an interval of 1 gives 1 * 60 * 60 = 3600, and an
                // interval of 6 gives 21600.
                ContentResolver.addPeriodicSync(account, getString(R.string.AUTHORITY_CALENDAR), params, interval_hour * A_MINUTE * A_MINUTE);
                ContentResolver.setSyncAutomatically(account, getString(R.string.AUTHORITY_CALENDAR), true);

            }
            Log.printLog("Login and create account    sucess");
            // onPostExecute detects this finish() through isFinishing() and treats it as a
            // successful login.
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Shown for wrong credentials: Continue opens a help page in a browser, and the negative
     * button shows an incorrect username or password toast.
     */
    private void show2StepAuthenAsk() {
        new AlertDialog.Builder(AddAccountActivity.this)
                .setTitle(R.string.two_step_verification)
                .setMessage(R.string.two_step_verification_detail)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.apple.com/en-us/HT204397"));
                        startActivity(browserIntent);

                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getApplicationContext(), R.string.err_incorrect_username_password, Toast.LENGTH_SHORT).show();

                    }
                })
                .show();
    }

    class loginTask extends AsyncTask<Void, Void, LoginResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Repeats the visibility change that onClick already made.
            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected LoginResult doInBackground(Void... params) {
            LoginResult result = null;
            try {
                // The credentials are read from the EditTexts on the background thread, and the
                // server URL comes from Contanst.getServerUrl.
                DavRequest request =
                        new DavRequest(getUsername(), getPassword(), com.dalnelia.tran.calendar.util.Contanst.getServerUrl(), getApplicationContext());
                request.setVersion(getPackageName());
                int status = request.getCalendarsFromSet();
                // A status that fails the check is thrown as AuthenticationException and ends as
                // WrongCredentials.
                if (Utilities.checkLoginSuccessStatus(status)) {
                    URI userPrinciple = request
                            .getUserPrincipal();
                    // A null or empty principal also counts as wrong credentials, because there
                    // would be no URL to store as the account id.
                    if (userPrinciple == null || userPrinciple.toString().equals(""))
                        throw new AuthenticationException();
                    loginInCalDAV(getUsername(), getPassword(), userPrinciple.toString());
                    result = LoginResult.Success_Calendar;
                } else {
                    throw new AuthenticationException();
                }
            } catch (HttpHostConnectException ehhe) {
                // These IOException subclasses are caught before the general IOException clause,
                // which would otherwise take them.
                result = LoginResult.ConnectionRefused;
            } catch (MalformedURLException mue) {
                result = LoginResult.MalformedURLException;
            } catch (UnsupportedEncodingException enc) {
                result = LoginResult.UnkonwnException;
            } catch (IOException io) {
                result = LoginResult.IOException;
            } catch (URISyntaxException use) {
                result = LoginResult.URISyntaxException;
            } catch (AuthenticationException ause) {
                result = LoginResult.WrongCredentials;
            } catch (AccountAlreadyAddException accAlrAdded) {
                result = LoginResult.AccountAlreadyAdd;
            } catch (Exception exception) {
                // Any other exception, including runtime exceptions from loginInCalDAV, becomes
                // UnkonwnException.
                result = LoginResult.UnkonwnException;
            }
            return result;
        }

        @Override
        protected void onPostExecute(LoginResult result) {
            super.onPostExecute(result);
            // After a successful login, loginInCalDAV has already called finish(), so
            // isFinishing() is true here.
            if (isFinishing()) {
                // When the ad is shown, its onAdClosed opens HomeActivity instead of this branch.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    Intent intent = new Intent(AddAccountActivity.this, HomeActivity.class);
                    startActivity(intent);
                }
            }

            // MalformedURLException and Success_Calendar show no message here.
            if (result == LoginResult.IOException) {
                Toast.makeText(AddAccountActivity.this.getApplicationContext(), R.string.err_no_internet, Toast.LENGTH_SHORT).show();
            } else if (result == LoginResult.WrongCredentials) {
                // Wrong credentials open a dialog instead of a toast.
                show2StepAuthenAsk();
            } else if (result == LoginResult.ConnectionRefused) {
                Toast.makeText(AddAccountActivity.this.getApplicationContext(), R.string.error_connection_refused, Toast.LENGTH_SHORT).show();
            } else if (result == LoginResult.URISyntaxException) {
                Toast.makeText(AddAccountActivity.this.getApplicationContext(), R.string.error_incorrect_url_format, Toast.LENGTH_SHORT).show();
            } else if (result == LoginResult.UnkonwnException) {
                Toast.makeText(AddAccountActivity.this.getApplicationContext(), R.string.error_unkown_error, Toast.LENGTH_SHORT).show();
            } else if (result == LoginResult.AccountAlreadyAdd) {
                Toast.makeText(getApplicationContext(), R.string.already_add, Toast.LENGTH_SHORT).show();
            }
            // Runs for every result, so the user can retry after a failure.
            progressBar.setVisibility(View.GONE);
            btnGo.setEnabled(true);
        }
    }

    /**
     * The outcome of loginTask, passed from doInBackground to onPostExecute, which shows a message
     * for some of the values.
     */
    protected enum LoginResult {
        MalformedURLException, GeneralSecurityException, AccountAlreadyAdd, UnkonwnException, IOException, URISyntaxException, WrongCredentials, InvalidResponse, WrongUrl, ConnectionRefused, Success_Calendar, Success_Collection, Account_Already_In_Use
    }
}
