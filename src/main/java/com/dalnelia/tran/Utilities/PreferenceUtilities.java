/*
 * Reads and writes string values in the private preferences file named by C.DATA; each call runs
 * init again with the given context before it touches the static fields.
 */
package com.dalnelia.tran.Utilities;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtilities {
    public static final String PASTE_DATA = "paste_data";
    private static SharedPreferences sharedpreferences;
    private static SharedPreferences.Editor editor;
    public static void init(Context mContext) {
        sharedpreferences = mContext.getSharedPreferences(C.DATA, Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();
    }
    public static void putString(Context mContext, String key, String data){
        init(mContext);
        editor.putString(key, data);
        // commit writes synchronously and blocks until the file is saved.
        editor.commit();
    }
    public static String getString(Context mContext, String key) {
        init(mContext);
        // A missing key reads back as an empty string, so callers cannot tell an absent value from
        // a stored "".
        return sharedpreferences.getString(key, "");
    }
}
