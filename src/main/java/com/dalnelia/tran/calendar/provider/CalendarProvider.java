/*
 * Reads and writes an account's calendar rows in the Android calendar provider, keyed by the
 * collection href. getCalendarId and isCalendarNOTExist find a row by account and href,
 * createNewCalendar inserts one, and upCalendarInfo or upCalendarCtag change its display name,
 * color, ctag or home. getLocalHrefs lists the hrefs stored under a calendar home, and
 * deleteCalendarById removes a row. Every lookup keeps the value of the last matching row and
 * gives 0 or "" when none matches.
 */
package com.dalnelia.tran.calendar.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;

import com.dalnelia.tran.calendar.R;

import java.util.ArrayList;

/**
 * An account's calendars in Android's calendar provider. Each calendar row keeps the collection
 * href (raw URI, ending in "/") in CAL_SYNC1, its ctag in CAL_SYNC2 and the calendar home it was
 * listed under in CAL_SYNC3. Writes go through sync-adapter URIs, as Android lets only a sync
 * adapter create calendars and write the CAL_SYNC columns.
 */
public class CalendarProvider
{
	/**
	 * Set once by getInstance; the constructor is protected, so outside the package only a
	 * subclass can make another.
	 */
	private static CalendarProvider instance;
	private Context context;

	private static final String CAL_HREF = Calendars.CAL_SYNC1;
	private static final String CAL_CTAG = Calendars.CAL_SYNC2;
	private static final String CAL_HOME = Calendars.CAL_SYNC3;

	/**
	 * Like the other providers, the instance keeps the first Context it was given.
	 */
	public static CalendarProvider getInstance(Context ctx)
	{
		if (instance == null)
		{
			instance = new CalendarProvider(ctx);
		}
		return instance;
	}

	protected CalendarProvider(Context ctx)
	{
		context = ctx;
	}

