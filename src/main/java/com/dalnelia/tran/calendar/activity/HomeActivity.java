/*
 * Home screen that hosts a navigation drawer and a task-list container, and connects in-app
 * billing, an interstitial ad, account checks and sync progress. onCreate starts billing setup
 * first, then checks the account, wires the drawer, shows the schedule view and asks for a sync.
 * Drawer selections lead to intTaskList, initSchedule, the purchase flow or the list dialogs. The
 * dialog callbacks write through the content resolver or ListProvider and then swap the container
 * fragment. Billing results pass from setup to the inventory query and then to the purchase and
 * consume listeners, which share isRemoveAds and payload. The sync receiver is registered only
 * between onResume and onPause.
 */
package com.dalnelia.tran.calendar.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.rey.material.widget.ProgressView;
import com.dalnelia.tran.calendar.AddAccountActivity;
import com.dalnelia.tran.calendar.R;
import com.dalnelia.tran.calendar.iap.IabHelper;
import com.dalnelia.tran.calendar.iap.IabResult;
import com.dalnelia.tran.calendar.iap.Inventory;
import com.dalnelia.tran.calendar.iap.Purchase;
import com.dalnelia.tran.calendar.provider.ListProvider;
import com.dalnelia.tran.calendar.ui.activities.ChangePasswordActivity;
import com.dalnelia.tran.calendar.util.Contanst;
import com.dalnelia.tran.calendar.util.Log;
import com.dalnelia.tran.calendar.util.Utilities;
import com.dalnelia.tran.task.activity.settingActivity;
import com.dalnelia.tran.task.fragment.DeleteTaskListDialog;
import com.dalnelia.tran.task.fragment.NavigationDrawerFragment;
import com.dalnelia.tran.task.fragment.NewTaskListDialog;
import com.dalnelia.tran.task.fragment.TaskContainerFragment;
import com.dalnelia.tran.task.model.ListTask;
import com.dalnelia.tran.task.model.NavigationDrawerCallbacks;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

