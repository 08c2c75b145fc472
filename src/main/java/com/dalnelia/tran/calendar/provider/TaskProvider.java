/*
 * Stores tasks in one SQLite table, tasks_table, and exposes it through the ContentProvider
 * insert, query, update and delete overrides, which always work on that table whatever Uri is
 * passed and signal observers with Uris built on Task.CONTENT_URI. A second set of instance
 * helpers reads and writes rows by uuid, raw_uri or list_id through the Context's ContentResolver
 * at Task.CONTENT_URI, so those helpers need an instance made with a Context, normally from
 * getInstance. Sync state lives in spare text columns: a pending-sync flag, an alarm flag and a
 * flag that suppresses change notification. creatITask turns the rows for one uuid into an ical4j
 * Calendar with a VTODO per row.
 */
package com.dalnelia.tran.calendar.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.dalnelia.tran.task.model.Task;

import java.text.ParseException;
import java.util.ArrayList;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.component.VToDo;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Created;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Due;
import net.fortuna.ical4j.model.property.LastModified;
import net.fortuna.ical4j.model.property.PercentComplete;
import net.fortuna.ical4j.model.property.Priority;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Sequence;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;
import net.fortuna.ical4j.util.Strings;

public class TaskProvider extends ContentProvider {

    private static final String DATABASE_NAME = "tasks.db";

    /**
     * Raising this number makes DatabaseHelper.onUpgrade drop and recreate tasks_table on the next
     * open, discarding every stored task.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Set only by the Context constructor; every helper from getIdByRawUri onward queries through
     * it, while the ContentProvider overrides use getContext() instead.
     */
    private Context context;

    /**
     * Opened in onCreate and used by delete, insert, query and update, so those overrides rely on
     * onCreate having run first.
     */
    private SQLiteDatabase database;

    /**
     * Holds the first instance built by getInstance; later calls return that same object and
     * ignore the Context they pass.
     */
    private static TaskProvider instance;
    /**
     * Spare column holding the alarm flag: ALARMED once setAlarmTask runs, an empty string after a
     * due-date change or completion.
     */
    public static final String ALARM_STATUS="sync_data_8";
    // Put as 1 in an update to suppress the change notification
    public static final String NO_NOTIFY="sync_data_10";

    /**
     * Spare column holding a pending-sync flag, one of the DIRTY_ values below; rows flagged
     * DIRTY_DELETE are left out of getUnfinishedTasks and getNextAlarmTime.
     */
    public static final String DIRTY="sync_data_9";
    public static final int DIRTY_DELETE=11;
    public static final int DIRTY_UPDATE=12;
    public static final int DIRTY_NEW=13;

    /**
     * The column is TEXT, so the value is stored as the text "22", which is why getNextAlarmTime
     * compares it with String.valueOf(ALARMED).
     */
    public static final int ALARMED=22;

    public TaskProvider(Context context) {
        this.context = context;
    }
    /**
     * Leaves context null; the ContentProvider overrides do not read that field and use
     * getContext() instead.
     */
    public TaskProvider(){}

    public static TaskProvider getInstance(Context context) {
        if (instance == null)
            instance = new TaskProvider(context);
        return instance;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        // Removes every row matching selection; a null selection deletes all rows. The uri
        // argument is not consulted.
        int rowsDeleted = database.delete("tasks_table", selection,
                selectionArgs);
        // The notified Uri is Task.CONTENT_URI with the count of deleted rows appended, for
        // example deleting three rows notifies CONTENT_URI/3.
        Uri _uri = ContentUris.withAppendedId(Task.CONTENT_URI, rowsDeleted);
        getContext().getContentResolver().notifyChange(_uri, null);
        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any Uri.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, for example when raw_uri or uuid is absent,
        // since the schema declares both NOT NULL.
        long rowID = database.insert("tasks_table", null, values);

        // Return a URI to the inserted row on success
        if (rowID >= 0) {
            Uri _uri = ContentUris.withAppendedId(Task.CONTENT_URI, rowID);
            getContext().getContentResolver().notifyChange(_uri, null);
            return _uri;
        }

        // Reached only when rowID is -1; the message names the caller's uri rather than the table.
        throw new SQLException("Failed to add record into " + uri);
    }

