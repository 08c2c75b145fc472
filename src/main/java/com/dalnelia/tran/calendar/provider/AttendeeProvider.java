/*
 * Converts between an ical4j VEvent's ORGANIZER and ATTENDEE properties and rows of the calendar
 * provider's Attendees table. getAttandees builds ContentValues rows from a parsed event and
 * insertAttendee writes them. deleteAttendeeByEventId clears an event's rows. readAttendees turns
 * stored attendee rows back into ATTENDEE properties on an outgoing property list. The ROLE and
 * PARTSTAT mappings in the two directions mirror each other, so a value read back matches what was
 * written, except that the organizer row is not sent out again. All methods share one lazily
 * created instance and the Context it was first given.
 */
package com.dalnelia.tran.calendar.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.text.TextUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;

import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.property.Attendee;

/**
 * An event's attendees in Android's calendar provider (CalendarContract.Attendees). The rows are
 * written while the sync adapter stores events, so they go through a sync-adapter URI.
 */
public class AttendeeProvider
{
	/**
	 * Created on the first getInstance call and then kept; the Context passed on later calls is
	 * ignored.
	 */
	private static AttendeeProvider instance;
	private Context context;

	/**
	 * Built once: the Attendees URI with CALLER_IS_SYNCADAPTER=true, used by both insert and
	 * delete. readAttendees reads through the plain CONTENT_URI instead.
	 */
	private static final Uri SYNC_URI = Attendees.CONTENT_URI.buildUpon()
			.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").build();

	public static AttendeeProvider getInstance(Context ctx)
	{
		if (instance == null)
		{
			instance = new AttendeeProvider(ctx);
		}
		return instance;
	}

	private AttendeeProvider(Context ctx)
	{
		context = ctx;
	}

	/**
	 * One row per ATTENDEE, plus one for the ORGANIZER with the organizer relationship. Only the
	 * ATTENDEE rows go back out through readAttendees. A missing ROLE counts as REQ-PARTICIPANT,
	 * a missing PARTSTAT as no status.
	 */
	public ArrayList<ContentValues> getAttandees(long mEventId, VEvent mVEvent)
	{
		ArrayList<ContentValues> list = new ArrayList<ContentValues>();

		// The organizer row gets only event id, address, name and relationship; no type or status
		// is put for it.
		if (mVEvent.getOrganizer() != null)
		{
			ContentValues values = readAddress(mEventId, mVEvent.getOrganizer());
			values.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ORGANIZER);
			list.add(values);
		}

		// getProperties returns a raw list, hence the Object loop and cast. Each ATTENDEE gets its
		// own row, even when its address repeats the organizer's.
		for (Object object : mVEvent.getProperties(Property.ATTENDEE))
		{
			Property mAttendee = (Property) object;
			ContentValues values = readAddress(mEventId, mAttendee);
			values.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ATTENDEE);

			Parameter role = mAttendee.getParameter(Parameter.ROLE);
			// equals on a null role is false, so a missing ROLE keeps TYPE_REQUIRED. So does any
			// value not checked here, e.g. ROLE=CHAIR.
			int type = Attendees.TYPE_REQUIRED;
			if (Role.OPT_PARTICIPANT.equals(role))
			{
				type = Attendees.TYPE_OPTIONAL;
			}
			else if (Role.NON_PARTICIPANT.equals(role))
			{
				type = Attendees.TYPE_NONE;
			}
			values.put(Attendees.ATTENDEE_TYPE, type);

