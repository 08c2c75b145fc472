/*
 * Stores task lists in a single SQLite table in lists.db behind a ContentProvider, plus helpers
 * that find and change list rows by href or id. The CRUD overrides check the URI, run the
 * statement on the table and notify observers. The helpers query ListTask.CONTENT_URI through the
 * ContentResolver rather than the database field. Sync code marks pending changes with setDirty or
 * updateListDisplayName and finds them with getDirtyTask. It clears them with clearDirty or
 * updateListEtag once the server has applied them. deleteListByHref removes a list's tasks through
 * TaskProvider before removing the list row itself.
 */
package com.dalnelia.tran.calendar.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.dalnelia.tran.task.model.ListTask;

import java.util.ArrayList;

/**
 * Task lists (VTODO collections). As in TaskProvider, helper methods read this.context and only get
 * it from getInstance(Context), while the CRUD overrides use the database opened in onCreate().
 * ListTask.DIRTY (sync_data_1) holds the pending server change: ListTask.DIRTY_NEW, DIRTY_EDIT or
 * DIRTY_DELETE; 0 or NULL means none.
 */
public class ListProvider extends ContentProvider {

    private static final String DATABASE_NAME = "lists.db";

    /**
     * Raising this makes DatabaseHelper.onUpgrade run on the next open.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * The only match code; checkUri rejects every URI that does not map to it.
     */
    private static final int LISTS = 1;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // ListTask.BASE_URI (no path) and ListTask.CONTENT_URI both serve the list table
        uriMatcher.addURI(ListTask.AUTHORITY, null, LISTS);
        uriMatcher.addURI(ListTask.AUTHORITY, ListTask.TABLE_NAME, LISTS);
    }

    /**
     * Default order for getDirtyTask: by account name, then by id within one account. In query() a
     * parameter of the same name hides this field.
     */
    public static final String sortOrder = ListTask.ACCOUNT + ", " + ListTask._ID;

    /**
     * Only the Context constructor sets this, so on the instance Android builds with the
     * no-argument constructor it stays null.
     */
    private Context context;

    /**
     * Opened in onCreate, so only an instance whose onCreate has run can serve the CRUD methods.
     */
    private SQLiteDatabase database;

    private static ListProvider instance;

    public ListProvider(Context context) {
        this.context = context;
    }

    /**
     * Android uses this constructor for the registered provider before it calls onCreate.
     */
    public ListProvider() {
    }

    /**
     * Lazily creates one shared object, holding the first Context passed. Later calls ignore their
     * argument.
     */
    public static ListProvider getInstance(Context context) {
        if (instance == null)
            instance = new ListProvider(context);
        return instance;
    }

    /**
     * A path with a row id appended, such as CONTENT_URI/5, matches neither pattern and is
     * rejected as well.
     */
    private static void checkUri(Uri uri) {
        if (uriMatcher.match(uri) != LISTS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);
        // The selection is passed through as is; a null selection deletes every list.
        int rowsDeleted = database.delete(ListTask.TABLE_NAME, selection, selectionArgs);
        // Observers of CONTENT_URI are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(ListTask.CONTENT_URI, null);
        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        // SQLiteDatabase.insert returns -1 on failure, which falls through to the SQLException
        // below.
        long rowID = database.insert(ListTask.TABLE_NAME, null, values);

        // Return a URI to the inserted row on success
        if (rowID >= 0) {
            // For row id 7 the result is CONTENT_URI/7; that URI would itself fail checkUri if
            // passed back in.
            Uri _uri = ContentUris.withAppendedId(ListTask.CONTENT_URI, rowID);
            getContext().getContentResolver().notifyChange(_uri, null);
            return _uri;
        }

        throw new SQLException("Failed to add record into " + uri);
    }

    @Override
    public boolean onCreate() {
        DatabaseHelper dbHelper = new DatabaseHelper(getContext());
        database = dbHelper.getWritableDatabase();
        // false tells Android the provider could not start because no database was opened.
        return (database == null) ? false : true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        checkUri(uri);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(ListTask.TABLE_NAME);

        // Projection and selection go into the SQL unchecked. sortOrder here is the caller's
        // parameter, so null gives SQLite's default order, not the static sortOrder.
        Cursor cursor = qb.query(database, projection, selection,
                selectionArgs, null, null, sortOrder);
        // Registers the request URI so that observers of this cursor hear the notifyChange calls
        // made by insert, update and delete.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
                      String[] whereArgs) {
        checkUri(uri);
        int count = database.update(ListTask.TABLE_NAME, values, where, whereArgs);
        getContext().getContentResolver().notifyChange(ListTask.CONTENT_URI, null);
        return count;
    }

    public String getCtagByRawUri(String rawUri) {
        // "" when no list has that href; a NULL ctag column gives null.
        return getColumnByRawUri(rawUri, ListTask.CTAG);
    }

    /**
     * The list's href is its raw URI. All lookup helpers keep the last matching row; no match
     * gives 0, "" or null.
     */
    public int getIdByRawUri(String rawUri) {
        // AUTOINCREMENT ids start at 1, so the 0 left here never names a real list.
        int id = 0;
        String selection = ListTask.HREF + " = ?";
        String[] selectionArgs = {rawUri};
        String[] projection = {ListTask._ID};
        Cursor cur = this.context.getContentResolver().query(ListTask.CONTENT_URI,
                projection, selection, selectionArgs, null);

        while (cur.moveToNext()) {
            id = cur.getInt(cur.getColumnIndex(ListTask._ID));
        }
        cur.close();
        return id;
    }

    /**
     * column goes into the projection unchecked, so it must be a real column name of the list
     * table.
     */
    public String getColumnByRawUri(String rawUri, String column) {
        String result = "";
        String selection = ListTask.HREF + " = ?";
        String[] selectionArgs = {rawUri};
        String[] projection = {column};
        Cursor cur = this.context.getContentResolver().query(ListTask.CONTENT_URI,
                projection, selection, selectionArgs, null);

        while (cur.moveToNext()) {
            result = cur.getString(cur.getColumnIndex(column));
        }
        cur.close();
        return result;
    }

    public boolean isDirty(int listTaskId) {
        int dirty = 0;
        String selection = ListTask._ID + " = ?";
        String[] selectionArgs = {String.valueOf(listTaskId)};
        String[] projection = {ListTask.DIRTY};
        Cursor cur = this.context.getContentResolver().query(ListTask.CONTENT_URI,
                projection, selection, selectionArgs, null);

        // When no row matches, dirty stays 0, so an unknown id reports not dirty.
        while (cur.moveToNext()) {
            dirty = cur.getInt(cur.getColumnIndex(ListTask.DIRTY));
        }
        cur.close();
        return dirty != 0;
    }

    /**
     * The lists waiting for the given server change (ListTask.DIRTY_NEW, DIRTY_EDIT or
     * DIRTY_DELETE).
     */
    public ArrayList<ListTask> getDirtyTask(int dirtyFlag) {
        ArrayList<ListTask> result = new ArrayList<ListTask>();
        String selection = ListTask.DIRTY + " = ?";
        // The flag is bound as text and compared with the INTEGER column. Example:
        // getDirtyTask(ListTask.DIRTY_DELETE) returns the lists waiting to be deleted on the
        // server.
        String[] selectionArgs = {String.valueOf(dirtyFlag)};
        Cursor cur = this.context.getContentResolver().query(ListTask.CONTENT_URI,
                ListTask.projections, selection, selectionArgs, sortOrder);

        while (cur.moveToNext()) {
            ListTask listTask = new ListTask(cur);
            // The id is set from the same row's _ID right after the other fields are read.
            listTask.setId(cur.getInt(cur.getColumnIndex(ListTask._ID)));
            result.add(listTask);
        }
        cur.close();
        return result;
    }

    /**
     * The hrefs of the lists with no pending change, the ones a server listing may remove.
     */
    public ArrayList<String> getAllRawUrisHasNoSyncFlag() {
        ArrayList<String> result = new ArrayList<String>();
        // Both tests are needed: a row inserted without DIRTY holds NULL, which "= 0" alone would
        // not match.
        String selection = ListTask.DIRTY + " IS NULL OR " + ListTask.DIRTY + " = ?";
        String[] selectionArgs = {String.valueOf(0)};
        String[] projection = {ListTask.HREF};
        Cursor cur = this.context.getContentResolver().query(ListTask.CONTENT_URI,
                projection, selection, selectionArgs, null);

        while (cur.moveToNext()) {
            result.add(cur.getString(cur.getColumnIndex(ListTask.HREF)));
        }
        cur.close();
        return result;
    }

    /**
     * null when there is no list with that id.
     */
    public ListTask getListTaskById(int listTaskId) {
        ListTask result = null;
        String selection = ListTask._ID + " = ?";
        String[] selectionArgs = {String.valueOf(listTaskId)};
        Cursor cur = this.context.getContentResolver().query(ListTask.CONTENT_URI,
                ListTask.projections, selection, selectionArgs, null);

        while (cur.moveToNext()) {
            result = new ListTask(cur);
            // The id comes from the argument, not from the cursor.
            result.setId(listTaskId);
        }
        cur.close();
        return result;
    }

    public String getAccountNameById(int listTaskId) {
        String result = "";
        String selection = ListTask._ID + " = ?";
        String[] selectionArgs = {String.valueOf(listTaskId)};
        String[] projection = {ListTask.ACCOUNT};
        Cursor cur = this.context.getContentResolver().query(ListTask.CONTENT_URI,
                projection, selection, selectionArgs, null);

        while (cur.moveToNext()) {
            result = cur.getString(cur.getColumnIndex(ListTask.ACCOUNT));
        }
        cur.close();
        return result;
    }

    /**
     * Changes every row with this href; an unknown href changes nothing.
     */
    public void setDirty(String href, int dirtyFlag) {
        ContentValues cv = new ContentValues();
        cv.put(ListTask.DIRTY, dirtyFlag);
        updateByHref(href, cv);
    }

    public void clearDirty(String href) {
        setDirty(href, 0);
    }

    /**
     * A list not yet on the server stays DIRTY_NEW: its creation carries the new name.
     */
    public void updateListDisplayName(String href, String displayName) {
        ContentValues cv = new ContentValues();
        cv.put(ListTask.DISPLAY_NAME, displayName);
        // getColumnByRawUri gives the flag as text, so DIRTY_NEW is compared as its decimal
        // string. Every other state, including 0, NULL and DIRTY_DELETE, becomes DIRTY_EDIT.
        if (!String.valueOf(ListTask.DIRTY_NEW).equals(getColumnByRawUri(href, ListTask.DIRTY))) {
            cv.put(ListTask.DIRTY, ListTask.DIRTY_EDIT);
        }
        updateByHref(href, cv);
    }

    /**
     * Called once the server has made the list: its tag becomes the list's ctag and the list is
     * no longer new.
     */
    public void updateListEtag(String href, String etag) {
        ContentValues cv = new ContentValues();
        cv.put(ListTask.CTAG, etag);
        // Tag and cleared flag go in one update, so the row never shows the new tag with the old
        // flag.
        cv.put(ListTask.DIRTY, 0);
        updateByHref(href, cv);
    }

    /**
     * Goes through the resolver, so the provider's update runs and observers of CONTENT_URI are
     * notified.
     */
    private void updateByHref(String href, ContentValues cv) {
        String selection = ListTask.HREF + " = ?";
        String[] selectionArgs = {href};
        this.context.getContentResolver().update(ListTask.CONTENT_URI, cv, selection, selectionArgs);
    }

    /**
     * Removes the list and its tasks.
     */
    public void deleteListByHref(Context context, String href) {
        // Uses the Context argument, not this.context, so it works on any instance as long as a
        // Context is given.
        ContentResolver cr = context.getContentResolver();
        String selection = ListTask.HREF + " = ?";
        String[] selectionArgs = {href};
        String[] projection = {ListTask._ID};
        Cursor cur = cr.query(ListTask.CONTENT_URI, projection, selection, selectionArgs, null);

        while (cur.moveToNext()) {
            // Deletes the tasks of every list id that matches, before the list rows go, so no task
            // is left under a removed list.
            TaskProvider.getInstance(context).deleteByTaskListId(cur.getInt(cur.getColumnIndex(ListTask._ID)));
        }
        cur.close();
        cr.delete(ListTask.CONTENT_URI, selection, selectionArgs);
    }

    public void deleteListByRawUri(String rawUri) {
        // Passes the held Context, so this form only works on the getInstance object.
        deleteListByHref(this.context, rawUri);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        // SQL Statement to create the list table.
        private static final String SQL_CREATE_TABLE = " CREATE TABLE " + ListTask.TABLE_NAME + " ("
                + ListTask._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ListTask.HREF + " TEXT, "
                + ListTask.COLOR + " INTEGER, "
                + ListTask.DISPLAY_NAME + " TEXT, "
                + ListTask.ACCOUNT + " TEXT, "
                + ListTask.CTAG + " TEXT, "
                + ListTask.RAW_COLOR + " TEXT, "
                + ListTask.DIRTY + " INTEGER, "
                + ListTask.SYNC_DATA2 + " TEXT, "
                + ListTask.SYNC_DATA3 + " TEXT, "
                + ListTask.SYNC_DATA4 + " TEXT, "
                + ListTask.SYNC_DATA5 + " TEXT);";

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version bump drops the table and makes it again empty, discarding every stored
            // list rather than migrating it.
            db.execSQL("DROP TABLE IF EXISTS " + ListTask.TABLE_NAME);
            onCreate(db);
        }
    }

}