    @Override
    public boolean onCreate() {
        DatabaseHelper dbHelper = new DatabaseHelper(getContext());
        // getWritableDatabase creates tasks_table on first open and runs DatabaseHelper.onUpgrade
        // when the stored version is lower than DATABASE_VERSION.
        database = dbHelper.getWritableDatabase();
        // Reports success whenever a database handle was obtained.
        return (database == null) ? false : true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // Get a database handle and query
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("tasks_table");

        // No grouping or having clause is used; a null projection returns all columns.
        Cursor cursor = qb.query(database, projection, selection,
                selectionArgs, null, null, sortOrder);
        // Registers the caller's uri on the cursor so that later notifyChange calls on it, such as
        // those from insert, update and delete, can prompt a requery.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
                      String[] whereArgs) {
        int count = database.update("tasks_table", values, where, whereArgs);
        Uri _uri = ContentUris.withAppendedId(Task.CONTENT_URI, count);
        // Notification is skipped only when NO_NOTIFY is present and equals 1. NO_NOTIFY is also a
        // real column, so that 1 is written into the row too. Example: setDirtyTask puts
        // NO_NOTIFY=1 and updates silently, while setCompleteTask omits it and observers are
        // notified. As in delete, the notified Uri carries the updated-row count.
        if (values.get(TaskProvider.NO_NOTIFY) == null
                || values.getAsInteger(TaskProvider.NO_NOTIFY).intValue() != 1) {
            getContext().getContentResolver().notifyChange(_uri, null);
        }
        return count;
    }

    /**
     * Returns the _id of the last row whose raw_uri matches, or 0 when none matches; the value is
     * read with getInt and widened to long. The lookups below follow the same last-match loop.
     */
    public long getIdByRawUri(String rawUri) {
        long id = 0;
        String selection = "raw_uri = ?";
        String[] selectionArgs = {rawUri};
        Cursor cur;

        String[] projection = {"_id"};
        cur = this.context.getContentResolver().query(Task.CONTENT_URI,
                projection, selection, selectionArgs, null);

        while (cur.moveToNext()) {
            id = cur.getInt(cur.getColumnIndex("_id"));
        }
        cur.close();
        return id;
    }

    /**
     * Returns list_id of the last row with this uuid, or 0 when no row has it.
     */
    public int getListTaskIdByUUID(String uuid) {
        int id = 0;
        String selection = "uuid = ?";
        String[] selectionArgs = {uuid};
        Cursor cur;

        String[] projection = {"list_id"};
        cur = this.context.getContentResolver().query(Task.CONTENT_URI,
                projection, selection, selectionArgs, null);

        while (cur.moveToNext()) {
            id = cur.getInt(cur.getColumnIndex("list_id"));
        }
        cur.close();
        return id;
    }

    /**
     * Returns the column's text from the last matching row, an empty string when no row matches
     * and null when the stored value is NULL.
     */
    public String getColumnByRawUri(String rawUri, String column) {
        String result = "";
        String selection = "raw_uri = ?";
        // String.valueOf turns a null rawUri into the text "null", so that case only matches a row
        // storing that literal text.
        String[] selectionArgs = {String.valueOf(rawUri)};
        Cursor cur;
        String[] projection = {column};
        cur = this.context.getContentResolver().query(Task.CONTENT_URI,
                projection, selection, selectionArgs, null);

        while (cur.moveToNext()) {
            result = cur.getString(cur.getColumnIndex(column));
        }
        cur.close();
        return result;
    }

    /**
     * Same lookup as getIdByRawUri but keyed by uuid and read with getLong, so ids beyond int
     * range survive.
     */
    public long getTaskIdByTaskUUID(String UUID) {
        long result = 0;
        String selection = "uuid = ?";
        String[] selectionArgs = {UUID};
        Cursor cur;

        String[] projection = {"_id"};
        cur = this.context.getContentResolver().query(Task.CONTENT_URI,
                projection, selection, selectionArgs, null);

        while (cur.moveToNext()) {
            result = cur.getLong(cur.getColumnIndex("_id"));
        }
        cur.close();
        return result;
    }

