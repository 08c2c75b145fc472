/*
 * printLog writes at debug level and prinError at error level, both under TAG.
 */
package com.dalnelia.tran.calendar.util;

/**
 * Debug and error lines of the app, written through android.util.Log under one tag.
 */
public class Log {
	private static final String TAG = "CalendarSync";

	public static void printLog(String message) {
		// String.valueOf turns a null message into the text null.
		android.util.Log.d(TAG, String.valueOf(message));
	}

	public static void prinError(String message) {
		android.util.Log.e(TAG, String.valueOf(message));
	}
}
