/*
 * Converts between an ical4j VEvent's VALARM components and rows of the calendar provider's
 * Reminders table. getReminders turns duration triggers into minute counts, insertReminder and
 * deleteReminderByEventId write and clear the rows, and readReminder turns stored rows back into
 * display alarms. A stored count comes back as the same offset, so a round trip keeps when an
 * alarm fires but not its original action or description.
 */
package com.dalnelia.tran.calendar.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Reminders;

import java.util.ArrayList;

import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Description;

/**
 * An event's reminders in Android's calendar provider (CalendarContract.Reminders). The rows are
 * written while the sync adapter stores events, so they go through a sync-adapter URI.
 */
public class ReminderProvider
{
	private static ReminderProvider instance;
	private Context context;

	/**
	 * Inserts and deletes go through this sync-adapter URI; readReminder queries the plain
	 * CONTENT_URI.
	 */
	private static final Uri SYNC_URI = Reminders.CONTENT_URI.buildUpon()
			.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").build();

	public static ReminderProvider getInstance(Context ctx)
	{
		if (instance == null)
		{
			instance = new ReminderProvider(ctx);
		}
		return instance;
	}

	private ReminderProvider(Context ctx)
	{
		context = ctx;
	}

	/**
	 * One row per VALARM whose TRIGGER is a duration: MINUTES is how long before the start it
	 * fires, e.g. -PT15M gives 15 and -P1D gives 1440; a trigger after the start gives a negative
	 * count. A TRIGGER at a fixed date-time gives no row.
	 */
	public ArrayList<ContentValues> getReminders(VEvent mVEvent, long mEventId)
	{
		ArrayList<ContentValues> list = new ArrayList<ContentValues>();
		for (Object object : mVEvent.getAlarms())
		{
			VAlarm mAlarm = (VAlarm) object;
			if (mAlarm.getTrigger() == null || mAlarm.getTrigger().getDuration() == null)
			{
				continue;
			}
			Dur dur = mAlarm.getTrigger().getDuration();
			// Weeks are folded in, so -P1W gives 10080. Seconds are not counted, so a trigger of
			// -PT30S gives 0.
			int minutes = dur.getWeeks() * 7 * 24 * 60 + dur.getDays() * 24 * 60 + dur.getHours() * 60 + dur.getMinutes();
			// Dur holds the parts as magnitudes and the sign in isNegative, so the sign is applied
			// here once, after the sum.
			if (!dur.isNegative())
			{
				minutes = -minutes;
			}
			ContentValues values = new ContentValues();
			values.put(Reminders.EVENT_ID, mEventId);
			values.put(Reminders.MINUTES, minutes);
			// Every row uses METHOD_ALERT, whatever ACTION the VALARM had.
			values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
			list.add(values);
		}
		return list;
	}

	public void insertReminder(ArrayList<ContentValues> mReminders)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		for (ContentValues values : mReminders)
		{
			// Row by row with no duplicate check, as for attendees: delete the event's reminders
			// first to avoid doubles.
			mContentResolver.insert(SYNC_URI, values);
		}
	}

	public void deleteReminderByEventId(long mEventId)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		mContentResolver.delete(SYNC_URI, Reminders.EVENT_ID + " = ?", new String[]{String.valueOf(mEventId)});
	}

	/**
	 * Adds a display VALARM with TRIGGER -PTnM for each reminder row of the event.
	 */
	public void readReminder(long mEventId, ComponentList mAlarms)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		Cursor cur = mContentResolver.query(Reminders.CONTENT_URI, null, Reminders.EVENT_ID + " = ?",
				new String[]{String.valueOf(mEventId)}, null);

		while (cur.moveToNext())
		{
			int minutes = cur.getInt(cur.getColumnIndex(Reminders.MINUTES));
			// The arguments are days, hours, minutes and seconds, so 15 stored minutes give
			// -PT15M, and a stored -10 gives an alarm ten minutes after the start.
			VAlarm mAlarm = new VAlarm(new Dur(0, 0, -minutes, 0));
			mAlarm.getProperties().add(Action.DISPLAY);
			// Every exported alarm gets the same fixed description text.
			mAlarm.getProperties().add(new Description("Reminder"));
			mAlarms.add(mAlarm);
		}
		cur.close();
	}
}
