/*
 * Holds one task row from the tasks_table provider table and decides how it is shown. A task comes
 * from a provider Cursor read by column name, from a short constructor for new entries, or from a
 * Parcel read in the order writeToParcel writes it. getType picks a one-, two- or three-row layout
 * from which text fields are filled. getTaskTime sorts the due date into a TIME bucket against the
 * current time, and isOverdue combines the due date with completion. Date and text checks go to
 * Utilities, and repeat text goes to BaseRepeatModel.
 */
package com.dalnelia.tran.task.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.dalnelia.tran.calendar.util.Utilities;
import com.dalnelia.tran.task.repeat.BaseRepeatModel;

import java.util.Calendar;
import java.util.Date;

public class Task extends TaskAbstract implements BaseColumns,TypeRow, Parcelable,TaskTime{

    /**
     * Here the href column is named raw_uri, unlike ListTask's href column, and its value goes
     * into rawUri.
     */
    public static final String HREF = "raw_uri";
    public static final String LAST_MODIFIED = "last_modified";
    public static final String TABLE_NAME = "tasks_table";
    public static final String SEQUENCE = "sequence";
    public static final String COMPLETED = "completed";
    public static final String DUE_DATE = "due_date";
    public static final String STATUS = "status";
    public static final String DESCRIPTION = "description";
    public static final String RRULE = "rrule";
    public static final String DTSTAMP = "dtstamp";
    public static final String DTSTART = "dtstart";
    public static final String PRIORITY = "priority";
    public static final String CTAG = "ctag";
    public static final String NAME = "name";
    public static final String SUMMARY = "summary";
    public static final String UUID = "uuid";
    public static final String CREATED = "created";
    public static final String PERCENT_COMPLETED = "percent_completed";
    public static final String LIST_TASK_ID = "list_id";
    public static final String SYNC_DATA1 = "sync_data_1";
    public static final String SYNC_DATA2 = "sync_data_2";
    public static final String SYNC_DATA3 = "sync_data_3";
    public static final String SYNC_DATA4 = "sync_data_4";
    public static final String SYNC_DATA5 = "sync_data_5";
    public static final String SYNC_DATA6 = "sync_data_6";
    public static final String SYNC_DATA7 = "sync_data_7";
    public static final String SYNC_DATA8 = "sync_data_8";
    public static final String SYNC_DATA9 = "sync_data_9";
    public static final String SYNC_DATA10= "sync_data_10";
    /**
     * Frequency strings in the RRULE FREQ= form.
     */
    public static final String FREQ_DAILY = "FREQ=DAILY";
    public static final String FREQ_WEEKLY = "FREQ=WEEKLY";
    public static final String FREQ_MONTHLY= "FREQ=MONTHLY";
    public static final String FREQ_YEARLY = "FREQ=YEARLY";
    public static final String ONE_HUNDRED = "100";
    /**
     * Values stored in the status column are 1, 2 and 3. The Cursor constructor treats only 2,
     * _COMPLETED, as checked.
     */
    public static final int _NO_COMPLETED = 1;
    public static final int _COMPLETED = _NO_COMPLETED + 1;
    public static final int _NEED_ACTION = _COMPLETED + 1;
    /**
     * One minute in milliseconds, which is 60000.
     */
    public static final int ONE_MINUTE = 1000*60;
    public final static String AUTHORITY = "com.dalnelia.tran.calendar.tasks";
    public static final Uri BASE_URI = Uri.parse("content://"+ AUTHORITY +"/");
    public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI,TABLE_NAME);
    /**
     * No _ID column is listed, and the Cursor constructor reads none of the SYNC_DATA columns.
     */
    public static final String[] projections = {
            HREF,
            CTAG,
            NAME,
            LIST_TASK_ID,
            UUID,
            STATUS,
            CREATED,
            SUMMARY,
            LAST_MODIFIED,
            DTSTAMP,
            DTSTART,
            DUE_DATE,
            DESCRIPTION,
            COMPLETED,
            SEQUENCE,
            RRULE,
            PRIORITY,
            PERCENT_COMPLETED,
            SYNC_DATA1,
            SYNC_DATA2,
            SYNC_DATA3,
            SYNC_DATA4,
            SYNC_DATA5,
            SYNC_DATA6,
            SYNC_DATA7,
            SYNC_DATA8,
            SYNC_DATA9,
            SYNC_DATA10
    };

    /**
     * Column values are kept as the strings that were read. Dates stay in their stored text form
     * and are parsed only where needed, as in getTaskTime.
     */
    private String rawUri;
    private String cTag;
    private String name;
    private String uuid;
    private int status;
    private String created;
    private String summary;
    private String last_modified;
    private String dtstamp;
    private String dtstart;
    private String dueDate;
    private String description;
    private String completed;
    private String sequence;
    private String rrule;
    private String priority;
    private String percentCompleted;
    /**
     * Id of the owning list, read from the list_id column.
     */
    private int listTaskId;
    /**
     * Not read from the Cursor. Only setListTaskName or a Parcel fills it.
     */
    private String listTaskName;
    /**
     * Checked state for display. The Cursor constructor derives it from status, and setCheck
     * changes it without touching status.
     */
    private boolean check;

    /**
     * Builds a task not yet read from the provider. rawUri, ctag, name, the dates other than
     * dueDate, and percentCompleted stay null, status stays 0 and check stays false.
     */
    public Task(int listTaskId, String summary, String dueDate, String description, String priority, String uuid){
        this.listTaskId = listTaskId;
        this.summary = summary;
        this.dueDate = dueDate;
        this.description = description;
        this.priority = priority;
        this.uuid = uuid;
    }

    /**
     * Reads every listed column by name except the SYNC_DATA ones. The cursor must be on a row and
     * hold those columns.
     */
    public Task(Cursor cursor){
        rawUri = cursor.getString(cursor.getColumnIndex(HREF));
        cTag = cursor.getString(cursor.getColumnIndex(CTAG));
        name = cursor.getString(cursor.getColumnIndex(NAME));
        uuid = cursor.getString(cursor.getColumnIndex(UUID));
        status = cursor.getInt(cursor.getColumnIndex(STATUS));
        created = cursor.getString(cursor.getColumnIndex(CREATED));
        summary = cursor.getString(cursor.getColumnIndex(SUMMARY));
        last_modified = cursor.getString(cursor.getColumnIndex(LAST_MODIFIED));
        dtstamp = cursor.getString(cursor.getColumnIndex(DTSTAMP));
        dtstart = cursor.getString(cursor.getColumnIndex(DTSTART));
        dueDate = cursor.getString(cursor.getColumnIndex(DUE_DATE));
        description = cursor.getString(cursor.getColumnIndex(DESCRIPTION));
        completed = cursor.getString(cursor.getColumnIndex(COMPLETED));
        sequence = cursor.getString(cursor.getColumnIndex(SEQUENCE));
        rrule = cursor.getString(cursor.getColumnIndex(RRULE));
        priority = cursor.getString(cursor.getColumnIndex(PRIORITY));
        percentCompleted = cursor.getString(cursor.getColumnIndex(PERCENT_COMPLETED));
        listTaskId = cursor.getInt(cursor.getColumnIndex(LIST_TASK_ID));
        // Only status 2 counts as checked. Status 1, 3 or any other value leaves check false.
        if(status == _COMPLETED){
            check =true;
        }else{
            check = false;
        }
    }

    public int getListTaskId() {
        return listTaskId;
    }

    public void setListTaskId(int listTaskId) {
        this.listTaskId = listTaskId;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getPercentCompleted() {
        return percentCompleted;
    }

    public void setPercentCompleted(String percentCompleted) {
        this.percentCompleted = percentCompleted;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public String getRawUri() {
        return rawUri;
    }

    public void setRawUri(String rawUri) {
        this.rawUri = rawUri;
    }

    public String getcTag() {
        return cTag;
    }

    public void setcTag(String cTag) {
        this.cTag = cTag;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * status has no setter, so it changes only through the Cursor or Parcel constructors.
     */
    public int getStatus() {
        return status;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getLast_modified() {
        return last_modified;
    }

    public void setLast_modified(String last_modified) {
        this.last_modified = last_modified;
    }

    public String getDtstamp() {
        return dtstamp;
    }

    public void setDtstamp(String dtstamp) {
        this.dtstamp = dtstamp;
    }

    public String getDtstart() {
        return dtstart;
    }

    public void setDtstart(String dtstart) {
        this.dtstart = dtstart;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCompleted() {
        return completed;
    }

    public void setCompleted(String completed) {
        this.completed = completed;
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public String getRrule() {
        return rrule;
    }

    public void setRrule(String rrule) {
        this.rrule = rrule;
    }
    /**
     * Delegates to Utilities.isTextAvailble. getType calls it for summary, description and
     * dueDate.
     */
    public boolean validate(String txt){
        return Utilities.isTextAvailble(txt);
    }

    /**
     * Only the exact string 100 counts as complete: null, 99 or 100.0 do not.
     */
    public boolean isComplete(){
        return ONE_HUNDRED.equals(percentCompleted);
    }

    @Override
    public int getType() {
        // Three rows need summary, description and due date all present and the task not complete.
        // A task with all three but percentCompleted 100 falls through to TWO_ROW.
        if(validate(summary)&&validate(description)&&!isComplete()&&validate(dueDate)){
            return THREE_ROW;
        }
        // Two rows need a summary plus a description or a due date. Without a summary the result
        // is ONE_ROW, whatever else is set.
        if(validate(summary)&&(validate(description)||validate(dueDate))){
            return TWO_ROW;
        }
        return ONE_ROW;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match Task(Parcel).
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(rawUri);
        parcel.writeString(cTag);
        parcel.writeString(name);
        parcel.writeString(uuid);
        parcel.writeInt(status);
        parcel.writeString(created);
        parcel.writeString(summary);
        parcel.writeString(last_modified);
        parcel.writeString(dtstamp);
        parcel.writeString(dtstart);
        parcel.writeString(dueDate);
        parcel.writeString(description);
        parcel.writeString(completed);
        parcel.writeString(sequence);
        parcel.writeString(rrule);
        parcel.writeString(priority);
        parcel.writeString(percentCompleted);
        parcel.writeInt(listTaskId);
        parcel.writeString(listTaskName);
        // check travels as an int, 1 for true and 0 for false, and is read back by comparing with
        // 1.
        parcel.writeInt(check ? 1 : 0);
    }

    public static final Creator<Task> CREATOR = new Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel in) {
            return new Task(in);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };

    /**
     * Unlike the Cursor path, this restores listTaskName and check as they were written.
     */
    protected Task(Parcel in) {
        rawUri = in.readString();
        cTag = in.readString();
        name = in.readString();
        uuid = in.readString();
        status = in.readInt();
        created = in.readString();
        summary = in.readString();
        last_modified = in.readString();
        dtstamp = in.readString();
        dtstart = in.readString();
        dueDate = in.readString();
        description = in.readString();
        completed = in.readString();
        sequence = in.readString();
        rrule = in.readString();
        priority = in.readString();
        percentCompleted = in.readString();
        listTaskId = in.readInt();
        listTaskName = in.readString();
        check = in.readInt() == 1;
    }

    public void setSnooze(Context context){
        if(!TextUtils.isEmpty(getDueDate())){

        }
    }

    /**
     * Checks run in order, so any time today is TODAY, even one already past. calendar holds the
     * current time and dueCalendar holds the due date.
     */
    public TIME getTaskTime() {
        Calendar calendar = Calendar.getInstance();
        Date curDate = calendar.getTime();
        // A null or empty dueDate returns NO_DATE before any parsing.
        if(TextUtils.isEmpty(dueDate)){
            return TIME.NO_DATE;
        }
        // Utilities parses dueDate as iCalendar time.
        Date date = Utilities.getDateFromICalTime(dueDate);
        Calendar dueCalendar = Calendar.getInstance();
        dueCalendar.setTime(date);
        if(Utilities.isToday(date)){
            return TIME.TODAY;
        }
        // Calendar.MONTH is zero-based, so January is 0 and December is 11.
        int nowMonth = calendar.get(Calendar.MONTH);
        int nowYear = calendar.get(Calendar.YEAR);
        // A past date that is not today is OVERDUE, whatever the task's completion.
        if(curDate.after(date)){
            return TIME.OVERDUE;
        }else if(curDate.before(date)){
            //If have due date in same year
            if(nowYear == dueCalendar.get(Calendar.YEAR)){
                //If this day is tomorrow
                if(calendar.get(Calendar.DAY_OF_YEAR)==dueCalendar.get(Calendar.DAY_OF_YEAR)-1){
                    // Within the same year, the due day of year must be exactly one higher. Now on
                    // day 69 with the task due on day 70 gives TOMORROW. A due date of 1 January
                    // seen on 31 December fails the year test and becomes LATER.
                    return TIME.TOMORROW;
                }
                //If this week equal with duedate week
                else if(calendar.get(Calendar.WEEK_OF_YEAR)==dueCalendar.get(Calendar.WEEK_OF_YEAR)){
                    // Compares WEEK_OF_YEAR from the default-locale Calendar, so where a week
                    // starts depends on that locale.
                    return TIME.THIS_WEEK;
                }
                //If this week is last week, has due date on next week
                else if(calendar.get(Calendar.WEEK_OF_YEAR)==dueCalendar.get(Calendar.WEEK_OF_YEAR)-1){
                    // This is checked after THIS_WEEK and before THIS_MONTH, so a date next week
                    // in the same month gives NEXT_WEEK, not THIS_MONTH.
                    return TIME.NEXT_WEEK;
                }
               //If due date on this month
                else if(nowMonth==dueCalendar.get(Calendar.MONTH)){
                    return TIME.THIS_MONTH;
                }
                //If due date on next Month
                else if(calendar.get(Calendar.MONTH)==dueCalendar.get(Calendar.MONTH)-1){
                    // The month index must be one higher in the same year: now 2 (March) with the
                    // task due in 3 (April) gives NEXT_MONTH.
                    return TIME.NEXT_MONTH;
                }
            }
            // Any future date in a later year, or later this year but beyond next month, lands
            // here.
            return TIME.LATER;
        }
        // Reached only when the parsed date is neither after nor before now and was not reported
        // as today.
        return TIME.NO_DATE;
    }

    /**
     * True when the due date is no longer to come and the task is not complete (isComplete).
     */
    public boolean isOverdue() {
        // A null or empty due date never counts as overdue.
        if(TextUtils.isEmpty(dueDate)){
           return false;
        }
        // Utilities.isFurure makes the date test, and a task with percentCompleted 100 is never
        // overdue.
        if(!Utilities.isFurure(dueDate)&&!isComplete()){
           return true;
        }
        return false;
    }

    public String getListTaskName() {
        return listTaskName;
    }

    public void setListTaskName(String listTaskName) {
        this.listTaskName = listTaskName;
    }

    public String getTextRRule(Context context){
        // Builds a new BaseRepeatModel from rrule and dueDate on each call and returns its text
        // for the given context.
        BaseRepeatModel baseRepeatModel = new BaseRepeatModel(getRrule(),getDueDate());
        return baseRepeatModel.getTextRRule(context);
    }
}
