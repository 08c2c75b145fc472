/*
 * Models one task list from the list_table provider table. Through the type field it also models
 * entries that are not lists: an account entry, or an entry with only a display name and an icon
 * id. A list is built from a provider Cursor, from field values, or from a Parcel, which writes
 * and reads five fields in one fixed order. The static column names, projection array and content
 * URIs give queries one shared set of names. DIRTY reuses the sync_data_1 column to mark lists
 * pending as new, edited or deleted.
 */
package com.dalnelia.tran.task.model;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

public class ListTask implements BaseColumns, Parcelable{

    /**
     * Local row id. Only the six-argument constructor and setId assign it, so a list read from a
     * Cursor or a Parcel keeps 0.
     */
    private int id;
    public static final String TABLE_NAME = "list_table";
    public static final String HREF = "href";
    public static final String COLOR = "color";
    public static final String RAW_COLOR = "raw_color";
    public static final String DISPLAY_NAME = "displayName";
    public static final String CTAG = "ctag";
    public static final String ACCOUNT = "account";
    public static final String SYNC_DATA1 = "sync_data_1";
    public static final String SYNC_DATA2 = "sync_data_2";
    public static final String SYNC_DATA3 = "sync_data_3";
    public static final String SYNC_DATA4 = "sync_data_4";
    public static final String SYNC_DATA5 = "sync_data_5";
    public static final int ACCOUNT_TYPE = 0;
    public static final int TASK_TYPE = 1;
    public static final int SCHEDULE_TYPE = 2;
    public static final int SETTINGS_TYPE = 3;
    private String href;
    private int color;
    private String displayName;
    private String ctag;
    private String rawColor;
    private String account;
    public final static String AUTHORITY = "com.dalnelia.tran.calendar.list";
    public static final Uri BASE_URI = Uri.parse("content://"+ AUTHORITY +"/");
    public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI,TABLE_NAME);
    /**
     * Defaults to TASK_TYPE. Only the account constructor and the three-argument constructor
     * choose another value, and there is no setter.
     */
    private int type = TASK_TYPE;
    private int resIconId;

    /**
     * Same column name as SYNC_DATA1, so the dirty flag lives in sync_data_1, and projections
     * lists that column under this name.
     */
    public static final String DIRTY = "sync_data_1";
    /**
     * Dirty values stored in that column: 1 for new, 2 for edited, 3 for deleted.
     */
    public static final int DIRTY_NEW = 1;
    public static final int DIRTY_EDIT = DIRTY_NEW + 1;
    public static final int DIRTY_DELETE = DIRTY_EDIT + 1;

    /**
     * Sets the column order of query results that use this array. The Cursor constructor looks
     * columns up by name, so it only needs the named columns to be present.
     */
    public static final String[] projections = {
            _ID,
            HREF,
            COLOR,
            DISPLAY_NAME,
            ACCOUNT,
            CTAG,
            RAW_COLOR,
            DIRTY,
            SYNC_DATA2,
            SYNC_DATA3,
            SYNC_DATA4,
            SYNC_DATA5
    };

    /**
     * Reads href, color, display name, ctag, raw color and account by column name. _ID is not
     * read, so id stays 0 and type stays TASK_TYPE. The cursor must already be positioned on a
     * row.
     */
    public ListTask(Cursor cursor){
        href = cursor.getString(cursor.getColumnIndex(HREF));
        color = cursor.getInt(cursor.getColumnIndex(COLOR));
        displayName = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
        ctag = cursor.getString(cursor.getColumnIndex(CTAG));
        rawColor = cursor.getString(cursor.getColumnIndex(RAW_COLOR));
        account = cursor.getString(cursor.getColumnIndex(ACCOUNT));
    }

    /**
     * Builds an account entry. Only account is set, and type becomes ACCOUNT_TYPE.
     */
    public ListTask(String account){
        this.account = account;
        type = ACCOUNT_TYPE;
    }

    public ListTask(String href,int color,String displayName,String ctag,int id,String account){
        this.href = href;
        this.color = color;
        this.displayName = displayName;
        this.ctag = ctag;
        this.id = id;
        this.account = account;
        type = TASK_TYPE;
    }


    /**
     * Builds an entry with no href or account. Type is taken as given, for example SCHEDULE_TYPE
     * or SETTINGS_TYPE.
     */
    public ListTask(String displayName,int resIconId,int type){
        this.type = type;
        this.displayName = displayName;
        this.resIconId = resIconId;
    }

    public int getResIconId(){
        return resIconId;
    }

    public int getId(){
        return id;
    }

    /**
     * Gives each list two loader ids: id itself when isShow is true, and id + 10 otherwise. For
     * example, list 3 yields 3 or 13.
     */
    public int getLoaderId(boolean isShow){
        if(isShow){
            return id;
        }
        return id + 10;
    }

    public String getRawColor(){
        return rawColor;
    }

    public void setRawColor(String rawColor){
        this.rawColor = rawColor;
    }

    public void setId(int id){
        this.id = id;
    }

    public String getAccount(){
        return account;
    }

    public int getType(){
        return type;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getCtag() {
        return ctag;
    }

    public void setCtag(String ctag) {
        this.ctag = ctag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes five fields in the order the private Parcel constructor reads them. id, type,
        // rawColor and resIconId are not written, so an unparceled list has id 0, TASK_TYPE and a
        // null raw color.
        parcel.writeString(href);
        parcel.writeInt(color);
        parcel.writeString(displayName);
        parcel.writeString(ctag);
        parcel.writeString(account);
    }

    /**
     * Splits href on slashes and returns the fourth piece plus a trailing slash. For /a/b/c/d the
     * pieces are empty, a, b, c and d, which gives c/. An href with fewer than four pieces throws
     * ArrayIndexOutOfBoundsException, and a null href throws NullPointerException.
     */
    public String getUUID() {
        return getHref().split("/")[3]+"/";
    }

    public static final  Creator<ListTask> CREATOR = new Creator<ListTask>() {
        @Override
        public ListTask createFromParcel(Parcel source) {
            return new ListTask(source);
        }

        @Override
        public ListTask[] newArray(int size) {
            return new ListTask[size];
        }
    };

    /**
     * Reads back the five fields in writeToParcel order. The field initializer leaves type at
     * TASK_TYPE.
     */
    private ListTask (Parcel source){
        href = source.readString();
        color = source.readInt();
        displayName = source.readString();
        ctag = source.readString();
        account = source.readString();
    }


}