			Parameter partStat = mAttendee.getParameter(Parameter.PARTSTAT);
			// Any PARTSTAT other than the four checked, such as DELEGATED, keeps
			// ATTENDEE_STATUS_NONE, as a missing one does.
			int status = Attendees.ATTENDEE_STATUS_NONE;
			if (PartStat.ACCEPTED.equals(partStat))
			{
				status = Attendees.ATTENDEE_STATUS_ACCEPTED;
			}
			else if (PartStat.DECLINED.equals(partStat))
			{
				status = Attendees.ATTENDEE_STATUS_DECLINED;
			}
			else if (PartStat.TENTATIVE.equals(partStat))
			{
				status = Attendees.ATTENDEE_STATUS_TENTATIVE;
			}
			else if (PartStat.NEEDS_ACTION.equals(partStat))
			{
				status = Attendees.ATTENDEE_STATUS_INVITED;
			}
			values.put(Attendees.ATTENDEE_STATUS, status);
			list.add(values);
		}
		return list;
	}

	/**
	 * The e-mail is the address without its "mailto:", the name the CN parameter.
	 */
	private ContentValues readAddress(long mEventId, Property mAddress)
	{
		ContentValues values = new ContentValues();
		values.put(Attendees.EVENT_ID, mEventId);
		values.put(Attendees.ATTENDEE_EMAIL, mAddress.getValue().replaceFirst("(?i)^mailto:", ""));
		Parameter cn = mAddress.getParameter(Parameter.CN);
		// Without a CN parameter no name column is put at all.
		if (cn != null)
		{
			values.put(Attendees.ATTENDEE_NAME, cn.getValue());
		}
		return values;
	}

	/**
	 * Inserts row by row in list order, with no batch and no check against existing rows, so
	 * calling it twice for one event stores every attendee twice unless deleteAttendeeByEventId
	 * runs in between.
	 */
	public void insertAttendee(ArrayList<ContentValues> mAttendees)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		for (ContentValues values : mAttendees)
		{
			mContentResolver.insert(SYNC_URI, values);
		}
	}

	public void deleteAttendeeByEventId(long mEventId)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		// One delete removes every row of the event, the organizer's included.
		mContentResolver.delete(SYNC_URI, Attendees.EVENT_ID + " = ?", new String[]{String.valueOf(mEventId)});
	}

	/**
	 * Adds an ATTENDEE property for each attendee row of the event; the organizer row is left out.
	 */
	public void readAttendees(long mEventId, PropertyList mProperties)
	{
		ContentResolver mContentResolver = context.getContentResolver();
		// Filtering on RELATIONSHIP_ATTENDEE keeps the organizer row written by getAttandees from
		// coming back as an ATTENDEE.
		String selection = Attendees.EVENT_ID + " = ? AND " + Attendees.ATTENDEE_RELATIONSHIP + " = ?";
		Cursor cur = mContentResolver.query(Attendees.CONTENT_URI, null, selection,
				new String[]{String.valueOf(mEventId), String.valueOf(Attendees.RELATIONSHIP_ATTENDEE)}, null);

		while (cur.moveToNext())
		{
			ParameterList mParameters = new ParameterList();
			String name = cur.getString(cur.getColumnIndex(Attendees.ATTENDEE_NAME));
			if (!TextUtils.isEmpty(name))
			{
				mParameters.add(new Cn(name));
			}

			// Reverse of the ROLE mapping: any type other than optional or none, e.g.
			// TYPE_RESOURCE, becomes REQ-PARTICIPANT.
			int type = cur.getInt(cur.getColumnIndex(Attendees.ATTENDEE_TYPE));
			if (type == Attendees.TYPE_OPTIONAL)
			{
				mParameters.add(Role.OPT_PARTICIPANT);
			}
			else if (type == Attendees.TYPE_NONE)
			{
				mParameters.add(Role.NON_PARTICIPANT);
			}
			else
			{
				mParameters.add(Role.REQ_PARTICIPANT);
			}

			// ATTENDEE_STATUS_NONE, or any value not listed, adds no PARTSTAT parameter.
			int status = cur.getInt(cur.getColumnIndex(Attendees.ATTENDEE_STATUS));
			if (status == Attendees.ATTENDEE_STATUS_ACCEPTED)
			{
				mParameters.add(PartStat.ACCEPTED);
			}
			else if (status == Attendees.ATTENDEE_STATUS_DECLINED)
			{
				mParameters.add(PartStat.DECLINED);
			}
			else if (status == Attendees.ATTENDEE_STATUS_TENTATIVE)
			{
				mParameters.add(PartStat.TENTATIVE);
			}
			else if (status == Attendees.ATTENDEE_STATUS_INVITED)
			{
				mParameters.add(PartStat.NEEDS_ACTION);
			}

			try
			{
				String email = cur.getString(cur.getColumnIndex(Attendees.ATTENDEE_EMAIL));
				// Puts back the "mailto:" that readAddress stripped. Attendee parses the value as
				// a URI, so an address that is not valid URI syntax throws URISyntaxException;
				// only that attendee is skipped and the loop goes on.
				mProperties.add(new Attendee(mParameters, "mailto:" + email));
			}
			catch (URISyntaxException e)
			{
				e.printStackTrace();
			}
		}
		cur.close();
	}
}