	/**
	 * Appends CALLER_IS_SYNCADAPTER=true plus the account name and type as query parameters; the
	 * provider needs all three to accept sync-adapter writes to Calendars.
	 */
	public Uri asSyncAdapter(Uri uri, String accountName, String accountType)
	{
		return uri.buildUpon()
				.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, accountName)
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType).build();
	}

	/**
	 * Read from the app's string resources, so upCalendarCtag always targets this one account
	 * type.
	 */
	public String getAccountType()
	{
		return context.getResources().getString(R.string.ACCOUNT_TYPE);
	}

	public boolean isCalendarNOTExist(String mAccountName, String mAccountType, String mRawUri)
	{
		return getCalendarId(mAccountName, mAccountType, mRawUri) == 0;
	}

	/**
	 * 0 means the account has no calendar for that href.
	 */
	public int getCalendarId(String mAccountName, String mAccountType, String mRawUri)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		int result = 0;
		// Name, type and href must all match, so the same href stored under another account is not
		// found.
		String selection = "((" + Calendars.ACCOUNT_NAME + " = ?) AND (" + Calendars.ACCOUNT_TYPE + " = ?) AND ("
				+ CAL_HREF + " = ?))";
		Uri syncUri = asSyncAdapter(Calendars.CONTENT_URI, mAccountName, mAccountType);
		Cursor cur = mContentResolver.query(syncUri, new String[]{BaseColumns._ID}, selection,
				new String[]{mAccountName, mAccountType, mRawUri}, null);

		// With several matching rows, the id of the last one the cursor returns wins.
		while (cur.moveToNext())
		{
			result = cur.getInt(cur.getColumnIndex(BaseColumns._ID));
		}
		cur.close();
		return result;
	}

	/**
	 * "" when no calendar has that href.
	 */
	public String getCalendarCTag(String mRawUri)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		String result = "";
		// Matches by href alone, across all accounts, through the plain URI. A NULL ctag column
		// comes back as null rather than "".
		Cursor cur = mContentResolver.query(Calendars.CONTENT_URI, new String[]{CAL_CTAG}, CAL_HREF + " = ?",
				new String[]{mRawUri}, null);

		while (cur.moveToNext())
		{
			result = cur.getString(cur.getColumnIndex(CAL_CTAG));
		}
		cur.close();
		return result;
	}

	/**
	 * mColor is the decimal ARGB text that DavCalendar.getCalendarColor gives, e.g. "-65536".
	 */
	public void createNewCalendar(String mAccountName, String mAccountType, String mName, String mDisplayName,
								  String mCtag, String mRawUri, String mColor, String mHomeUri)
	{
		ContentValues values = new ContentValues();
		values.put(Calendars.ACCOUNT_NAME, mAccountName);
		values.put(Calendars.ACCOUNT_TYPE, mAccountType);
		values.put(Calendars.NAME, mName);
		values.put(Calendars.CALENDAR_DISPLAY_NAME, mDisplayName);
		// Integer.parseInt takes signed decimal text, so "-65536" gives 0xFFFF0000. Non-numeric or
		// null text throws NumberFormatException before anything is inserted.
		values.put(Calendars.CALENDAR_COLOR, Integer.parseInt(mColor));
		// Calendars made here get owner access, are visible and have event sync on.
		values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
		values.put(Calendars.OWNER_ACCOUNT, mAccountName);
		values.put(Calendars.VISIBLE, 1);
		values.put(Calendars.SYNC_EVENTS, 1);
		values.put(CAL_HREF, mRawUri);
		values.put(CAL_CTAG, mCtag);
		values.put(CAL_HOME, mHomeUri);

		// The URI returned by insert is not kept; the new id has to be looked up again with
		// getCalendarId.
		context.getContentResolver().insert(asSyncAdapter(Calendars.CONTENT_URI, mAccountName, mAccountType), values);
	}

	public void upCalendarInfo(int mId, String mAccountName, String mAccountType, String mDisplayName, String mColor,
							   String mCtag, String mHomeUri)
	{
		ContentValues values = new ContentValues();
		values.put(Calendars.CALENDAR_DISPLAY_NAME, mDisplayName);
		values.put(Calendars.CALENDAR_COLOR, Integer.parseInt(mColor));
		values.put(CAL_CTAG, mCtag);
		values.put(CAL_HOME, mHomeUri);
		Uri syncUri = asSyncAdapter(Calendars.CONTENT_URI, mAccountName, mAccountType);
		// Updates the single row named by id; NAME, account columns and the href are left as they
		// were.
		context.getContentResolver().update(ContentUris.withAppendedId(syncUri, mId), values, null, null);
	}

	public void upCalendarCtag(int mId, String mAccountName, String mCtag)
	{
		ContentValues values = new ContentValues();
		values.put(CAL_CTAG, mCtag);
		// Unlike upCalendarInfo, the account type is not a parameter but comes from
		// getAccountType.
		Uri syncUri = asSyncAdapter(Calendars.CONTENT_URI, mAccountName, getAccountType());
		context.getContentResolver().update(ContentUris.withAppendedId(syncUri, mId), values, null, null);
	}

	/**
	 * The hrefs of the calendars stored under that calendar home.
	 */
	public ArrayList<String> getLocalHrefs(String mHomeUri)
	{
		ArrayList<String> list = new ArrayList<String>();
		ContentResolver mContentResolver = context.getContentResolver();
		// The home is compared by exact string equality, so a home written with and without a
		// trailing slash counts as two homes.
		Cursor cur = mContentResolver.query(Calendars.CONTENT_URI, new String[]{CAL_HREF}, CAL_HOME + " = ?",
				new String[]{mHomeUri}, null);

		while (cur.moveToNext())
		{
			list.add(cur.getString(cur.getColumnIndex(CAL_HREF)));
		}
		cur.close();
		return list;
	}

	/**
	 * Android deletes the calendar's events with it.
	 */
	public void deleteCalendarById(int mId)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		// Deletes by row id through the plain URI; no account is checked.
		mContentResolver.delete(ContentUris.withAppendedId(Calendars.CONTENT_URI, mId), null, null);
	}

	/**
	 * The collection href, ending in "/", so "<uuid>.ics" can be appended. "" when there is no
	 * such calendar.
	 */
	public String getCalendarSyncURI(long mCalendarId)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		String result = "";
		// The id is appended to the URI, so at most that one row is read; an unknown id leaves the
		// result "".
		Cursor cur = mContentResolver.query(ContentUris.withAppendedId(Calendars.CONTENT_URI, mCalendarId),
				new String[]{CAL_HREF}, null, null, null);

		while (cur.moveToNext())
		{
			result = cur.getString(cur.getColumnIndex(CAL_HREF));
		}
		cur.close();
		return result;
	}
}