public class HomeActivity extends ActionBarActivity implements NavigationDrawerCallbacks,
        NewTaskListDialog.onNewTaskList, DeleteTaskListDialog.onDeleteList {
    /**
     * SKU used both to look up an owned purchase in the inventory and to launch the purchase flow.
     * It is public and not final.
     */
    public static String REMOVE_ADS = "remove_ads";
    /**
     * Request code handed to launchPurchaseFlow so that the billing result can be matched to this
     * purchase.
     */
    private static final int RC_REQUEST = 10001;
    /** Preference */
    public static final String never = "MAX";
    /**
     * Preference key for the int that the not-now button of the rating dialog resets to 0.
     */
    public static final String count = "COUNT";
    private static final int max = 10;
    /**
     * Set by the inventory or purchase listener and copied into Utilities.setPurchase each time it
     * is set.
     */
    private boolean isRemoveAds;
    /**
     * Developer payload last read by verifyDeveloperPayload and sent by purchase(). It stays null
     * until a purchase has been checked.
     */
    private String payload;
    private ProgressView progressView;
    private Toolbar mToolbar;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private SharedPreferences prefs;
    /**
     * Created in showRatingDialog and shared by all three of its button handlers, which commit to
     * it.
     */
    private SharedPreferences.Editor editor;
    private IabHelper mHelper;
    private InterstitialAd mInterstitialAd;

    /**
     * Runs only after billing setup has succeeded. It returns early when mHelper is null, and on
     * failure it leaves isRemoveAds and the stored flag unchanged.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.printLog("Query inventory finished.");
            if (mHelper == null)
                return;
            if (result.isFailure()) {
                Log.printLog("Failed to query inventory: " + result);
                return;
            } else {
                Log.printLog("Query inventory was successful.");
                Purchase premiumPurchase = inventory.getPurchase(REMOVE_ADS);
                // Ownership depends only on whether a REMOVE_ADS purchase is present and passes
                // the payload check. For example, an inventory with no such purchase gives false,
                // and false is stored.
                isRemoveAds = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
                Utilities.setPurchase(getApplicationContext(), isRemoveAds);
                Log.printLog("User is " + (isRemoveAds ? "PREMIUM" : "NOT PREMIUM"));
                // The drawer is refreshed only when ads are removed; a not-owned result leaves the
                // drawer as it was.
                if (isRemoveAds) {
                    mNavigationDrawerFragment.notifyList();
                }
            }
        }
    };
    /**
     * Receives the result of launchPurchaseFlow. A failed result or a failed payload check returns
     * before any state changes.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.printLog("Purchase finished: " + result + ", purchase: " + purchase);
            if (mHelper == null)
                return;
            if (result.isFailure()) {
                Log.printLog("Error purchasing: " + result);
                return;
            } else if (!verifyDeveloperPayload(purchase)) {
                Log.printLog("Error purchasing.Authenticity verification failed.");
                return;
            }
            Log.printLog("Purchase successful.");
            // Only the REMOVE_ADS SKU is handled. The flag is stored before consumeAsync runs, so
            // the stored value does not depend on whether the consume succeeds.
            if (purchase.getSku().equals(REMOVE_ADS)) {
                isRemoveAds = true;
                Utilities.setPurchase(getApplicationContext(), isRemoveAds);
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                if (isRemoveAds) {
                    mNavigationDrawerFragment.notifyList();
                }
            }
        }
    };
    /**
     * Shows the thank-you toast only when the consume succeeds; a failure is silent.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    if (mHelper == null)
                        return;
                    if (result.isSuccess()) {
                        Toast.makeText(getApplicationContext(), R.string.thank_you_donation, Toast.LENGTH_SHORT).show();
                    }
                }
            };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar and progress view can be found.
        setContentView(R.layout.activity_home);
        mToolbar = (Toolbar)findViewById(R.id.toolbar_actionbar);
        progressView = (ProgressView)findViewById(R.id.progress);
        // Setup is asynchronous, so inventory results can arrive at any later point while the
        // activity is alive.
        initInAppPurchase();
        // This must run before initSchedule below, because initSchedule calls
        // getSupportActionBar().setTitle.
        setSupportActionBar(mToolbar);
        // This may start another activity and call finish(), but onCreate still runs to its end,
        // so the drawer, the schedule and the sync are set up even then.
        checkAccount();
        mNavigationDrawerFragment = (NavigationDrawerFragment)getSupportFragmentManager()
                .findFragmentById(R.id.fragment_drawer);
        mNavigationDrawerFragment.setup(R.id.fragment_drawer, (DrawerLayout)findViewById(R.id.drawer), mToolbar);
        initSchedule();
        initSync();
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(Utilities.getInterestialAdId(getApplicationContext()));
        // Closing the ad finishes the activity, which makes the ad shown from onBackPressed act as
        // the exit.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                finish();
            }
        });
        requestNewInterstitial();
    }

    /**
     * Starts billing setup. If setup succeeds, the inventory is queried through
     * mGotInventoryListener; if it fails, the problem is logged and isRemoveAds stays false.
     */
    private void initInAppPurchase() {
        mHelper = new IabHelper(this, Contanst.base64EncodedPublicKey);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.printLog("Setup finished.");
                if (!result.isSuccess()) {
                    Log.printLog("Problem setting up in-app billing: " + result);
                    return;
                }
                if (mHelper == null)
                    return;
                Log.printLog("Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    /**
     * Reached from the drawer cart item. The outcome arrives in mPurchaseFinishedListener, tagged
     * with RC_REQUEST.
     */
    private void purchase() {
        mHelper.launchPurchaseFlow(this, REMOVE_ADS, RC_REQUEST, mPurchaseFinishedListener, payload);
    }

    /**
     * Stores the purchase's developer payload in the payload field, which is what the next
     * purchase() call sends.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        payload = p.getDeveloperPayload();
        return true;
    }

    /**
     * Called only from onCreate. The ad is not reloaded after it is shown, since closing it
     * finishes the activity.
     */
    private void requestNewInterstitial() {
        final AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so progress broadcasts only reach a resumed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("SYNC_PROCESS"));
    }

    /**
     * Shows and starts the progress view when the IS_SYNC extra is true, and stops and hides it
     * otherwise. A broadcast without the extra counts as false and hides it.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSync = intent.getBooleanExtra("IS_SYNC", false);
            if (isSync) {
                progressView.start();
                progressView.setVisibility(View.VISIBLE);
            }
            else {
                progressView.stop();
                progressView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Scans every device account for the app's account type. When several match, the last one
     * wins. With no match, the user is sent to AddAccountActivity. When the matched account's
     * SYNC_FAIL user data equals SYNC_FAIL_STATUS, the user is sent to ChangePasswordActivity with
     * that account. In both cases this activity finishes. TextUtils.equals also handles missing
     * user data, which counts as not wrong.
     */
    private boolean checkAccount() {
        AccountManager accountManager = AccountManager.get(getApplicationContext());
        Account[] accounts = accountManager.getAccounts();
        Account account = null;
        boolean isAddAccount = false;
        for (Account each : accounts) {
            String type = each.type;
            if (type.equals(getResources().getString(R.string.ACCOUNT_TYPE))) {
                isAddAccount = true;
                account = each;
            }
        }
        boolean wrongPass = false;
        if (account != null) {
            String syncFailStatus = accountManager.getUserData(account, "SYNC_FAIL");
            wrongPass = TextUtils.equals(syncFailStatus, "SYNC_FAIL_STATUS");
        }
        if (!isAddAccount) {
            Intent intent = new Intent(getApplicationContext(), AddAccountActivity.class);
            startActivity(intent);
            finish();
        }
        else if (wrongPass) {
            Intent intent = new Intent(getApplicationContext(), ChangePasswordActivity.class);
            intent.putExtra("account", account);
            startActivity(intent);
            finish();
        }
        return isAddAccount;
    }

    /**
     * If the interstitial has loaded, back shows it and closing it finishes the activity through
     * the ad listener. Otherwise back behaves as usual.
     */
    @Override
    public void onBackPressed() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
        else {
            super.onBackPressed();
        }
    }

    private void showRatingDialog() {
        editor = prefs.edit();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.thank_you);
        builder.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                startActivity(intent);
                editor.putBoolean(never, false);
                editor.commit();
            }
        });
        builder.setNegativeButton(R.string.dont_remind, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editor.putBoolean(never, false);
                editor.commit();
            }
        });
        builder.setNeutralButton(R.string.not_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editor.putInt(count, 0);
                editor.commit();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position, final ListTask listTask) {
        if (listTask != null && listTask.getColor()!=0) {
            intTaskList(listTask);
        }
        else if (listTask != null && listTask.getType() == ListTask.SCHEDULE_TYPE) {
            initSchedule();
        }
        else if (listTask!=null && listTask.getType()==ListTask.SETTINGS_TYPE) {
            if (listTask.getResIconId()==R.drawable.ic_cart) {
                purchase();
            }
            else if (TextUtils.equals(listTask.getDisplayName(), getString(R.string.settings))) {
                Intent intent = new Intent(this, settingActivity.class);
                startActivity(intent);
            }
            else if(TextUtils.equals(listTask.getDisplayName(), getString(R.string.new_list))) {
                showNewTaskDialog();
            }
            else if (listTask.getResIconId() == R.drawable.ic_contacts) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.contacts")));
            }
        }
    }

    /**
     * On Lollipop and later, the status bar is tinted with the list color. The fragment tag is the
     * list id, so list 5 uses tag "5". The container is replaced only when no fragment has that
     * tag, so selecting the list already shown keeps its fragment.
     */
    private void intTaskList(final ListTask listTask) {
        if (listTask != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(listTask.getColor());
            }
            mToolbar.setBackgroundColor(listTask.getColor());
            getSupportActionBar().setTitle(listTask.getDisplayName());
            final String tag = String.valueOf(listTask.getId());
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment == null) {
                fragment = TaskContainerFragment.newInstance(listTask);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, fragment, tag)
                        .commit();
            }
        }
    }

    /**
     * Any earlier dialog with the same tag is removed first, so only one is shown. The false/null
     * arguments open the dialog in create mode, while showRenameTaskDialog passes true and the
     * list.
     */
    void showNewTaskDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(NewTaskListDialog.TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        NewTaskListDialog newFragment = NewTaskListDialog.newInstance(false, null);
        newFragment.show(ft, NewTaskListDialog.TAG);
    }

    /**
     * Same removal and back-stack handling as showNewTaskDialog, but the dialog opens in rename
     * mode for the given list.
     */
    public void showRenameTaskDialog(ListTask listTask) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(NewTaskListDialog.TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        NewTaskListDialog newFragment = NewTaskListDialog.newInstance(true, listTask);
        newFragment.show(ft, NewTaskListDialog.TAG);
    }

    /**
     * A fresh schedule ListTask is built on each call, and its id gives the fragment tag. An
     * existing fragment with that tag is reused instead of being replaced. The schedule_color
     * resource tints both the toolbar and the status bar.
     */
    public void initSchedule() {
        ListTask list = new ListTask(getString(R.string.scheduled), R.drawable.ic_action_alarms, ListTask.SCHEDULE_TYPE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.schedule_color));
        }

        mToolbar.setBackgroundColor(getResources().getColor(R.color.schedule_color));
        getSupportActionBar().setTitle(list.getDisplayName());
        final String tag = String.valueOf(list.getId());
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            fragment = TaskContainerFragment.newInstance(true);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment, tag)
                    .commit();
        }
    }

    /**
     * Same start/stop and visibility logic as syncReceiver, available to callers outside the
     * broadcast path.
     */
    public void showProcessDialog(boolean isShow) {
        if (isShow) {
            progressView.start();
            progressView.setVisibility(View.VISIBLE);
        }
        else {
            progressView.stop();
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Requests a manual, expedited sync of the calendar authority for every account of the app's
     * type. Unlike checkAccount, which keeps only the last match, every matching account is
     * synced.
     */
    private void initSync() {
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccounts();
        Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(
                ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(
                ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        for (Account each : accounts) {
            if (each.type.equals(getResources().getString(R.string.ACCOUNT_TYPE))) {
                ContentResolver.requestSync(each, getString(R.string.AUTHORITY_CALENDAR), settingsBundle);
            }
        }
    }

    /**
     * Builds the new list's href as the account's uri_data user data followed by a random UUID and
     * a slash. Only the path part is stored. For example, a base ending in "/lists/" gives a path
     * ending in "/lists/<uuid>/".
     */
    @Override
    public void onNewTaskListListener(Account account, String displayName, int color) {
        AccountManager accountManager = AccountManager.get(getApplicationContext());
        String url_part = accountManager.getUserData(account, "uri_data");
        String href = url_part + UUID.randomUUID().toString() + "/";
        ContentValues values = new ContentValues();
        URI uri = null;
        try {
            uri = new URI(href);
            values.put("href", uri.getPath());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        values.put("account", account.name);
        values.put("displayName", displayName);
        values.put("color", color);
        // The row is flagged with ListTask.DIRTY_NEW in sync_data_1, and raw_color holds the hex
        // form of the int color.
        values.put("sync_data_1", ListTask.DIRTY_NEW);
        values.put("raw_color", com.dalnelia.tran.Utilities.Utilities.getHexColor(color));
        Uri uriTaskList = getContentResolver().insert(ListTask.CONTENT_URI, values);
        // The row id from the inserted URI becomes the list id, so intTaskList tags the new
        // fragment with it.
        long id = ContentUris.parseId(uriTaskList);
        ListTask listTask = new ListTask(uri.getPath(), color, displayName, "", (int)id, account.name);
        intTaskList(listTask);
    }

    /**
     * The toolbar title is changed at once. The stored display name is then updated in
     * ListProvider by the list's href.
     */
    @Override
    public void onTaskRenameListener(Account account, String name, ListTask mListTask) {
        getSupportActionBar().setTitle(name);
        ListProvider.getInstance(getApplicationContext()).updateListDisplayName(mListTask.getHref(), name);
     }

    /**
     * Uses the same remove-previous and back-stack handling as the other list dialogs.
     */
    public void showDeleteTaskDialog(ListTask mListTask) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(DeleteTaskListDialog.TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DeleteTaskListDialog newFragment = DeleteTaskListDialog.newInstance(mListTask);
        newFragment.show(ft, DeleteTaskListDialog.TAG);
    }

    /**
     * The list is only flagged with ListTask.DIRTY_DELETE by href, not removed. The container then
     * returns to the schedule view.
     */
    @Override
    public void onDeleteListListener(ListTask mListTask) {
        ListProvider.getInstance(getApplicationContext()).setDirty(mListTask.getHref(), ListTask.DIRTY_DELETE);
        initSchedule();
    }
}
