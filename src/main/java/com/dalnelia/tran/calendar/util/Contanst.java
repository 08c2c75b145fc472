/*
 * Holds shared constants and picks the CalDAV server URL, with a JVM system property able to
 * override the built-in default.
 */
package com.dalnelia.tran.calendar.util;

import net.fortuna.ical4j.model.Property;

public class Contanst {
	/**
	 * iCal name of the repeat rule property, as EventProvider looks it up on a VEVENT.
	 */
	public static final String RRULE = Property.RRULE;
	/**
	 * Play billing licence key handed to IabHelper; none is made for this build.
	 */
	public static final String base64EncodedPublicKey = "";
	/**
	 * The property is read on every getServerUrl call, so a value set through System.setProperty
	 * applies to all later calls.
	 */
	public static final String SERVER_PROPERTY = "caldav.server";
	private static final String DEFAULT_SERVER = "https://p28-caldav.icloud.com";

	/**
	 * CalDAV server every account talks to: the Java system property "caldav.server", or the
	 * iCloud server when it is not set.
	 */
	public static String getServerUrl() {
		return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
	}
}
