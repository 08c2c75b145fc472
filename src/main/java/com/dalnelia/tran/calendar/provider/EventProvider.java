package com.dalnelia.tran.calendar.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CalendarContract.Events;

import com.dalnelia.tran.calendar.model.DirtyEvents;
import com.dalnelia.tran.calendar.model.DurWrapper;
import com.dalnelia.tran.calendar.model.EventWrapper;
import com.dalnelia.tran.calendar.model.ParseVEvents;
import com.dalnelia.tran.calendar.syncing.ImportIcalFileService;
import com.dalnelia.tran.calendar.util.Contanst;
import com.dalnelia.tran.calendar.util.Log;
import com.dalnelia.tran.calendar.util.Utilities;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.UUID;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Clazz;
import net.fortuna.ical4j.model.property.Created;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStamp;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.ExRule;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.RDate;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.RecurrenceId;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;

/**
 * Builds its sync-adapter URIs through the three-argument asSyncAdapter and getAccountType that it
 * inherits from CalendarProvider.
 */
public class EventProvider extends CalendarProvider
{
	/**
	 * Created lazily by getInstance, so the Context given on the first call is the one kept for
	 * the life of the process.
	 */
	private static EventProvider instance;
	private Context context;
	/**
	 * Static and overwritten on every getInstance call, even when the instance already exists, so
	 * the one-argument asSyncAdapter and the ORGANIZER written on insert follow the most recent
	 * caller's user.
	 */
	private static String userName;


	/**
	 * These aliases map the sync fields onto the platform's sync columns: _SYNC_ID holds the event
	 * UUID, and SYNC_DATA1 to SYNC_DATA5 and SYNC_DATA7 hold the raw URI, etag, last-modified
	 * text, recurrence id, offline flag and recurrence list.
	 */
	public static final String EVENT_UUID = Events._SYNC_ID;
	public static final String RAW_URI = Events.SYNC_DATA1; //SYNC DATA
	public static final String ETAG = Events.SYNC_DATA2;
	public static final String LAST_MODIFIED_TIME = Events.SYNC_DATA3;
	public static final String RECURRENCE_ID = Events.SYNC_DATA4;
	public static final String OFF_LINE = Events.SYNC_DATA5;
	/**
	 * Holds the recurrence list from ParseVEvents.getRecurrene. creatICalendar strips this text
	 * out of EXDATE before exporting it.
	 */
	public static final String RECURRENCES_LIST = Events.SYNC_DATA7;

	/**
	 * Parsed again on each call. It refers to the same table as Events.CONTENT_URI, which some
	 * methods use instead.
	 */
	private static final String EventUri = "content://com.android.calendar/events";

	/**
	 * The ctx argument is used only when the instance is first created. The userName argument
	 * replaces the shared static name on every call.
	 */
	public static EventProvider getInstance(Context ctx, String userName)
	{
		EventProvider.userName = userName;

		if (instance == null)
		{
			instance = new EventProvider(ctx, userName);
		}
		return instance;
	}

	private EventProvider(Context ctx, String userName)
	{
		super(ctx);
		context = ctx;
		EventProvider.userName = userName;
	}

	/**
	 * Matches only master rows (ORIGINAL_ID IS NULL) with this sync id, deleted or not. If several
	 * match, the _ID of the last row returned wins, and 0 means none was found.
	 */
	public long getEventIdBySyncId(String mSyncId)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		long result = 0;
		String selection = EVENT_UUID + " = ? AND " +
				Events.ORIGINAL_ID + " IS NULL ";
		Uri syncUri = asSyncAdapter(Uri.parse(EventUri), userName, getAccountType());
		Cursor cur = mContentResolver.query(syncUri, null, selection, new String[]{mSyncId}, null);

