/*
 * Small helpers that turn a color int into hex, build a WebDAV rename body, look up per-account
 * data and check for another installed app.
 */
package com.dalnelia.tran.Utilities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalnelia.tran.calendar.R;

public class Utilities {
    public static String getHexColor(int intColor){
        // The mask drops the alpha byte and %06X pads to six uppercase digits, so 0x80336699 gives
        // "#336699" and 0xFF00000A gives "#00000A".
        String hexColor = String.format("#%06X", (0xFFFFFF & intColor));
        return hexColor;
    }


    public static String makeRenameTaskContent(String newName) {
        String data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<A:propertyupdate xmlns:A=\"DAV:\"><A:set><A:prop><A:displayname>" +
                TextUtils.htmlEncode(newName) + "</A:displayname></A:prop></A:set></A:propertyupdate>\n";
        return data;
    }

    public static String accountBaseUri(Context context, String username) {
        AccountManager accountMgr = AccountManager.get(context);
        for (Account acc : accountMgr.getAccounts()) {
            // Both the account name and this app's account type must match, and the first match
            // wins.
            if (TextUtils.equals(username, acc.name) && TextUtils.equals(acc.type, context.getString(R.string.ACCOUNT_TYPE)))
                return accountMgr.getUserData(acc, C.TASK_URI);
        }
        // An empty string means no matching account was found.
        return "";
    }
    public static boolean isAppInstalled(Context context) {
        // A non-null launch intent means the package is installed and has a launchable activity.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.dalnelia.tran.contacts");
        if(launchIntent!=null){
            return true;
        }else{
            return false;
        }
    }
}