    /**
     * Builds a Task from the full Task.projections row; returns null when no row has the uuid.
     */
    public Task getTaskByTaskUUID(String UUID) {
        Task result = null;
        String selection = "uuid = ?";
        String[] selectionArgs = {UUID};
        Cursor cur;

        String[] projection = Task.projections;
        cur = this.context.getContentResolver().query(Task.CONTENT_URI,
                projection, selection, selectionArgs, null);

        while (cur.moveToNext()) {
            result = new Task(cur);
        }
        cur.close();
        return result;
    }

    /**
     * Reverse of getTaskIdByTaskUUID; returns an empty string when the id is unknown.
     */
    public String getTaskUUIDByTaskId(long taskId) {
        String result = "";
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(taskId)};
        Cursor cur;

        String[] projection = {"uuid"};
        cur = this.context.getContentResolver().query(Task.CONTENT_URI,
                projection, selection, selectionArgs, null);

        while (cur.moveToNext()) {
            result = cur.getString(cur.getColumnIndex("uuid"));
        }
        cur.close();
        return result;
    }

    /**
     * Reads the ctag column for the uuid; an empty string means no matching row.
     */
    public String getTaskCTagByTaskUUID(String UUID) {
        String result = "";
        String selection = "uuid = ?";
        String[] selectionArgs = {UUID};
        Cursor cur;

        String[] projection = {"ctag"};
        cur = this.context.getContentResolver().query(Task.CONTENT_URI,
                projection, selection, selectionArgs, null);

        while (cur.moveToNext()) {
            result = cur.getString(cur.getColumnIndex("ctag"));
        }
        cur.close();
        return result;
    }

    /**
     * Marks the task DIRTY_UPDATE and, because NO_NOTIFY is not set, lets update notify observers.
     */
    public void setCompleteTask(String UUID, boolean isCompleted) {
        String selection = "uuid= ?";
        String[] selectionArgs = {UUID};

        ContentResolver cr = this.context.getContentResolver();

        ContentValues cv = new ContentValues();
        cv.put(DIRTY, DIRTY_UPDATE);
        // Reopening stores an empty percent_completed and resets status, but leaves ALARM_STATUS
        // as it was.
        if (!isCompleted) {
            cv.put("percent_completed", "");
            cv.put("status", String.valueOf(Task._NO_COMPLETED));
        } else {
            cv.put("percent_completed", Task.ONE_HUNDRED);
            cv.put("status", String.valueOf(Task._COMPLETED));
            // Completing clears the alarm flag; a row at Task.ONE_HUNDRED is still excluded from
            // getNextAlarmTime by its completion test.
            cv.put(ALARM_STATUS, "");
        }

        cr.update(Task.CONTENT_URI, cv, selection, selectionArgs);
    }

    /**
     * Writes one column silently: DIRTY and ALARM_STATUS are untouched, and NO_NOTIFY=1 keeps
     * update from notifying.
     */
    public void updateTaskBaseOnColumn(String UUID, String columnName, String data) {
        String selection = "uuid= ?";
        String[] selectionArgs = {UUID};

        ContentResolver cr = this.context.getContentResolver();

        ContentValues cv = new ContentValues();
        cv.put(columnName, data);
        cv.put(NO_NOTIFY, 1);

        cr.update(Task.CONTENT_URI, cv, selection, selectionArgs);
    }

    public void updateTaskDueDate(String UUID, String dueDate) {
        String selection = "uuid= ?";
        String[] selectionArgs = {UUID};

        ContentResolver cr = this.context.getContentResolver();

        ContentValues cv = new ContentValues();
        cv.put("due_date", dueDate);
        cv.put(DIRTY, DIRTY_UPDATE);
        // Clearing the alarm flag makes the row eligible again in getNextAlarmTime, whose filter
        // accepts an ALARM_STATUS that is either not "22" or NULL; an empty string is not "22".
        cv.put(ALARM_STATUS, "");

        cr.update(Task.CONTENT_URI, cv, selection, selectionArgs);
    }

    /**
     * Sets DIRTY to the caller's flag without notifying observers; getDirtyTask reads the flag
     * back.
     */
    public void setDirtyTask(String UUID, int dirtyFlag) {
        String selection = "uuid= ?";
        String[] selectionArgs = {UUID};
        ContentResolver cr = this.context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put(NO_NOTIFY, 1);
        cv.put(DIRTY, dirtyFlag);
        cr.update(Task.CONTENT_URI, cv, selection, selectionArgs);
    }
    /**
     * Marks the task's alarm as set, without notification, so getNextAlarmTime skips it on later
     * calls until the due date changes or the task is completed.
     */
    public void setAlarmTask(String UUID, int flag) {
        String selection = "uuid= ?";
        String[] selectionArgs = {UUID};
        ContentResolver cr = this.context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put(NO_NOTIFY, 1);
        cv.put(ALARM_STATUS, ALARMED);
        cr.update(Task.CONTENT_URI, cv, selection, selectionArgs);
    }

    /**
     * Returns tasks whose due_date text equals dueDate exactly; no completion, alarm or dirty
     * filter is applied.
     */
    public ArrayList<Task> getAlarms(String dueDate) {
        ArrayList<Task> result = new ArrayList<Task>();
        String sortOrder = "due_date";
        String selection = "due_date = ?";
        String[] selectionArgs = {String.valueOf(dueDate)};
        Cursor cur;

        String[] projection = Task.projections;
        cur = this.context.getContentResolver().query(Task.CONTENT_URI,
                projection, selection, selectionArgs, sortOrder);

        while (cur.moveToNext()) {
            Task data = new Task(cur);
            result.add(data);
        }
        cur.close();
        return result;
    }
    public ArrayList<Task> getUnfinishedTasks(){
        ArrayList<Task> result = new ArrayList<Task>();
        // In SQL, percent_completed != ? yields NULL when percent_completed is NULL, so such rows
        // are not returned; the DIRTY test, by contrast, keeps NULL flags through its IS NULL
        // branch.
        String selection = "percent_completed != ? AND (" + TaskProvider.DIRTY + " != ? OR " + TaskProvider.DIRTY + " IS NULL)";
        String[] selectionArgs = {Task.ONE_HUNDRED,String.valueOf(TaskProvider.DIRTY_DELETE)};
        String sortOrder = "due_date";
        Cursor cur ;
        String[] projection = Task.projections;
        cur = this.context.getContentResolver().query(Task.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        while (cur.moveToNext()) {
            Task data = new Task(cur);
            result.add(data);
        }
        cur.close();
        return result;
    }
    /**
     * Finds the first task, in due_date text order, that has a non-empty due date, is not ALARMED,
     * is not at Task.ONE_HUNDRED percent and is not flagged DIRTY_DELETE; returns null when none
     * qualifies.
     */
    public Task getNextAlarmTime() {
        Task nextTask = null;
        String sortOrder = "due_date";
        String selection = "(" + TaskProvider.ALARM_STATUS + " != ? OR " + TaskProvider.ALARM_STATUS + " IS NULL) AND due_date IS NOT NULL AND due_date!= ? AND (percent_completed != ? OR percent_completed IS NULL) AND (" + TaskProvider.DIRTY + " != ? OR " + TaskProvider.DIRTY + " IS NULL)";
        // Arguments bind in order to the four placeholders: alarm flag, empty due date, completion
        // value, delete flag.
        String[] selectionArgs = {String.valueOf(TaskProvider.ALARMED), "",Task.ONE_HUNDRED,String.valueOf(TaskProvider.DIRTY_DELETE)};
        Cursor cur = this.context.getContentResolver().query(Task.CONTENT_URI, Task.projections, selection, selectionArgs, sortOrder);
        // The break stops after the first row, so only the earliest-sorted task is built.
        while (cur.moveToNext()) {
            nextTask = new Task(cur);
            break;
        }
        cur.close();
        return nextTask;
    }
    /**
     * Collects the uuid of every task whose list_id matches; an empty list when the list has none.
     */
    public ArrayList<String> getAllTaskUUIDs(int listTaskId) {
        ArrayList<String> result = new ArrayList<String>();

        Cursor cur;

        String[] projections = {"uuid"};
        String selection = "list_id =?";
        String[] selectionArgs = {String.valueOf(listTaskId)};
        cur = this.context.getContentResolver().query(Task.CONTENT_URI,
                projections, selection, selectionArgs, null);
        while (cur.moveToNext()) {
            result.add(cur.getString(cur.getColumnIndex("uuid")));
        }
        cur.close();
        return result;
    }

    /**
     * Collects the uuid of every task whose DIRTY text equals the flag, e.g. DIRTY_DELETE matches
     * rows storing "11".
     */
    public ArrayList<String> getDirtyTask(int dirtyFlag) {
        ArrayList<String> result = new ArrayList<String>();

        Cursor cur;

        String[] projections = {"uuid"};
        String selection = TaskProvider.DIRTY + " =?" ;
        String[] selectionArgs = {String.valueOf(dirtyFlag)};
        cur = this.context.getContentResolver().query(Task.CONTENT_URI,
                projections, selection, selectionArgs, null);
        while (cur.moveToNext()) {
            result.add(cur.getString(cur.getColumnIndex("uuid")));
        }
        cur.close();
        return result;
    }

    /**
     * Goes through the ContentResolver, so the delete override's notification fires for it.
     */
    public void deleteByUUID(String UUID) {
        String selection = "uuid =?";
        String[] selectionArgs = {UUID};
        this.context.getContentResolver().delete(Task.CONTENT_URI, selection, selectionArgs);
    }

    /**
     * Removes every task in one list by list_id in a single delete.
     */
    public void deleteByTaskListId(int listTaskId) {
        String selection = "list_id =?";
        String[] selectionArgs = {Strings.valueOf(listTaskId)};
        this.context.getContentResolver().delete(Task.CONTENT_URI, selection, selectionArgs);
    }

    //build calendar from cursor
    public synchronized Calendar creatITask(String uuid) {
        // The method is synchronized, so concurrent calls on one instance build their calendars
        // one at a time.
        String selection = "uuid =?";
        String[] selectionArgs = {uuid};
        Cursor cur = this.context.getContentResolver().query(Task.CONTENT_URI,
                Task.projections, selection, selectionArgs, null);
        // Header properties are added before any row is read, so a uuid with no row still yields a
        // calendar with PRODID, CALSCALE and VERSION but no VTODO.
        Calendar mCalendar = new Calendar();
        mCalendar.getProperties().add(new ProdId(this.context.getPackageName()));
        mCalendar.getProperties().add(new CalScale("GREGORIAN"));
        mCalendar.getProperties().add(Version.VERSION_2_0);
        while (cur.moveToNext()) {
            try {
                VToDo toDo = new VToDo();
                String summary = cur.getString(cur.getColumnIndex("summary"));
                String created = cur.getString(cur.getColumnIndex("created"));
                String decription = cur.getString(cur.getColumnIndex("description"));
                String due = cur.getString(cur.getColumnIndex("due_date"));
                String rrule = cur.getString(cur.getColumnIndex("rrule"));
                // status is compared with Task._COMPLETED as an int; the percent_completed column
                // is not read here.
                int status = cur.getInt(cur.getColumnIndex("status"));
                String lasy_modified = cur.getString(cur.getColumnIndex("last_modified"));
                int priority = cur.getInt(cur.getColumnIndex("priority"));
                Priority priority1 = new Priority(priority);
                toDo.getProperties().add(priority1);
                // SEQUENCE is always written as 0, whatever the row's sequence column holds.
                Sequence sequence = new Sequence(String.valueOf(0));
                toDo.getProperties().add(sequence);
                // A completed status maps to COMPLETED with 100 percent; any other value maps to
                // NEEDS-ACTION with 0 percent.
                if (status == Task._COMPLETED) {
                    toDo.getProperties().add(Status.VTODO_COMPLETED);
                    PercentComplete percentComplete = new PercentComplete(100);
                    toDo.getProperties().add(percentComplete);
                } else {
                    toDo.getProperties().add(Status.VTODO_NEEDS_ACTION);
                    PercentComplete percentComplete = new PercentComplete(0);
                    toDo.getProperties().add(percentComplete);
                }
                //CREATE SUMMARY
                if (!TextUtils.isEmpty(summary)) {
                    // Text properties are added only when TextUtils.isEmpty is false, that is, the
                    // value is neither null nor an empty string.
                    Summary summary1 = new Summary(summary);
                    toDo.getProperties().add(summary1);
                }
                //CREATE CREATED
                if (!TextUtils.isEmpty(created)) {
                    // Created, LastModified and Due parse the stored text and can throw
                    // ParseException when it is not a valid iCalendar date-time.
                    Created created1 = new Created(created);
                    toDo.getProperties().add(created1);
                }
                if (!TextUtils.isEmpty(lasy_modified)) {
                    LastModified lastModified = new LastModified(lasy_modified);
                    toDo.getProperties().add(lastModified);
                }
                //CREATE DESCRIPTION
                if (!TextUtils.isEmpty(decription)) {
                    Description description = new Description(decription);
                    toDo.getProperties().add(description);
                }
                //CREATE DUE
                if (!TextUtils.isEmpty(due)) {
                    Due due1 = new Due(due);
                    toDo.getProperties().add(due1);
                }
                //CREATE RRULE
                if (!TextUtils.isEmpty(rrule)) {
                    RRule rRule = new RRule();
                    // RRule.setValue parses the recurrence text and can also throw ParseException.
                    rRule.setValue(rrule);
                    toDo.getProperties().add(rRule);
                }
                //CREATE UUID
                Uid uid = new Uid(uuid);
                // UID comes from the uuid argument, not from a column.
                toDo.getProperties().add(uid);
                // The VTODO is attached last, so a ParseException from any property above drops
                // that whole row from the calendar and is only printed.
                mCalendar.getComponents().add(toDo);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        cur.close();
        return mCalendar;
    }
    /**
     * Reads any column by uuid: an empty string when no row matches, null when the stored value is
     * NULL.
     */
    public String getDataBaseOnColumn(String UUID, String columnName) {
        String result = "";
        String selection = "uuid = ?";
        String[] selectionArgs = {UUID};
        Cursor cur;

        String[] projection = {columnName};
        cur = this.context.getContentResolver().query(Task.CONTENT_URI,
                projection, selection, selectionArgs, null);

        while (cur.moveToNext()) {
            result = cur.getString(cur.getColumnIndex(columnName));
        }
        cur.close();
        return result;
    }

    /**
     * Opens tasks.db at DATABASE_VERSION and owns the tasks_table schema, in which dates, priority
     * and the sync flags are all TEXT columns.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        // SQL Statement to create the tasks table.
        private static final String SQL_CREATE_TABLE = " CREATE TABLE tasks_table ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "raw_uri TEXT NOT NULL, "
                + "ctag TEXT, "
                + "description TEXT, "
                + "dtstamp TEXT, "
                + "dtstart TEXT, "
                + "due_date TEXT, "
                + "last_modified TEXT, "
                + "list_id INTEGER, "
                + "sequence TEXT, "
                + "rrule TEXT, "
                + "status INTEGER, "
                + "summary TEXT, "
                + "name TEXT, "
                + "priority TEXT, "
                + "completed TEXT, "
                + "percent_completed TEXT, "
                + "created TEXT, "
                + "sync_data_1 TEXT, "
                + "sync_data_2 TEXT, "
                + "sync_data_3 TEXT, "
                + "sync_data_4 TEXT, "
                + "sync_data_5 TEXT, "
                + "sync_data_6 TEXT, "
                + "sync_data_7 TEXT, "
                + ALARM_STATUS + " TEXT, "
                + DIRTY + " TEXT, "
                + NO_NOTIFY + " TEXT, "
                + "uuid TEXT NOT NULL);";

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);

        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when tasks.db has no tables yet, on first getWritableDatabase.
            db.execSQL(SQL_CREATE_TABLE);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every stored row is dropped and the table recreated empty with the current schema;
            // nothing is migrated.
            db.execSQL("DROP TABLE IF EXISTS tasks_table");
            onCreate(db);
        }
    }

}