		while (cur.moveToNext())
		{
			result = cur.getLong(cur.getColumnIndex(BaseColumns._ID));
		}
		cur.close();
		return result;
	}

	/**
	 * Unlike getEventIdBySyncId, this also matches exception rows but skips rows flagged DELETED.
	 * The "0" argument is bound as text against the DELETED column, and 0 is returned when nothing
	 * matches.
	 */
	public long getEventIdByUUID(String mEventUuid)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		long result = 0;
		String selection = EVENT_UUID + " = ? AND " +
				Events.DELETED + " = ?";
		Uri syncUri = asSyncAdapter(Uri.parse(EventUri));
		String[] projections = {BaseColumns._ID};
		Cursor cur = mContentResolver.query(syncUri, projections, selection, new String[]{mEventUuid, String.valueOf(0)}, null);


		while (cur.moveToNext())
		{
			result = cur.getLong(cur.getColumnIndex(BaseColumns._ID));
		}
		cur.close();
		return result;
	}

	/**
	 * Collects the stored RECURRENCE_ID text of every exception row whose ORIGINAL_SYNC_ID is this
	 * UUID. Entries can be null for exceptions that never had a recurrence id stored, and the list
	 * is empty when there are no exceptions.
	 */
	public ArrayList<String> getListEventRecurreceIdByUUID(String mEventUuid, String mUsername, String mAccountType)
	{
		ArrayList<String> list = new ArrayList<String>();
		ContentResolver mContentResolver = context.getContentResolver();

		String selection = "((" + Events.ORIGINAL_SYNC_ID + "  = ? ) AND ( " + Events.ORIGINAL_ID + " is not null))";
		Uri syncUri = asSyncAdapter(Uri.parse(EventUri), mUsername, mAccountType);
		Cursor cur = mContentResolver.query(syncUri, null, selection, new String[]{mEventUuid}, null);

		while (cur.moveToNext())
		{
			String result = cur.getString(cur.getColumnIndex(EventProvider.RECURRENCE_ID));
			list.add(result);
		}
		cur.close();
		return list;
	}

	/**
	 * Returns the sync ids of the calendar's live master events. Exception rows are left out
	 * because their own sync ids are random UUIDs (see putEventFields), not the master UID.
	 */
	public ArrayList<String> getListEventUUIDEventCalendar(long mCalendarId, String mUserName, String mAccountType)
	{
		ArrayList<String> list = new ArrayList<String>();
		ContentResolver mContentResolver = context.getContentResolver();
		String selection = Events.CALENDAR_ID + " = ? AND " +
				Events.ORIGINAL_ID + " IS NULL AND " +
				Events.DELETED + " = 0";
		Uri syncUri = asSyncAdapter(Uri.parse(EventUri), mUserName, mAccountType);
		Cursor cur = mContentResolver.query(syncUri, null, selection, new String[]{String.valueOf(mCalendarId)}, null);
		while (cur.moveToNext())
		{
			String result = cur.getString(cur.getColumnIndex(EventProvider.EVENT_UUID));
			list.add(result);
		}
		cur.close();
		return list;
	}

	/**
	 * Matches on sync id alone, with no ORIGINAL_ID or DELETED filter. Because no sort order is
	 * given, when several rows share the id the result is whichever row the cursor returns last.
	 */
	public long getOriginalEventIdBySyncId(String mSyncId, String mUserName, String mAccountType)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		long result = 0;
		String selection = "(" + EVENT_UUID + " = ?)";
		Uri syncUri = asSyncAdapter(Uri.parse(EventUri), mUserName, mAccountType);
		Cursor cur = mContentResolver.query(syncUri, null, selection, new String[]{mSyncId}, null);

		while (cur.moveToNext())
		{
			result = cur.getLong(cur.getColumnIndex(BaseColumns._ID));
		}
		cur.close();
		return result;
	}

	/**
	 * Finds the exception row of a given master by the recurrence id text stored in SYNC_DATA4,
	 * not by ORIGINAL_INSTANCE_TIME. Returns 0 when no such child exists.
	 */
	public long getEventIdBySyncRecurrenceId(String mSyncRecurrenceId, long mOriginalId)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		long result = 0;
		String selection = "((" + RECURRENCE_ID + " = ?) AND (" +
				Events.ORIGINAL_ID + " = ?))";
		Uri syncUri = asSyncAdapter(Uri.parse(EventUri));
		Cursor cur = mContentResolver.query(syncUri, new String[]{BaseColumns._ID}, selection, new String[]{String.valueOf(mSyncRecurrenceId), String.valueOf(mOriginalId)}, null);

		while (cur.moveToNext())
		{
			result = cur.getLong(cur.getColumnIndex(BaseColumns._ID));
		}
		cur.close();
		return result;
	}


	/**
	 * Returns "" when no row matches, and null when the row exists but has no etag yet.
	 */
	public String getEvenEtagBySyncId(String mSyncId, String mUserName, String mAccountType)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		String result = "";
		String selection = "(" + EVENT_UUID + " = ?)";
		Uri syncUri = asSyncAdapter(Uri.parse(EventUri), mUserName, mAccountType);
		Cursor cur = mContentResolver.query(syncUri, null, selection, new String[]{mSyncId}, null);

		while (cur.moveToNext())
		{
			result = cur.getString(cur.getColumnIndex(ETAG));
		}
		cur.close();
		return result;
	}


	/**
	 * Writes only the offline flag of one row, through the sync-adapter URI built for the current
	 * user and account type.
	 */
	public void setOffLineById(long mId, int mOffline)
	{
		ContentValues mContentValue = new ContentValues();
		mContentValue.put(OFF_LINE, mOffline);
		Uri syncUri = asSyncAdapter(Uri.parse(EventUri), userName, getAccountType());
		ContentResolver cr = context.getContentResolver();
		cr.update(ContentUris.withAppendedId(syncUri, mId), mContentValue, null, null);
	}

	/**
	 * Reads back the flag written by setOffLineById and returns 0 when the row does not exist.
	 */
	public int getOfflineValueById(long mId)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		int result = 0;
		Uri syncUri = asSyncAdapter(Uri.parse(EventUri), userName, getAccountType());
		Cursor cur = mContentResolver.query(ContentUris.withAppendedId(syncUri, mId),
				new String[]{OFF_LINE}, null, null, null);
		while (cur.moveToNext())
		{
			result = cur.getInt(cur.getColumnIndex(OFF_LINE));
		}
		cur.close();
		return result;
	}


	/**
	 * Queries through the plain Events URI rather than the sync-adapter one. Returns "" when the
	 * id does not exist.
	 */
	public String getEvenUUIDByEventId(long mId)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		String result = "";
		Cursor cur = mContentResolver.query(ContentUris.withAppendedId(Events.CONTENT_URI, mId),
				null, null, null, null);

		while (cur.moveToNext())
		{
			result = cur.getString(cur.getColumnIndex(EVENT_UUID));
		}
		cur.close();
		return result;
	}

	/**
	 * Renders DTSTART, which is stored in milliseconds, as iCal date-time text in the row's own
	 * EVENT_TIMEZONE by calling Utilities.getICalTimeMiliSecondInCustomTimeZone.
	 */
	public String getEventStartDateByEventId(long mId)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		String result = "";
		Cursor cur = mContentResolver.query(ContentUris.withAppendedId(Events.CONTENT_URI, mId),
				null, null, null, null);

		while (cur.moveToNext())
		{
			String tz_id = cur.getString(cur.getColumnIndex(Events.EVENT_TIMEZONE));
			result = Utilities.getICalTimeMiliSecondInCustomTimeZone(cur.getLong(cur.getColumnIndex(Events.DTSTART)), tz_id, false);
		}
		cur.close();
		return result;
	}


	/**
	 * Builds a RECURRENCE-ID for exception row mId from its ORIGINAL_INSTANCE_TIME, using the time
	 * zone and all-day flag of the master row mOriginalId rather than those of the exception.
	 */
	public RecurrenceId createRecurrenceIdByEventId(long mId, long mOriginalId) throws ParseException
	{


		// getExdate queries the master row only to log its EXDATE. It has no effect on the result.
		Log.printLog("exdate  " + getExdate(mOriginalId));
		String tz_id = getColumns(mOriginalId, Events.EVENT_TIMEZONE);
		long originalInstanceTime = getOrigincalInstanceTime(mId);

		String start_date = Utilities.getICalTimeMiliSecondInCustomTimeZone(originalInstanceTime, tz_id, false);
		if (isAllDay(mOriginalId))
		{
			// For an all-day master, the date part before "T" is kept and the time part is
			// replaced by the time part of the current GMT time, so text shaped YYYYMMDDThhmmss
			// keeps its YYYYMMDD and gets the current clock time.
			String[] split = start_date.split("T");
			start_date = split[0] + "T" + Utilities.getCurrentIcalTimeGMT(true).split("T")[1];
		}

		TimeZoneRegistry mTimeZoneRegistry = TimeZoneRegistryFactory.getInstance().createRegistry();
		TimeZone mTimeZone = mTimeZoneRegistry.getTimeZone(tz_id);

		// The registry returns null for a zone id it does not know. In that case UTC is used so
		// that setTimeZone below always gets a zone.
		if (mTimeZone == null)
		{
			mTimeZone = mTimeZoneRegistry.getTimeZone("UTC");
		}

		RecurrenceId recurrenceId = new RecurrenceId(start_date);
		recurrenceId.setTimeZone(mTimeZone);
		return recurrenceId;
	}

	/**
	 * Unlike createRecurrenceIdByEventId, this reads the RECURRENCE_ID string already stored on
	 * the exception row, and derives it from ORIGINAL_INSTANCE_TIME only when none is stored.
	 */
	public RecurrenceId getRecurrenceIdByEventId(long mId, long mOriginalId) throws ParseException
	{


		Log.printLog("exdate  " + getExdate(mOriginalId));
		String tz_id = getColumns(mOriginalId, Events.EVENT_TIMEZONE);
		// getColumns returns null when the row exists but SYNC_DATA4 is empty, and only that case
		// falls back to computing the value from ORIGINAL_INSTANCE_TIME.
		String start_date = getColumns(mId, RECURRENCE_ID);
		if (start_date == null)
		{
			start_date = createRecurrenceIdByEventId(mId, mOriginalId).getValue();
		}

		RecurrenceId recurrenceId;
		// A timed master yields a DATE-TIME value in the master's zone, with UTC when the zone is
		// unknown. An all-day master yields a VALUE=DATE property.
		if (!isAllDay(mOriginalId))
		{

			TimeZoneRegistry mTimeZoneRegistry = TimeZoneRegistryFactory.getInstance().createRegistry();
			TimeZone mTimeZone = mTimeZoneRegistry.getTimeZone(tz_id);

			if (mTimeZone == null)
			{
				mTimeZone = mTimeZoneRegistry.getTimeZone("UTC");
			}

			recurrenceId = new RecurrenceId(start_date);
			recurrenceId.setTimeZone(mTimeZone);
		}
		else
		{
			// Only the date part is kept: a stored YYYYMMDDThhmmss becomes YYYYMMDD, and text with
			// no "T" is used whole.
			ParameterList mParameterList = new ParameterList();
			mParameterList.add(Value.DATE);
			String[] split1 = start_date.split("T");
			recurrenceId = new RecurrenceId(mParameterList, split1[0]);
		}
		return recurrenceId;
	}

	/**
	 * Reads the etag by row id through the plain URI. It gives "" when the row does not exist and
	 * null when no etag is stored.
	 */
	public String getEventEtagByEventId(long mId)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		String result = "";
		Cursor cur = mContentResolver.query(ContentUris.withAppendedId(Events.CONTENT_URI, mId),
				null, null, null, null);

		while (cur.moveToNext())
		{
			result = cur.getString(cur.getColumnIndex(ETAG));
		}
		cur.close();
		return result;
	}

	/**
	 * Returns the raw URI stored in SYNC_DATA1 by putCalendarAndEndFields or updateRawUriEvent.
	 */
	public String getEvenRawURIByEventId(long mId)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		String result = "";
		Cursor cur = mContentResolver.query(ContentUris.withAppendedId(Events.CONTENT_URI, mId),
				null, null, null, null);

		while (cur.moveToNext())
		{
			result = cur.getString(cur.getColumnIndex(RAW_URI));
		}
		cur.close();
		return result;
	}

	/**
	 * Sorts every dirty row of the account into buckets. Each id always goes to the dirty list,
	 * and then to exactly one of three more: rows flagged DELETED go to delete, rows with no etag
	 * go to new because they were never uploaded, and the rest go to change.
	 */
	public DirtyEvents getDirtyListEvent(String mAccountType, String mUserName)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		DirtyEvents eventList = new DirtyEvents();
		Cursor cur = mContentResolver.query(asSyncAdapter(Uri.parse(EventUri), mUserName, mAccountType),
				null, "((" + Events.DIRTY + " = ?) AND (" + Events.ACCOUNT_TYPE + " = ?))", new String[]{String.valueOf(1), mAccountType}, null);
		while (cur.moveToNext())
		{
			long id = (int) cur.getLong(cur.getColumnIndex(BaseColumns._ID));
			long delete = cur.getLong(cur.getColumnIndex(Events.DELETED));
			String etag = cur.getString(cur.getColumnIndex(ETAG));
			eventList.getDirty_events().add(id);
			if (delete == 1)
			{
				eventList.getDelete_events().add(id);
			}
			else if (etag == null)
			{
				eventList.getNew_events().add(id);
			}
			else if (delete == 0 && etag != null)
			{
				eventList.getChange_events().add(id);
			}

		}
		cur.close();
		return eventList;
	}


	/**
	 * Queries the plain events URI with no account or calendar filter, so it returns DELETED rows
	 * from every calendar this app can read.
	 */
	public ArrayList<Integer> getDeleteListEvent()
	{
		ArrayList<Integer> list = new ArrayList<Integer>();
		ContentResolver mContentResolver = context.getContentResolver();
		Cursor cur = mContentResolver.query(Uri.parse(EventUri),
				null, Events.DELETED + " = ?", new String[]{String.valueOf(1)}, null);
		while (cur.moveToNext())
		{
			int id = (int) cur.getLong(cur.getColumnIndex(BaseColumns._ID));
			Log.printLog("delete    " + id);
			list.add(id);
		}
		cur.close();
		return list;
	}


	/**
	 * Deletes through the plain URI, not as a sync adapter. CalendarContract handles such a delete
	 * by flagging the row deleted rather than removing it, which is why callers such as
	 * deleteEventAndChildEventByEventId clear the dirty flag afterwards.
	 */
	public void deleteEventByEventId(long mEventId)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		Uri deleteUri = ContentUris.withAppendedId(Events.CONTENT_URI, mEventId);
		mContentResolver.delete(deleteUri, null, null);
	}

	/**
	 * Deletes through the sync-adapter URI every row whose SYNC_DATA4 equals this text, across all
	 * masters.
	 */
	public void deleteEventByRecurrenceId(String mRec_Id)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		String selection = RECURRENCE_ID + " = ?";
		Uri syncUri = asSyncAdapter(Uri.parse(EventUri));
		mContentResolver.delete(syncUri, selection, new String[]{mRec_Id});
	}

	/**
	 * Removes every row whose own sync id matches. Exception rows carry random UUIDs and keep the
	 * master UID only in ORIGINAL_SYNC_ID, so they are not matched here.
	 */
	public void deleteEventByUID(String mUID)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		String selection = EVENT_UUID + " = ?";
		Uri syncUri = asSyncAdapter(Uri.parse(EventUri));
		mContentResolver.delete(syncUri, selection, new String[]{mUID});
	}


	/**
	 * Deletes each child exception before the master, and clears the dirty flag right after each
	 * delete so that the rows are not reported again by getDirtyListEvent.
	 */
	public void deleteEventAndChildEventByEventId(long mEventId)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		String selection = "(" + Events.ORIGINAL_ID + " = ?)";
		Uri syncUri = asSyncAdapter(Uri.parse(EventUri));
		Cursor cur = mContentResolver.query(syncUri, null, selection, new String[]{String.valueOf(mEventId)}, null);

		while (cur.moveToNext())
		{
			long id = cur.getLong(cur.getColumnIndex(BaseColumns._ID));
			deleteEventByEventId(id);
			clearDirtyFlag(id);
		}

		cur.close();
		Uri deleteUri = ContentUris.withAppendedId(Events.CONTENT_URI, mEventId);
		mContentResolver.delete(deleteUri, null, null);
		clearDirtyFlag(mEventId);
	}

	/**
	 * Returns the ids of live exceptions of a master, skipping DELETED rows. A zero id is never
	 * added.
	 */
	public ArrayList<Long> getEventIdByOriginalId(long mOriginalId)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		ArrayList<Long> mChilds = new ArrayList<Long>();

		String selection = Events.ORIGINAL_ID + " = ? AND " + Events.DELETED + " = 0";
		Uri syncUri = asSyncAdapter(Uri.parse(EventUri));
		Cursor cur = mContentResolver.query(syncUri, null, selection, new String[]{String.valueOf(mOriginalId)}, null);

		while (cur.moveToNext())
		{
			long result = cur.getLong(cur.getColumnIndex(BaseColumns._ID));
			if (result != 0)
			{
				mChilds.add(result);
			}
		}

		cur.close();


		return mChilds;
	}


	/**
	 * Returns 0 both for a master row, whose ORIGINAL_ID is NULL, and for an id that does not
	 * exist.
	 */
	public long getOriginalEventId(long mId)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		long result = 0;
		Cursor cur = mContentResolver.query(ContentUris.withAppendedId(Events.CONTENT_URI, mId),
				null, null, null, null);

		while (cur.moveToNext())
		{
			result = cur.getLong(cur.getColumnIndex(Events.ORIGINAL_ID));
		}
		cur.close();
		return result;
	}

	/**
	 * Returns the stored text as written by putEventFields or updateLastModifiedEvent, with no
	 * parsing.
	 */
	public String getEventLastModifiedByEventId(long mId)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		String result = "";
		Cursor cur = mContentResolver.query(ContentUris.withAppendedId(Events.CONTENT_URI, mId),
				null, null, null, null);

		while (cur.moveToNext())
		{
			result = cur.getString(cur.getColumnIndex(LAST_MODIFIED_TIME));
		}
		cur.close();
		return result;
	}


	/**
	 * True only when ALL_DAY is exactly 1. A missing row gives false.
	 */
	public boolean isAllDay(long mId)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		long result = 0;
		Cursor cur = mContentResolver.query(ContentUris.withAppendedId(Events.CONTENT_URI, mId),
				null, null, null, null);

		while (cur.moveToNext())
		{
			result = cur.getLong(cur.getColumnIndex(Events.ALL_DAY));
		}
		cur.close();

		return result == 1;
	}

	/**
	 * Returns the calendar a row belongs to, or 0 when the id does not exist.
	 */
	public long getCalendarIdEventId(long mEventId)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		long result = 0;
		Cursor cur = mContentResolver.query(ContentUris.withAppendedId(Events.CONTENT_URI, mEventId),
				null, null, null, null);

		while (cur.moveToNext())
		{
			result = cur.getLong(cur.getColumnIndex(Events.CALENDAR_ID));
		}
		cur.close();

		return result;
	}


	/**
	 * Inserts one row per VEvent in mParseVEvents.getEvents(), and attaches attendees and
	 * reminders to each. Returns the id of the last row inserted, or 0 when the list is empty.
	 */
	public long insertEvent(ParseVEvents mParseVEvents)
	{
		ArrayList<EventWrapper> ls_ContentValues = readEvents(mParseVEvents, userName);

		Uri syncUri = asSyncAdapter(Uri.parse(EventProvider.EventUri));
		ContentResolver mContentResolver = context.getContentResolver();
		long rc = 0;
		for (EventWrapper evt_wraper : ls_ContentValues)
		{
			Uri uri = mContentResolver.insert(syncUri, evt_wraper.getContentValues());
			// The provider returns the new row's URI, and its last path segment is the numeric
			// _ID.
			rc = Long.valueOf(uri.getLastPathSegment());
			processAtendeeAndReminder(rc, evt_wraper);
		}
		return rc;

	}

	/**
	 * Uses the calendar-id overload of putCalendarAndEndFields, so unlike
	 * insertEvent(ParseVEvents) no raw URI, etag, EXDATE or recurrence list is written.
	 */
	public void insertEvents(VEvent mVEvent, long mCalendarID)
	{
		ArrayList<EventWrapper> ls_ContentValues = readEvents(mVEvent, userName, mCalendarID);

		Uri syncUri = asSyncAdapter(Uri.parse(EventProvider.EventUri));
		ContentResolver mContentResolver = context.getContentResolver();
		for (EventWrapper evt_wraper : ls_ContentValues)
		{
			Uri uri = mContentResolver.insert(syncUri, evt_wraper.getContentValues());
			long eventId = Long.valueOf(uri.getLastPathSegment());
			processAtendeeAndReminder(eventId, evt_wraper);
		}
	}


	/**
	 * Inserts one exception row tied to master mOriginalId through ORIGINAL_ID, and returns the
	 * new row's id.
	 */
	public long inserteRecurrenceEvent(ParseVEvents mParseVEvents, VEvent evEvent, long mOriginalId)
	{
		EventWrapper mEventWrapper = readRecurrenceEvent(mParseVEvents, evEvent, userName, mOriginalId);
		Uri syncUri = asSyncAdapter(Uri.parse(EventProvider.EventUri));
		ContentResolver mContentResolver = context.getContentResolver();
		Uri uri = mContentResolver.insert(syncUri, mEventWrapper.getContentValues());
		long rc = Long.valueOf(uri.getLastPathSegment());
		processAtendeeAndReminder(rc, mEventWrapper);
		return rc;
	}

	/**
	 * Builds values with the private three-argument readRecurrenceEvent, which sets DELETED to 0
	 * and leaves ORIGINAL_ID out, so the row's link to its master is left as it was.
	 */
	public void updateRecurrenceEvent(long mId, ParseVEvents mParseVEvents, VEvent evEvent)
	{
		EventWrapper mEventWrapper = readRecurrenceEvent(mParseVEvents, evEvent, userName);
		Uri syncUri = asSyncAdapter(Uri.parse(EventProvider.EventUri));
		ContentResolver mContentResolver = context.getContentResolver();
		mContentResolver.update(ContentUris.withAppendedId(syncUri, mId), mEventWrapper.getContentValues(), null, null);
		processAtendeeAndReminder(mId, mEventWrapper);
	}

	/**
	 * Same as the public four-argument readRecurrenceEvent, except that it writes DELETED 0
	 * instead of ORIGINAL_ID.
	 */
	private EventWrapper readRecurrenceEvent(ParseVEvents mParseVEvents, VEvent evEvent, String mUserName)
	{
		ContentValues ct = new ContentValues();
		ct.put(Events.ORGANIZER, mUserName);
		ct.put(Events.DELETED, 0);
		putEventFields(ct, evEvent);
		putCalendarAndEndFields(ct, mParseVEvents, evEvent);
		return new EventWrapper(evEvent, ct);
	}

	/**
	 * Inserts either the master event or the first event of the list, as chosen by readEvent, and
	 * returns the new row id.
	 */
	public long insertEvent(ParseVEvents mParseVEvents, boolean isOriginalEvent)
	{

		EventWrapper mEventWrapper = readEvent(mParseVEvents, userName, isOriginalEvent);
		Uri syncUri = asSyncAdapter(Uri.parse(EventProvider.EventUri));
		ContentResolver mContentResolver = context.getContentResolver();
		Uri uri = mContentResolver.insert(syncUri, mEventWrapper.getContentValues());
		long rc = Long.valueOf(uri.getLastPathSegment());
		processAtendeeAndReminder(rc, mEventWrapper);
		return rc;
	}


	/**
	 * Stamps the row with the current GMT time in iCal text form, the same format read back as
	 * DTSTAMP by creatICalendar.
	 */
	public void updateLastModifiedEvent(long mId, String mUsername, String mAccountType)
	{
		Uri syncUri = asSyncAdapter(Uri.parse(EventProvider.EventUri), mUsername, mAccountType);
		ContentResolver mContentResolver = context.getContentResolver();

		ContentValues cs = new ContentValues();

		cs.put(EventProvider.LAST_MODIFIED_TIME, Utilities.getCurrentIcalTimeGMT(true));
		mContentResolver.update(ContentUris.withAppendedId(syncUri, mId), cs, null, null);


	}

	/**
	 * Same as the three-argument overload, but stores the caller's text unchanged, for example a
	 * value taken from the server.
	 */
	public void updateLastModifiedEvent(long mId, String mUsername, String mAccountType, String last_update_time)
	{
		Uri syncUri = asSyncAdapter(Uri.parse(EventProvider.EventUri), mUsername, mAccountType);
		ContentResolver mContentResolver = context.getContentResolver();

		ContentValues cs = new ContentValues();
		cs.put(EventProvider.LAST_MODIFIED_TIME, last_update_time);
		mContentResolver.update(ContentUris.withAppendedId(syncUri, mId), cs, null, null);
	}

	/**
	 * Writes SYNC_DATA1 for one row through the sync-adapter URI built for the given user and
	 * account type.
	 */
	public void updateRawUriEvent(long mId, String mUsername, String mAccountType, String mRawUri)
	{
		Uri syncUri = asSyncAdapter(Uri.parse(EventProvider.EventUri), mUsername, mAccountType);
		ContentResolver mContentResolver = context.getContentResolver();

		ContentValues cs = new ContentValues();
		cs.put(EventProvider.RAW_URI, mRawUri);
		mContentResolver.update(ContentUris.withAppendedId(syncUri, mId), cs, null, null);
	}

	/**
	 * Uses the one-argument asSyncAdapter, so the URI carries the shared static user name rather
	 * than one passed in.
	 */
	public void updateEventEtag(long mId, String mEtag)
	{
		Uri syncUri = asSyncAdapter(Uri.parse(EventProvider.EventUri));
		ContentResolver mContentResolver = context.getContentResolver();

		ContentValues cs = new ContentValues();
		cs.put(EventProvider.ETAG, mEtag);
		mContentResolver.update(ContentUris.withAppendedId(syncUri, mId), cs, null, null);
	}

	/**
	 * Stores recurrence id text in SYNC_DATA4, which getRecurrenceIdByEventId prefers over one
	 * computed from ORIGINAL_INSTANCE_TIME.
	 */
	public void updateEventRecurrenceId(long mId, String mRecurrenceID)
	{

		Uri syncUri = asSyncAdapter(Uri.parse(EventProvider.EventUri), userName, getAccountType());
		ContentResolver mContentResolver = context.getContentResolver();

		ContentValues cs = new ContentValues();
		cs.put(EventProvider.RECURRENCE_ID, mRecurrenceID);
		mContentResolver.update(ContentUris.withAppendedId(syncUri, mId), cs, null, null);
	}


	/**
	 * Stores 0 rather than NULL, so getOriginalEventId afterwards returns 0 for this row, just as
	 * it does for a master.
	 */
	public void clearOriginalId(long mId, String mUsername, String mAccountType)
	{
		Uri syncUri = asSyncAdapter(Uri.parse(EventProvider.EventUri), mUsername, mAccountType);
		ContentResolver mContentResolver = context.getContentResolver();

		ContentValues cs = new ContentValues();
		cs.put(Events.ORIGINAL_ID, 0);

		mContentResolver.update(ContentUris.withAppendedId(syncUri, mId), cs, null, null);
	}

	/**
	 * Replaces the row's own sync id, which the lookups by sync id and deleteEventByUID match on.
	 */
	public void updateSyncIdUUIDEvent(long mId, String mUUID)
	{

		Uri syncUri = asSyncAdapter(Uri.parse(EventProvider.EventUri));
		ContentResolver mContentResolver = context.getContentResolver();

		ContentValues cs = new ContentValues();
		cs.put(EVENT_UUID, mUUID);
		mContentResolver.update(ContentUris.withAppendedId(syncUri, mId), cs, null, null);
	}

	/**
	 * Replaces ORIGINAL_SYNC_ID, the field getListEventRecurreceIdByUUID uses to find the
	 * exceptions of a master UID.
	 */
	public void updateOriginalSyncIdUUIDEvent(long mId, String mUUID)
	{

		Uri syncUri = asSyncAdapter(Uri.parse(EventProvider.EventUri));
		ContentResolver mContentResolver = context.getContentResolver();

		ContentValues cs = new ContentValues();
		cs.put(Events.ORIGINAL_SYNC_ID, mUUID);
		mContentResolver.update(ContentUris.withAppendedId(syncUri, mId), cs, null, null);
	}

	/**
	 * Appends one date to the master's comma-separated EXDATE. With nothing stored the result is
	 * "X,", and stored "A," or "A" both become "A,X". No write happens when the text already
	 * contains the date, and because the test is a substring match, a date contained in a longer
	 * stored value also counts.
	 */
	public void updateExdateInOriginalEvent(long mEventId, String mExdate)
	{
		Uri syncUri = asSyncAdapter(Uri.parse(EventProvider.EventUri));
		ContentResolver mContentResolver = context.getContentResolver();
		// getExdate gives "" when the row is missing, and that value takes the branch that does
		// not end with ",", producing ",X".
		String mCurrentExdate = getExdate(mEventId);
		if (mCurrentExdate == null)
		{
			mCurrentExdate = mExdate + ",";
		}
		else
		{
			if (mCurrentExdate.contains(mExdate)) return;
			if (!mCurrentExdate.endsWith(","))
			{
				mCurrentExdate = mCurrentExdate + "," + mExdate;
			}
			else
			{
				mCurrentExdate += mExdate;
			}
		}


		ContentValues cs = new ContentValues();
		cs.put(Events.EXDATE, mCurrentExdate);
		mContentResolver.update(ContentUris.withAppendedId(syncUri, mEventId), cs, null, null);
	}

	/**
	 * Follows the same append rules as the two-argument overload but only fills cs, so the caller
	 * must write cs itself. When the date is already present, cs is left without EXDATE.
	 */
	public void updateExdateInOriginalEvent(ContentValues cs, long mEventId, String mExdate, String userName, String mAccountType)
	{

		String mCurrentExdate = getExdate(mEventId);
		if (mCurrentExdate == null)
		{
			cs.put(Events.EXDATE, mExdate + ",");
		}
		else if (!mCurrentExdate.contains(mExdate))
		{
			if (!mCurrentExdate.endsWith(","))
			{
				mCurrentExdate = mCurrentExdate + "," + mExdate;
			}
			else
			{
				mCurrentExdate += mExdate;
			}

			cs.put(Events.EXDATE, mCurrentExdate);
		}

	}


	/**
	 * Uses the shared static userName, so its result depends on the latest getInstance call.
	 */
	public Uri asSyncAdapter(Uri uri)
	{
		return super.asSyncAdapter(uri, userName, getAccountType());
	}

	/**
	 * Returns null when the row has no EXDATE and "" when the row does not exist.
	 * updateExdateInOriginalEvent handles those two cases differently.
	 */
	public String getExdate(long mEventId)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		String result = "";
		Cursor cur = mContentResolver.query(ContentUris.withAppendedId(Uri.parse(EventUri), mEventId),
				null, null, null, null);

		while (cur.moveToNext())
		{
			result = cur.getString(cur.getColumnIndex(Events.EXDATE));
		}
		cur.close();
		return result;
	}

	/**
	 * Reads any column of one row as a string through the plain URI. It returns "" for a missing
	 * row and null for a NULL column, and a column name unknown to the cursor gives index -1.
	 */
	public String getColumns(long mEventId, String mColumn)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		String result = "";
		Cursor cur = mContentResolver.query(ContentUris.withAppendedId(Uri.parse(EventUri), mEventId),
				null, null, null, null);

		while (cur.moveToNext())
		{
			result = cur.getString(cur.getColumnIndex(mColumn));
		}
		cur.close();
		return result;
	}

	/**
	 * Same as getColumns, except that the query goes through the sync-adapter URI of the current
	 * user.
	 */
	public String getColumnsAsSyncAdapter(long mEventId, String mColumn)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		String result = "";
		Cursor cur = mContentResolver.query(ContentUris.withAppendedId(asSyncAdapter(Uri.parse(EventUri)), mEventId), null, null, null, null);

		while (cur.moveToNext())
		{
			result = cur.getString(cur.getColumnIndex(mColumn));
		}
		cur.close();
		return result;
	}

	/**
	 * Milliseconds of the occurrence that an exception row replaces, or 0 when the row is missing.
	 * createRecurrenceIdByEventId formats this value.
	 */
	public long getOrigincalInstanceTime(long mEventId)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		long result = 0;
		Cursor cur = mContentResolver.query(ContentUris.withAppendedId(Uri.parse(EventUri), mEventId),
				null, null, null, null);

		while (cur.moveToNext())
		{
			result = cur.getLong(cur.getColumnIndex(Events.ORIGINAL_INSTANCE_TIME));
		}
		cur.close();
		return result;
	}


	/**
	 * Overwrites the row with values rebuilt from mParseVEvents, then replaces its attendees and
	 * reminders. Like readEvent, it is synchronized on the shared instance.
	 */
	public synchronized void updateEvent(long mEventId, ParseVEvents mParseVEvents, boolean isOriginalEvent)
	{
		EventWrapper mEventWrapper = readEvent(mParseVEvents, userName, isOriginalEvent);
		Uri syncUri = asSyncAdapter(Events.CONTENT_URI);
		ContentResolver mContentResolver = context.getContentResolver();
		mContentResolver.update(ContentUris.withAppendedId(syncUri, mEventId), mEventWrapper.getContentValues(), null, null);
		processAtendeeAndReminder(mEventId, mEventWrapper);

	}

	/**
	 * Builds one EventWrapper per VEvent, keeping the list order. The ContentValues hold no
	 * DELETED or ORIGINAL_ID, so exceptions in the list are inserted as unlinked rows.
	 */
	public ArrayList<EventWrapper> readEvents(ParseVEvents mParseVEvents, String mUserName)
	{
		ArrayList<EventWrapper> contentValues = new ArrayList<EventWrapper>();
		for (VEvent vEvent : mParseVEvents.getEvents())
		{
			Log.printLog(vEvent.toString());
			ContentValues ct = new ContentValues();
			ct.put(Events.ORGANIZER, mUserName);
			putEventFields(ct, vEvent);
			putCalendarAndEndFields(ct, mParseVEvents, vEvent);
			contentValues.add(new EventWrapper(vEvent, ct));
		}
		return contentValues;
	}

	/**
	 * Wraps a single VEvent into a one-element list, with CALENDAR_ID taken from mCalendarId
	 * rather than from a ParseVEvents.
	 */
	public ArrayList<EventWrapper> readEvents(VEvent mVEvent, String mUserName, long mCalendarId)
	{
		ArrayList<EventWrapper> contentValues = new ArrayList<EventWrapper>();

		Log.printLog(mVEvent.toString());
		ContentValues ct = new ContentValues();
		ct.put(Events.ORGANIZER, mUserName);
		putEventFields(ct, mVEvent);
		putCalendarAndEndFields(ct, mCalendarId, mVEvent);
		contentValues.add(new EventWrapper(mVEvent, ct));

		return contentValues;
	}


	/**
	 * Chooses either the master VEvent or the first parsed event. The chosen VEvent is kept in the
	 * wrapper so that attendees and reminders can be derived from it later.
	 */
	public synchronized EventWrapper readEvent(ParseVEvents mParseVEvents, String mUserName, boolean isOriginalEvent)
	{
		ContentValues ct = new ContentValues();
		VEvent vEvent;

		// The master event carries the recurrence list in SYNC_DATA7. putCalendarAndEndFields
		// writes the same value again for both branches.
		if (isOriginalEvent)
		{
			vEvent = mParseVEvents.getOriginalEvent();
			ct.put(Events.SYNC_DATA7, mParseVEvents.getRecurrene());

		}
		else
		{
			// Throws IndexOutOfBoundsException when the parsed list is empty.
			vEvent = mParseVEvents.getEvents().get(0);
		}


		ct.put(Events.ORGANIZER, mUserName);
		putEventFields(ct, vEvent);
		putCalendarAndEndFields(ct, mParseVEvents, vEvent);

		return new EventWrapper(vEvent, ct);
	}


	/**
	 * Links the new row to its master through ORIGINAL_ID. RECURRENCE_ID, ORIGINAL_SYNC_ID and a
	 * fresh sync UUID come from putEventFields when the VEvent has a RECURRENCE-ID.
	 */
	public EventWrapper readRecurrenceEvent(ParseVEvents mParseVEvents, VEvent evEvent, String mUserName, long mOriginalId)
	{
		ContentValues ct = new ContentValues();

		ct.put(Events.ORGANIZER, mUserName);
		ct.put(Events.ORIGINAL_ID, mOriginalId);


		putEventFields(ct, evEvent);
		putCalendarAndEndFields(ct, mParseVEvents, evEvent);

		return new EventWrapper(evEvent, ct);
	}

	/**
	 * Copies title, description, location, start, time zone, last-modified, duration, alarm flag,
	 * identifiers and status into values. ALL_DAY is set here from the start date, but
	 * putCalendarAndEndFields sets it again from the end date.
	 */
	private synchronized void putEventFields(ContentValues values, VEvent vEvent)
	{
		if (vEvent.getSummary() != null)
		{
			values.put(Events.TITLE, vEvent.getSummary().getValue());
		}
		// Description field
		if (vEvent.getDescription() != null)
		{
			String event_url = "";


			// event_url is always empty, so the description is stored unchanged.
			values.put(Events.DESCRIPTION, vEvent.getDescription().getValue() + event_url);
		}
		if (vEvent.getLocation() != null)
			values.put(Events.EVENT_LOCATION, vEvent.getLocation().getValue());

		// a value of at most 8 characters is a date only (yyyyMMdd), i.e. an all-day event
		if (vEvent.getStartDate().getValue().length() < 9)
		{
			values.put(Events.ALL_DAY, 1);
			// An all-day start is converted to GMT milliseconds by Utilities and stored with
			// EVENT_TIMEZONE fixed to UTC.
			Long start = Utilities.getTimeMiliSecondInGMT(vEvent.getStartDate().getValue());
			values.put(Events.DTSTART, start);
			values.put(Events.EVENT_TIMEZONE, "UTC");

		}
		else
		{
			values.put(Events.ALL_DAY, 0);
			// A timed start keeps the zone from its TZID, or the device default when the date has
			// none, and its absolute instant in milliseconds.
			if (vEvent.getStartDate().getTimeZone() != null)
				values.put(Events.EVENT_TIMEZONE, vEvent.getStartDate().getTimeZone().getID());
			else
				values.put(Events.EVENT_TIMEZONE, java.util.TimeZone.getDefault().getID());
			values.put(Events.DTSTART, vEvent.getStartDate().getDate().getTime());
		}

		// LAST-MODIFIED is preferred, and DTSTAMP is used only when LAST-MODIFIED is missing. With
		// neither, SYNC_DATA3 is not written.
		if (vEvent.getLastModified() != null)
		{
			values.put(LAST_MODIFIED_TIME, vEvent.getLastModified().getValue());
		}
		else if (vEvent.getDateStamp() != null)
		{
			values.put(LAST_MODIFIED_TIME, vEvent.getDateStamp().getValue());
		}

		// A DURATION property is copied as is. Only recurring events without one get a duration
		// derived from DTEND minus DTSTART, and non-recurring events without DURATION get none
		// here.
		if (vEvent.getDuration() != null)
		{
			values.put(Events.DURATION, vEvent.getDuration().getValue());

		}
		else if (vEvent.getProperty(Contanst.RRULE) != null)
		{
			Dur dur;
			// Whole minutes, truncated, and made positive by Math.abs. For example a 90-minute
			// span, 5,400,000 ms / 60,000, gives Dur(0, 0, 90, 0).
			int minutes = (int) Math.abs((vEvent.getEndDate().getDate().getTime() - vEvent.getStartDate().getDate().getTime()) / (1000 * 60));
			dur = new Dur(0, 0, minutes, 0);
			values.put(Events.DURATION, new Duration(dur).getValue());

		}

		if (vEvent.getAlarms() != null && vEvent.getAlarms().size() > 0)
			values.put(Events.HAS_ALARM, 1);
		else
			values.put(Events.HAS_ALARM, 0);

		// An exception instance gets a random UUID as its own sync id and keeps the master UID in
		// ORIGINAL_SYNC_ID, so it never collides with the master's sync id.
		if (vEvent.getRecurrenceId() != null)
		{
			values.put(EventProvider.RECURRENCE_ID, vEvent.getRecurrenceId().getValue());
			values.put(EVENT_UUID, UUID.randomUUID().toString());
			values.put(Events.ORIGINAL_SYNC_ID, vEvent.getUid().getValue());

		}
		else if (vEvent.getUid() != null)
		{
			// Masters store their UID after passing it through
			// ImportIcalFileService.replaceGoogle.
			values.put(EventProvider.EVENT_UUID, ImportIcalFileService.replaceGoogle(vEvent.getUid().getValue()));
		}

		// Called for its side effect of writing STATUS into values. The returned code is ignored.
		getStatus(values, vEvent);

	}


	/**
	 * Writes STATUS only when the VEvent has a STATUS property. A value other than CONFIRMED,
	 * CANCELLED or TENTATIVE is stored as -1.
	 */
	private int getStatus(ContentValues contentValue, VEvent mVEvent)
	{
		int result = -1;
		Property mProperty = mVEvent.getProperty(Property.STATUS);
		if (mProperty != null)
		{
			String value = mProperty.getValue();
			if (value.equals(Status.VEVENT_CONFIRMED.getValue()))
			{
				result = Events.STATUS_CONFIRMED;
			}
			else if (value.equals(Status.VEVENT_CANCELLED.getValue()))
			{
				result = Events.STATUS_CANCELED;
			}
			else if (value.equals(Status.VEVENT_TENTATIVE.getValue()))
			{
				result = Events.STATUS_TENTATIVE;
			}
			contentValue.put(Events.STATUS, result);
		}

		return result;
	}


	/**
	 * Writes no SYNC_DATA1, SYNC_DATA2, EXDATE or SYNC_DATA7, so rows inserted through
	 * insertEvents(VEvent, long) have no etag and count as new in getDirtyListEvent.
	 */
	private synchronized void putCalendarAndEndFields(ContentValues values, long mCalendarId, VEvent vEvent)
	{
		values.put(Events.CALENDAR_ID, mCalendarId);


		if (vEvent.getProperty(Contanst.RRULE) != null)
		{
			// The RRULE value is trimmed so that surrounding whitespace does not reach the
			// provider's recurrence parser.
			values.put(Events.RRULE, vEvent.getProperty(Contanst.RRULE).getValue().trim());

		}

		// As in the other overload, ALL_DAY set here overrides the value putEventFields derived
		// from the start date.
		if (vEvent.getEndDate().getValue().length() < 9)
		{
			values.put(Events.ALL_DAY, 1);
			values.put(Events.DTEND, Utilities.getTimeMiliSecondInGMT(vEvent.getEndDate().getValue()));
		}
		else
		{
			values.put(Events.ALL_DAY, 0);
			values.put(Events.DTEND, vEvent.getEndDate().getDate().getTime());

		}


	}

	private synchronized void putCalendarAndEndFields(ContentValues values, ParseVEvents mParseVEvents, VEvent vEvent)
	{
		// SYNC_DATA1 and SYNC_DATA2 are the RAW_URI and ETAG columns, set from the parsed server
		// response.
		values.put(Events.CALENDAR_ID, mParseVEvents.getCalendarId());
		values.put(Events.SYNC_DATA1, mParseVEvents.getRawUri());
		values.put(Events.SYNC_DATA2, mParseVEvents.getEtag());


		if (vEvent.getProperty(Contanst.RRULE) != null)
		{
			values.put(Events.RRULE, vEvent.getProperty(Contanst.RRULE).getValue().trim());

			// EXDATE is written only for recurring events, and only when the parsed exception
			// dates are not the empty string.
			if (!mParseVEvents.getExdates().equals(""))
			{
				values.put(Events.EXDATE, mParseVEvents.getExdates());
			}
		}

		// Written for every event, recurring or not.
		values.put(Events.SYNC_DATA7, mParseVEvents.getRecurrene());

		// This runs after putEventFields, so ALL_DAY is decided a second time from the end date,
		// and this value is the one kept. An all-day start paired with a timed end is stored as
		// ALL_DAY 0.
		if (vEvent.getEndDate().getValue().length() < 9)
		{
			values.put(Events.ALL_DAY, 1);
			values.put(Events.DTEND, Utilities.getTimeMiliSecondInGMT(vEvent.getEndDate().getValue()));
		}
		else
		{
			values.put(Events.ALL_DAY, 0);
			values.put(Events.DTEND, vEvent.getEndDate().getDate().getTime());

		}


	}


	/**
	 * Deletes before inserting, so repeated inserts or updates of the same event id replace its
	 * attendees and reminders instead of adding duplicates.
	 */
	private void processAtendeeAndReminder(long mEventId, EventWrapper mEventWrapper)
	{
		AttendeeProvider aPro = AttendeeProvider.getInstance(context);
		aPro.deleteAttendeeByEventId(mEventId);
		aPro.insertAttendee(aPro.getAttandees(mEventId, mEventWrapper.getvEvent()));

		ReminderProvider reminder = ReminderProvider.getInstance(context);
		reminder.deleteReminderByEventId(mEventId);
		reminder.insertReminder(reminder.getReminders(mEventWrapper.getvEvent(), mEventId));

	}


	/**
	 * Builds an iCalendar for one row. The query by event_id returns at most one row, and each row
	 * is built inside its own try, so a ParseException or NullPointerException leaves out that
	 * VEvent while the Calendar is still returned with only its PRODID, CALSCALE and VERSION.
	 */
	public synchronized Calendar creatICalendar(long event_id, long original_id, String mUUID)
	{
		ContentResolver mContent = context.getContentResolver();

		Cursor cur = mContent.query(ContentUris.withAppendedId(Events.CONTENT_URI, event_id),
				null, null, null, null);

		TimeZone timezone = null;
		Calendar mCalendar;
		mCalendar = new Calendar();
		// PRODID is the app's package name.
		mCalendar.getProperties().add(new ProdId(this.context.getPackageName()));
		mCalendar.getProperties().add(new CalScale("GREGORIAN"));
		mCalendar.getProperties().add(Version.VERSION_2_0);

		// A single registry serves the start zone, the end zone and the EXDATE zone of the row.
		TimeZoneRegistry mTimeZoneRegistry = TimeZoneRegistryFactory.getInstance().createRegistry();



		while (cur.moveToNext())
		{
			try
			{
				VEvent mVEvent = new VEvent();
				PropertyList vEventProperties = mVEvent.getProperties();

				long lngStart;
				String strTZStart;
				String strTZEnd;
				lngStart = cur.getLong(cur.getColumnIndex(Events.DTSTART));
				boolean allDay;
				if (cur.getInt(cur.getColumnIndex(Events.ALL_DAY)) == 1)
				{
					allDay = true;
				}
				else
				{
					allDay = false;
				}
				// trim() on a NULL EVENT_TIMEZONE throws NullPointerException, which the catch
				// below turns into a skipped VEvent.
				strTZStart = cur.getString(cur.getColumnIndex(Events.EVENT_TIMEZONE)).trim();

				// A start of 0 or less gets no DTSTART. The DTEND below is still written.
				if (lngStart > 0)
				{
					DtStart mDtStart = new DtStart();

					if (allDay)
					{
						Date dateStart = new Date();
						// All-day starts become DATE values. No zone is attached and no VTIMEZONE
						// is added.
						dateStart.setTime(lngStart);
						mDtStart.setDate(dateStart);
					}
					else
					{
						DateTime datetimeStart = new DateTime();
						datetimeStart.setTime(lngStart);
						mDtStart.setDate(datetimeStart);
						// timezone is shared by the rest of the row: DTEND may replace it, and
						// EXDATE values are formatted with whatever it holds by then.
						timezone = mTimeZoneRegistry.getTimeZone(strTZStart);

						if (timezone == null)
						{

							Log.printLog("can not registry time zone, get default :((((((");
							timezone = mTimeZoneRegistry.getTimeZone("GMT");

						}

						mDtStart.setTimeZone(timezone);
						// A VTIMEZONE component is added for each timed row so the exported TZID
						// can be resolved by readers.
						mCalendar.getComponents().add(timezone.getVTimeZone());


					}


					vEventProperties.add(mDtStart);
				}


				long lngEnd = cur.getLong(cur.getColumnIndex(Events.DTEND));

				strTZEnd = cur.getString(cur.getColumnIndex(Events.EVENT_END_TIMEZONE));
				// With no EVENT_END_TIMEZONE the end uses the start zone.
				if (strTZEnd == null)
				{
					strTZEnd = strTZStart;
				}

				// without an explicit end, derive it from the start and the duration
				if (lngEnd == 0)
				{

					String duration_str = cur.getString(cur.getColumnIndex(Events.DURATION));
					if (duration_str != null)
					{
						// DURATION text is parsed by ical4j into Dur and converted to milliseconds
						// by DurWrapper. For example "PT1H" with a start S gives an end of S plus
						// 3,600,000.
						Dur dur = new Dur(duration_str);
						long duration = new DurWrapper(dur).getMilisecond();
						lngEnd = cur.getLong(cur.getColumnIndex(Events.DTSTART)) + duration;
					}
				}


				DtEnd mDtEnd = new DtEnd();

				if (allDay)
				{
					Date dateEnd = new Date();
					dateEnd.setTime(lngEnd);
					mDtEnd.setDate(dateEnd);
				}
				else
				{
					DateTime datetimeEnd = new DateTime();
					datetimeEnd.setTime(lngEnd);
					mDtEnd.setDate(datetimeEnd);
					// A known end zone replaces the start zone. An unknown one keeps the start
					// zone if there was one.
					if (strTZEnd != null && mTimeZoneRegistry.getTimeZone(strTZEnd) != null)
					{
						timezone = mTimeZoneRegistry.getTimeZone(strTZEnd);
					}
					if (timezone != null)
					{
						mDtEnd.setTimeZone(timezone);
					}
				}


				vEventProperties.add(mDtEnd);

				// A non-zero original_id marks the row as an exception, and its RECURRENCE-ID
				// comes from getRecurrenceIdByEventId, which prefers the stored SYNC_DATA4 text.
				if (original_id != 0)
				{
					RecurrenceId mRec_Id = getRecurrenceIdByEventId(event_id, original_id);

					vEventProperties.add(mRec_Id);
				}

				Created mCreated = new Created();
				// CREATED is the export time, not a stored creation time.
				mCreated.setValue(Utilities.getCurrentIcalTimeGMT(true));
				vEventProperties.add(mCreated);
				// DTSTAMP is taken from the stored last-modified string. When getColumns returns
				// "" (no row) or null (none stored yet), the property is omitted.
				String timeStamp = getColumns(event_id, LAST_MODIFIED_TIME);
				if (timeStamp != null && !"".equals(timeStamp))
				{


					DtStamp mDtStamp = new DtStamp(timeStamp);

					vEventProperties.add(mDtStamp);
				}


				if (cur.getString(cur.getColumnIndex(Events.RRULE)) != null)
				{
					String strRrule = cur.getString(cur.getColumnIndex(Events.RRULE));
					if ((strRrule != null) && (!strRrule.equals("")))
					{
						RRule rrule = new RRule();
						rrule.setValue(strRrule);
						vEventProperties.add(rrule);

						if (cur.getString(cur.getColumnIndex(Events.EXDATE)) != null)
						{
							String strExdate = cur.getString(cur.getColumnIndex(Events.EXDATE));
							String[] exdates;

							// Example: EXDATE "A,B,C," with recurrence list "B," becomes "A,C,",
							// and the empty piece after the last comma is skipped below.
							String listRecurence = cur.getString(cur.getColumnIndex(EventProvider.RECURRENCES_LIST)) == null ? "" : cur.getString(cur.getColumnIndex(EventProvider.RECURRENCES_LIST));

							// dates of the recurrence list are not exported as EXDATE
							strExdate = strExdate.replace(listRecurence, "");
							exdates = strExdate.split(",");


							if (exdates != null)
							{
								for (String date : exdates)
								{
									if (!date.equals(""))
									{
										ExDate mEXDate = null;
										if (!allDay)
										{
											mEXDate = new ExDate();
											mEXDate.setTimeZone(timezone);
											// For timed rows each date is read as GMT milliseconds
											// and re-rendered in the zone chosen above, which must
											// be non-null or the row is skipped through the
											// NullPointerException catch.
											String time = Utilities.getICalTimeMiliSecondInCustomTimeZone(Utilities.getTimeMiliSecondInGMT(date), timezone.getID(), false);

											mEXDate.setValue(time);
										}
										else
										{
											ParameterList mParameterList = new ParameterList();
											mParameterList.add(Value.DATE);
											// All-day exclusions keep only the date part before
											// "T", with VALUE=DATE, as in
											// getRecurrenceIdByEventId.
											String[] split1 = date.split("T");
											mEXDate = new ExDate(mParameterList, split1[0]);
										}
										vEventProperties.add(mEXDate);
									}
								}
							}
						}
					}
				}


				if (cur.getString(cur.getColumnIndex(Events.RDATE)) != null)
				{
					String strRdate = cur.getString(cur.getColumnIndex(Events.RDATE));
					if ((strRdate != null) && (!strRdate.equals("")))
					{
						RDate rdate = new RDate();
						rdate.setValue(strRdate);
						vEventProperties.add(rdate);
					}
				}
				if (cur.getString(cur.getColumnIndex(Events.EXRULE)) != null)
				{
					String strExrule = cur.getString(cur.getColumnIndex(Events.EXRULE));
					if ((strExrule != null) && (!strExrule.equals("")))
					{
						ExRule exrule = new ExRule();
						exrule.setValue(strExrule);
						vEventProperties.add(exrule);
					}
				}
				if (cur.getString(cur.getColumnIndex(Events.TITLE)) != null)
				{
					String strTitle = cur.getString(cur.getColumnIndex(Events.TITLE));
					if (strTitle != null)
					{
						Summary strSummary = new Summary(strTitle);
						vEventProperties.add(strSummary);

					}
				}

				if (cur.getString(cur.getColumnIndex(Events.DESCRIPTION)) != null)
				{
					String strDescription = cur.getString(cur.getColumnIndex(Events.DESCRIPTION));
					if ((strDescription != null) && (!strDescription.equals("")))
					{
						Description strDesc = new Description(strDescription);
						vEventProperties.add(strDesc);
					}
				}
				if (cur.getString(cur.getColumnIndex(Events.EVENT_LOCATION)) != null)
				{
					String strLocation = cur.getString(cur.getColumnIndex(Events.EVENT_LOCATION));
					if ((strLocation != null) && (!strLocation.equals("")))
					{
						Location strLoc = new Location(strLocation);
						vEventProperties.add(strLoc);
					}
				}

				// Rows at the default access level skip this block and get no CLASS
				// property. The ACCESS_DEFAULT branch below is reached only through the
				// final else.
				if (cur.getInt(cur.getColumnIndex(Events.ACCESS_LEVEL)) != Events.ACCESS_DEFAULT)
				{
					int intAccess = cur.getInt(cur.getColumnIndex(Events.ACCESS_LEVEL));
					Clazz strClass = new Clazz();
					if (intAccess == Events.ACCESS_PRIVATE)
					{
						strClass.setValue(Clazz.PRIVATE.getValue());
					}
					else if (intAccess == Events.ACCESS_CONFIDENTIAL)
					{
						strClass.setValue(Clazz.CONFIDENTIAL.getValue());
					}
					else if (intAccess == Events.ACCESS_DEFAULT)
					{
						strClass.setValue(Clazz.PUBLIC.getValue());
					}
					else
					{
						strClass.setValue(Clazz.PUBLIC.getValue());
					}
					vEventProperties.add(strClass);
				}
				// Events.STATUS_TENTATIVE is 0, so only a NULL status is exported with no STATUS
				// property.
				if (!cur.isNull(cur.getColumnIndex(Events.STATUS)))
				{
					// Values below 0, such as the -1 that getStatus stores for an unknown status,
					// produce no STATUS property.
					int intStatus = cur.getInt(cur.getColumnIndex(Events.STATUS));
					if (intStatus > -1)
					{
						Status strStatus = new Status();
						if (intStatus == Events.STATUS_CANCELED)
						{
							strStatus.setValue(Status.VEVENT_CANCELLED.getValue());
						}
						else if (intStatus == Events.STATUS_CONFIRMED)
						{
							strStatus.setValue(Status.VEVENT_CONFIRMED.getValue());
						}
						else if (intStatus == Events.STATUS_TENTATIVE)
						{
							strStatus.setValue(Status.VEVENT_TENTATIVE.getValue());
						}
						vEventProperties.add(strStatus);
					}
				}


				// UID comes from the caller's mUUID, not from the row's sync id.
				Uid strUid = new Uid(mUUID);
				vEventProperties.add(strUid);

				Log.printLog("attendee  " + getColumnsAsSyncAdapter(event_id, Events.HAS_ATTENDEE_DATA));


				// Attendees are read into a separate list and then copied into the VEvent's
				// properties one by one.
				AttendeeProvider aPro = AttendeeProvider.getInstance(context);
				PropertyList mAttendees = new PropertyList();
				aPro.readAttendees(event_id, mAttendees);

				if (mAttendees.size() > 0)
				{
					for (Object mAttendee : mAttendees)
					{
						Property prop = (Property) mAttendee;
						vEventProperties.add(prop);
					}
				}

				// at most two alarms are exported
				ReminderProvider reminder = ReminderProvider.getInstance(context);
				ComponentList mReminders = new ComponentList();
				reminder.readReminder(event_id, mReminders);
				if (mReminders.size() > 0)
				{
					int count = 0;
					for (Object mReminder : mReminders)
					{
						// count++ compares before incrementing, so the first and second reminders
						// are added and the third ends the loop.
						if (count++ < 2)
						{
							Component comp = (Component) mReminder;
							mVEvent.getAlarms().add(comp);
						}
						else
						{
							break;
						}
					}
				}

				mCalendar.getComponents().add(mVEvent);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			} catch (NullPointerException e)
			{
				e.printStackTrace();
			}
		}
		cur.close();
		return mCalendar;
	}

	/**
	 * Writes DIRTY 0 through the sync-adapter URI, so the row stops appearing in
	 * getDirtyListEvent.
	 */
	public void clearDirtyFlag(long event_Id)
	{
		ContentValues values = new ContentValues();
		values.put(Events.DIRTY, 0);
		Uri myUri = ContentUris.withAppendedId(Events.CONTENT_URI, event_Id);
		Uri syncUri = asSyncAdapter(myUri);
		ContentResolver mContent = context.getContentResolver();
		mContent.update(syncUri, values, null, null);
	}

	/**
	 * Marks the row dirty so that the next getDirtyListEvent call reports it for upload.
	 */
	public void setDirtyFlag(long event_Id)
	{
		ContentValues values = new ContentValues();
		values.put(Events.DIRTY, 1);
		Uri myUri = ContentUris.withAppendedId(Events.CONTENT_URI, event_Id);
		Uri syncUri = asSyncAdapter(myUri);
		ContentResolver mContent = context.getContentResolver();
		mContent.update(syncUri, values, null, null);
	}

	/**
	 * Reads DIRTY as text and treats only "1" as dirty. A missing row gives false.
	 */
	public boolean isDirty(long event_Id)
	{
		Uri myUri = ContentUris.withAppendedId(Events.CONTENT_URI, event_Id);
		Uri syncUri = asSyncAdapter(myUri);
		ContentResolver mContent = context.getContentResolver();
		Cursor cursor = mContent.query(syncUri, new String[]{Events.DIRTY}, null, null, null);
		boolean rc = false;

		while (cursor.moveToNext())
		{
			String dirty_str = cursor.getString(cursor.getColumnIndex(Events.DIRTY));
			if (dirty_str != null && dirty_str.equals("1"))
			{
				rc = true;
				break;
			}
		}
		cursor.close();
		return rc;
	}


}
