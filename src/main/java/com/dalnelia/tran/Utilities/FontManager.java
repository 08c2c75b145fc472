/*
 * Loads a Typeface from one of the bundled font asset paths listed as constants.
 */
package com.dalnelia.tran.Utilities;

import android.content.Context;
import android.graphics.Typeface;

public class FontManager {
    public static final String ROBO_REGULAR = "fonts/Roboto-Regular.ttf";
    public static final String ROBO_BOLD = "fonts/Roboto-Bold.ttf";
    public static final String ROBO_MEDIUM = "fonts/Roboto-Medium.ttf";
    public static final String ROBO_LIGHT = "fonts/Roboto-Light.ttf";
    /**
     * Builds a new Typeface from the asset file on every call; nothing is cached, so repeated
     * calls read the file again.
     */
    public static Typeface getTypeface(Context context, String font) {
        Typeface tf = Typeface.createFromAsset(context.getAssets(), font);
        return tf;
    }
}
