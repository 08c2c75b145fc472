/*
 * Converts between iCal time text, HTTP dates, Date objects and milliseconds, and adds small
 * status, network, priority and purchase helpers. Every conversion goes through parseICalTime and
 * a freshly built SimpleDateFormat. The caller chooses the zone that a time without Z is read in:
 * GMT for comparisons and milliseconds, the device zone for display and due dates, and an event's
 * TZID for conversion. Each method catches parse failures and returns its own fallback value
 * instead of throwing.
 */
package com.dalnelia.tran.calendar.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Property;

import org.apache.http.HttpStatus;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time text helpers share one iCal form, as the providers store it: ICAL_GMT for a GMT time,
 * ICAL_LOCAL for a time in some zone, ICAL_DATE for a date.
 */
public class Utilities {
	private static final String ICAL_GMT = "yyyyMMdd'T'HHmmss'Z'";
	private static final String ICAL_LOCAL = "yyyyMMdd'T'HHmmss";
	private static final String ICAL_DATE = "yyyyMMdd";
	/**
	 * RFC 1123 date of the HTTP Date and getlastmodified values.
	 */
	private static final String HTTP_DATE = "EEE, dd MMM yyyy HH:mm:ss zzz";
	private static final String PREF_PURCHASE = "remove_ads_purchased";
	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	/**
	 * A new formatter per call shares no state between threads, since SimpleDateFormat is not
	 * thread-safe. Locale.US keeps ASCII digits and English day and month names for HTTP dates
	 * whatever the device locale.
	 */
	private static SimpleDateFormat format(String pattern, TimeZone zone) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(zone);
		return format;
	}

	/**
	 * A text ending in Z is read as GMT; a date (8 characters) or a time without Z is read in zone.
	 */
	private static Date parseICalTime(String text, TimeZone zone) throws ParseException {
		text = text.trim();
		if (text.endsWith("Z"))
			return format(ICAL_GMT, GMT).parse(text);
		// Example: "20240110" is read as midnight in zone, "20240110T090000" as 09:00 in zone, and
		// "20240110T090000Z" as 09:00 GMT.
		if (text.length() == 8)
			return format(ICAL_DATE, zone).parse(text);
		return format(ICAL_LOCAL, zone).parse(text);
	}

	/**
	 * Login and PROPFIND checks pass on 207 Multi-Status or 200 OK.
	 */
	public static boolean checkLoginSuccessStatus(int status) {
		return status == HttpStatus.SC_MULTI_STATUS || status == HttpStatus.SC_OK;
	}

	/**
	 * Negative when the server time is older than the client's, 0 when equal, positive when newer.
	 * An empty or null client time counts as older than any server time, an empty server time as
	 * older than a client time; an unreadable one compares as equal.
	 */
	public static int compareLastModifiedTime(String server, String client) {
		// The client check comes first, so when both texts are empty the result is 1.
		if (TextUtils.isEmpty(client))
			return 1;
		if (TextUtils.isEmpty(server))
			return -1;
		try {
			// Both sides are read in GMT, so a time without Z is compared as if it were GMT.
			return parseICalTime(server, GMT).compareTo(parseICalTime(client, GMT));
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Example: "20240110T090000" in America/New_York gives "20240110T140000Z". An all-day text
	 * keeps its date. An unreadable text comes back unchanged.
	 */
	public static String convertTimeTextToGMTTime(String text, String tzid, boolean allDay) {
		TimeZone zone = TimeZone.getTimeZone(tzid);
		try {
			Date date = parseICalTime(text, zone);
			// The all-day date is written in the same zone it was read in, so the day does not
			// shift.
			return allDay ? format(ICAL_DATE, zone).format(date) : format(ICAL_GMT, GMT).format(date);
		} catch (ParseException e) {
			e.printStackTrace();
			return text;
		}
	}

	/**
	 * The current time as a GMT time, or as today's GMT date when withTime is false.
	 */
	public static String getCurrentIcalTimeGMT(boolean withTime) {
		return format(withTime ? ICAL_GMT : ICAL_DATE, GMT).format(new Date());
	}

	/**
	 * A time without Z and a date are read in the device's zone. Null when the text is not an iCal
	 * time.
	 */
	public static Date getDateFromICalTime(String text) {
		try {
			return parseICalTime(text, TimeZone.getDefault());
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Milliseconds of a GMT time, or of a date's midnight in GMT (all-day rows); 0 when unreadable.
	 */
	public static long getTimeMiliSecondInGMT(String text) {
		try {
			// Example: "20240110" gives the milliseconds of midnight GMT on that day.
			return parseICalTime(text, GMT).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * The calendar's time in its own zone, as a local time, or as a date when allDay.
	 */
	public static String getICalTimeMiliSecond(Calendar calendar, boolean allDay) {
		// The output has no Z even when the calendar is in GMT, so reading it back through
		// getDateFromICalTime uses the device zone.
		return format(allDay ? ICAL_DATE : ICAL_LOCAL, calendar.getTimeZone()).format(calendar.getTime());
	}

	/**
	 * The instant as a local time in tzid (GMT when tzid is null), or as a date when allDay.
	 */
	public static String getICalTimeMiliSecondInCustomTimeZone(long milliseconds, String tzid, boolean allDay) {
		TimeZone zone = tzid == null ? GMT : TimeZone.getTimeZone(tzid);
		return format(allDay ? ICAL_DATE : ICAL_LOCAL, zone).format(new Date(milliseconds));
	}

	/**
	 * LAST-MODIFIED, else DTSTAMP, of the first VEVENT; "" when there is neither.
	 */
	public static String getLastModified(net.fortuna.ical4j.model.Calendar calendar) {
		// Only the first VEVENT is looked at; later events in the same calendar object do not
		// affect the result.
		ComponentList events = calendar.getComponents(Component.VEVENT);
		if (events.isEmpty())
			return "";
		Component event = (Component) events.get(0);
		if (event.getProperty(Property.LAST_MODIFIED) != null)
			return event.getProperty(Property.LAST_MODIFIED).getValue();
		if (event.getProperty(Property.DTSTAMP) != null)
			return event.getProperty(Property.DTSTAMP).getValue();
		return "";
	}

	/**
	 * HTTP date, e.g. "Wed, 10 Jan 2024 14:00:00 GMT", to "20240110T140000Z"; "" when unreadable.
	 */
	public static String getLastModifiedIcalTime(String httpDate) {
		try {
			// The HTTP date is read in GMT unless its own zone name says otherwise, then written
			// with Z.
			return format(ICAL_GMT, GMT).format(format(HTTP_DATE, GMT).parse(httpDate));
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * iCal time to an HTTP date in GMT; "" when empty or unreadable.
	 */
	public static String getLastModifiedTextTime(String icalTime) {
		if (TextUtils.isEmpty(icalTime))
			return "";
		try {
			// A time without Z is taken as GMT before being written as an HTTP date.
			return format(HTTP_DATE, GMT).format(parseICalTime(icalTime, GMT));
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Readable date of an iCal time, in the device's locale.
	 */
	public static String getDisplayDate(String icalTime) {
		Date date = getDateFromICalTime(icalTime);
		// An unreadable time gives ""; the format follows the device's default locale and zone.
		return date == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
	}

	/**
	 * Readable text of a due time: the date alone for a date, date and time otherwise.
	 */
	public static String getTaskTextTime(String icalTime) {
		Date date = getDateFromICalTime(icalTime);
		if (date == null)
			return "";
		// The same eight-character test as parseICalTime tells a date from a time.
		if (icalTime.trim().length() == 8)
			return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
	}

	public static long getTaskTextTimeInMillisecond(String icalTime) {
		return getDateFromICalTime(icalTime).getTime();
	}

	/**
	 * Same day of the same year as now, in the device's zone.
	 */
	public static boolean isToday(Date date) {
		Calendar today = Calendar.getInstance();
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		// Comparing YEAR and DAY_OF_YEAR in the device zone means 23:59 and 00:01 on neighbouring
		// days count as different days.
		return today.get(Calendar.YEAR) == day.get(Calendar.YEAR)
				&& today.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * True when the iCal time is after now.
	 */
	public static boolean isFurure(String icalTime) {
		Date date = getDateFromICalTime(icalTime);
		// An unreadable time counts as not future.
		return date != null && date.after(new Date());
	}

	/**
	 * Not null and not only white space.
	 */
	public static boolean isTextAvailble(String text) {
		return text != null && text.trim().length() > 0;
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the result is null, which counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * Mark of an iCal PRIORITY: 1-4 high "!!!", 5 medium "!!", 6-9 low "!"; "" for none or 0.
	 */
	public static String getPriority(String priority) {
		if (TextUtils.isEmpty(priority))
			return "";
		// Text that is not a whole number throws NumberFormatException to the caller.
		int value = Integer.parseInt(priority.trim());
		if (value >= 1 && value <= 4)
			return "!!!";
		if (value == 5)
			return "!!";
		if (value >= 6 && value <= 9)
			return "!";
		// 0, negatives and values over 9 fall through to no mark.
		return "";
	}

	/**
	 * Stores whether the remove-ads item is bought; isPurchase reads it back.
	 */
	public static void setPurchase(Context context, boolean isPurchase) {
		// apply writes in the background; isPurchase reads false until a value has been stored.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_PURCHASE, isPurchase).apply();
	}

	public static boolean isPurchase(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_PURCHASE, false);
	}

	/**
	 * Ad unit names handed to the ad service: Google's published sample units.
	 */
	public static String getBannerAdId(Context context) {
		return "ca-app-pub-3940256099942544/6300978111";
	}

	public static String getInterestialAdId(Context context) {
		return "ca-app-pub-3940256099942544/1033173712";
	}
}
