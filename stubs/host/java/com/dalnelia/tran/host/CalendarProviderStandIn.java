/*
 * Stand-in for Android's calendar provider (content://com.android.calendar, CalendarContract),
 * which Robolectric does not have. Tests and the start register it with
 * Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY).
 * An in-memory SQLite database holds calendars, events, attendees and reminders with the
 * CalendarContract columns the app uses; paths calendars, events, attendees, reminders, each
 * with /#. The real provider's rules the app relies on: a URI with caller_is_syncadapter=true
 * writes exactly what it is given (a delete removes the row); otherwise an event insert or update
 * sets DIRTY=1, an event delete only sets DELETED=1 and DIRTY=1, and the change notifies
 * observers of content://com.android.calendar and broadcasts
 * android.intent.action.PROVIDER_CHANGED for it.
 * Insert returns content://com.android.calendar/<path>/<id>. Events are read with their
 * calendar's account_name and account_type; deleting a calendar deletes its events, deleting an
 * event row deletes its attendees and reminders.
 */
package com.dalnelia.tran.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

public class CalendarProviderStandIn extends ContentProvider {

    private static final String[] PATHS = {"calendars", "events", "attendees", "reminders"};
    private static final String[] TABLES = {"Calendars", "Events", "Attendees", "Reminders"};
    private static final int EVENTS = 1;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // code = table index for the path, table index + 10 for path/#
        for (int i = 0; i < PATHS.length; i++) {
            MATCHER.addURI(CalendarContract.AUTHORITY, PATHS[i], i);
            MATCHER.addURI(CalendarContract.AUTHORITY, PATHS[i] + "/#", i + 10);
        }
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new Helper(getContext()).getWritableDatabase();
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, unlike the Android provider, which returns a cursor MIME type
        // for its event and reminder paths.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        // events are read through a view that adds the calendar's account columns
        String table = code % 10 == EVENTS ? "view_events" : TABLES[code % 10];
        Cursor cursor = db.query(table, projection, where(code, selection),
                args(uri, code, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri) % 10;
        boolean sync = isSyncAdapter(uri);
        ContentValues row = new ContentValues(values);
        // Only DIRTY is added here; the Android provider also rejects an event with no dtstart,
        // and a non-sync-adapter change to attendees or reminders there marks their event dirty,
        // which this stub never does.
        if (code == EVENTS && !sync) {
            row.put(Events.DIRTY, 1);
        }
        long id = db.insertOrThrow(TABLES[code], null, row);
        changed(sync);
        return ContentUris.withAppendedId(Uri.parse("content://" + CalendarContract.AUTHORITY + "/" + PATHS[code]), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        boolean sync = isSyncAdapter(uri);
        ContentValues row = new ContentValues(values);
        if (code % 10 == EVENTS && !sync) {
            row.put(Events.DIRTY, 1);
        }
        int count = db.update(TABLES[code % 10], row, where(code, selection), args(uri, code, selectionArgs));
        changed(sync);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        boolean sync = isSyncAdapter(uri);
        int count;
        // A non-sync-adapter delete always only marks the row, even one with no _sync_id, which
        // the Android provider removes outright; its attendees and reminders stay until a sync
        // adapter deletes the row.
        if (code % 10 == EVENTS && !sync) {
            ContentValues row = new ContentValues();
            row.put(Events.DELETED, 1);
            row.put(Events.DIRTY, 1);
            count = db.update(TABLES[EVENTS], row, where(code, selection), args(uri, code, selectionArgs));
        } else {
            count = db.delete(TABLES[code % 10], where(code, selection), args(uri, code, selectionArgs));
        }
        changed(sync);
        return count;
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    private static boolean isSyncAdapter(Uri uri) {
        return uri.getBooleanQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, false);
    }

    /**
     * A path/# URI limits the call to that row: "_id = ?" comes first, its id first in args.
     */
    private static String where(int code, String selection) {
        if (code < 10) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, int code, String[] selectionArgs) {
        if (code < 10) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] result = new String[n + 1];
        result[0] = String.valueOf(ContentUris.parseId(uri));
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, result, 1, n);
        }
        return result;
    }

    private void changed(boolean sync) {
        // Sync adapter writes notify no observer here, unlike the Android provider, which still
        // notifies them, only without asking for a sync to the network.
        if (sync) {
            return;
        }
        Context context = getContext();
        context.getContentResolver().notifyChange(CalendarContract.CONTENT_URI, null);
        context.sendBroadcast(new Intent(Intent.ACTION_PROVIDER_CHANGED, CalendarContract.CONTENT_URI));
    }

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, null, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Calendars.ACCOUNT_NAME + " TEXT, "
                    + Calendars.ACCOUNT_TYPE + " TEXT, "
                    + Calendars.NAME + " TEXT, "
                    + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, "
                    + Calendars.CALENDAR_COLOR + " INTEGER, "
                    + Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER, "
                    + Calendars.OWNER_ACCOUNT + " TEXT, "
                    + Calendars.VISIBLE + " INTEGER NOT NULL DEFAULT 1, "
                    + Calendars.SYNC_EVENTS + " INTEGER NOT NULL DEFAULT 0, "
                    + Calendars.CAL_SYNC1 + " TEXT, "
                    + Calendars.CAL_SYNC2 + " TEXT, "
                    + Calendars.CAL_SYNC3 + " TEXT)");
            db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Events.CALENDAR_ID + " INTEGER NOT NULL, "
                    + Events._SYNC_ID + " TEXT, "
                    + Events.SYNC_DATA1 + " TEXT, "
                    + Events.SYNC_DATA2 + " TEXT, "
                    + Events.SYNC_DATA3 + " TEXT, "
                    + Events.SYNC_DATA4 + " TEXT, "
                    + Events.SYNC_DATA5 + " TEXT, "
                    + Events.SYNC_DATA6 + " TEXT, "
                    + Events.SYNC_DATA7 + " TEXT, "
                    + Events.DIRTY + " INTEGER NOT NULL DEFAULT 0, "
                    + Events.DELETED + " INTEGER NOT NULL DEFAULT 0, "
                    + Events.ORIGINAL_ID + " INTEGER, "
                    + Events.ORIGINAL_SYNC_ID + " TEXT, "
                    + Events.ORIGINAL_INSTANCE_TIME + " INTEGER, "
                    + Events.TITLE + " TEXT, "
                    + Events.DESCRIPTION + " TEXT, "
                    + Events.EVENT_LOCATION + " TEXT, "
                    + Events.ORGANIZER + " TEXT, "
                    + Events.DTSTART + " INTEGER, "
                    + Events.DTEND + " INTEGER, "
                    + Events.EVENT_TIMEZONE + " TEXT, "
                    + Events.EVENT_END_TIMEZONE + " TEXT, "
                    + Events.DURATION + " TEXT, "
                    + Events.ALL_DAY + " INTEGER NOT NULL DEFAULT 0, "
                    + Events.RRULE + " TEXT, "
                    + Events.RDATE + " TEXT, "
                    + Events.EXRULE + " TEXT, "
                    + Events.EXDATE + " TEXT, "
                    + Events.ACCESS_LEVEL + " INTEGER NOT NULL DEFAULT 0, "
                    + Events.STATUS + " INTEGER, "
                    + Events.HAS_ALARM + " INTEGER NOT NULL DEFAULT 0, "
                    + Events.HAS_ATTENDEE_DATA + " INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Attendees.EVENT_ID + " INTEGER, "
                    + Attendees.ATTENDEE_NAME + " TEXT, "
                    + Attendees.ATTENDEE_EMAIL + " TEXT, "
                    + Attendees.ATTENDEE_STATUS + " INTEGER, "
                    + Attendees.ATTENDEE_RELATIONSHIP + " INTEGER, "
                    + Attendees.ATTENDEE_TYPE + " INTEGER)");
            db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Reminders.EVENT_ID + " INTEGER, "
                    + Reminders.MINUTES + " INTEGER, "
                    + Reminders.METHOD + " INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE VIEW view_events AS SELECT Events.*, Calendars." + Calendars.ACCOUNT_NAME
                    + ", Calendars." + Calendars.ACCOUNT_TYPE
                    + " FROM Events LEFT JOIN Calendars ON Events." + Events.CALENDAR_ID + " = Calendars._id");
            db.execSQL("CREATE TRIGGER calendar_cleanup DELETE ON Calendars BEGIN "
                    + "DELETE FROM Events WHERE " + Events.CALENDAR_ID + " = old._id; END");
            db.execSQL("CREATE TRIGGER events_cleanup DELETE ON Events BEGIN "
                    + "DELETE FROM Attendees WHERE " + Attendees.EVENT_ID + " = old._id; "
                    + "DELETE FROM Reminders WHERE " + Reminders.EVENT_ID + " = old._id; END");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
