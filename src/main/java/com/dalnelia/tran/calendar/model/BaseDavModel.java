package com.dalnelia.tran.calendar.model;

/**
 * Base class for CalDAV data models, e.g. DavCalendar
 */

public class BaseDavModel {

}
