/*
 * Pushes one account's locally changed calendar events to the server, one pass per intent. The
 * handler asks the event provider for the account's dirty ids in three groups (new, changed,
 * deleted) and walks them in that order. Events found cancelled in the first two loops are
 * appended to the delete list, so the third loop removes them. An exception of a recurring event
 * is never sent alone: the parent's iCalendar is rebuilt with every child, cancelled children as
 * EXDATE properties and others as extra VEVENT components, and the whole series is written to the
 * parent's stored URI. Success clears the dirty flag; failure sets the offline flag, and a later
 * pass skips that event while the device has no connection.
 */
package com.dalnelia.tran.calendar.syncing;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.dalnelia.tran.calendar.R;
import com.dalnelia.tran.calendar.helper.DavRequest;
import com.dalnelia.tran.calendar.model.DirtyEvents;
import com.dalnelia.tran.calendar.provider.CalendarProvider;
import com.dalnelia.tran.calendar.provider.EventProvider;
import com.dalnelia.tran.calendar.util.Log;
import com.dalnelia.tran.calendar.util.Utilities;

import java.net.MalformedURLException;
import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.UUID;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.RecurrenceId;

/**
 * Intents run one at a time on the IntentService worker thread. The cached providers, request
 * object and account name last as long as this service instance, so consecutive intents can share
 * them.
 */
public class SyncingIntentService extends IntentService {

    public SyncingIntentService() {
        // IntentService uses this string to name its worker thread. A compile-time constant may be
        // referenced here even though it is declared below.
        super(SYNC_SERVICE);
    }

    public final static String SYNC_SERVICE = "syncService";

    /**
     * Rebuilt whenever the account changes, because it is obtained per user name.
     */
    private EventProvider eventProvider;
    private DavRequest davRequest;
    private CalendarProvider calendarProvider;
    /**
     * User name of the previous intent, compared with the next one to detect an account switch.
     */
    private String accountName;

    /**
     * Only delegates; IntentService queues the intent and later hands it to onHandleIntent.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Read from the string resources on every call and passed to each provider call that takes an
     * account type.
     */
    private String getAccountType() {
        return getApplicationContext().getResources().getString(R.string.ACCOUNT_TYPE);
    }

    @Override
    protected synchronized void onHandleIntent(Intent intent) {
        // Either extra is null when absent; TextUtils.equals below treats two nulls as equal.
        String userName = intent.getStringExtra("username");
        String password = intent.getStringExtra("pass");

        // These are built on the first intent, and again for an intent of another account. Later
        // intents of the same account reuse them.
        boolean otherAccount = !TextUtils.equals(userName, accountName);
        accountName = userName;
        if (null == eventProvider || otherAccount) {
            eventProvider = EventProvider.getInstance(getApplicationContext(), userName);
        }
        // Built once only, since it is obtained without a user name.
        if (null == calendarProvider) {
            calendarProvider = CalendarProvider.getInstance(getApplicationContext());
        }
        if (null == davRequest || otherAccount) {

            try {
                davRequest = new DavRequest(userName, password, com.dalnelia.tran.calendar.util.Contanst.getServerUrl(), getApplicationContext());
                davRequest.setVersion(getPackageName());
            } catch (MalformedURLException e) {
                // On a malformed server URL the exception is only printed, and davRequest keeps
                // whatever it held before.
                e.printStackTrace();
            }
        }

        DirtyEvents dirtyEvents = eventProvider.getDirtyListEvent(getAccountType(), userName);
        // With no dirty events, nothing is sent and nothing is logged.
        if (dirtyEvents.getDirty_events().size() == 0) return;
        try {
            Log.prinError("Start intent service");

            for (Long new_id : dirtyEvents.getNew_events()) {


                // An event whose earlier request failed (flag 1) is skipped only while the device
                // is offline; an event with flag 0 is attempted even without a connection.
                if (eventProvider.getOfflineValueById(new_id) == 1 && !Utilities.isOnline(getApplicationContext())) {
                    continue;
                }
                eventProvider.updateLastModifiedEvent(new_id, userName, getAccountType());
                long original_id = eventProvider.getOriginalEventId(new_id);
                String evenUUIDByEventId = eventProvider.getEvenUUIDByEventId(new_id);

                // An event that already has a UUID keeps it; otherwise a random one is made, and
                // the line below saves it with the event.
                if ("".equals(evenUUIDByEventId) || evenUUIDByEventId == null) {

                    evenUUIDByEventId = UUID.randomUUID().toString();

                }
                eventProvider.updateSyncIdUUIDEvent(new_id, evenUUIDByEventId);
                //it is a single event
                if (original_id == 0) {

                    long calendarId = eventProvider.getCalendarIdEventId(new_id);
                    String calendarSynUri = calendarProvider.getCalendarSyncURI(calendarId);


                    // The UUID becomes the resource name, e.g. a sync URI ending in "/cal/" plus
                    // "abc" gives "/cal/abc.ics". No separator is inserted, so the sync URI is
                    // expected to end with one.
                    String urlRequest = calendarSynUri + evenUUIDByEventId + ".ics";
                    final URI uri = URI.create(urlRequest);

                    Calendar calendar = eventProvider.creatICalendar(new_id, original_id, evenUUIDByEventId);

                    // Saved before the request is sent, so the change and delete loops can find
                    // this URI later through getEvenRawURIByEventId.
                    eventProvider.updateRawUriEvent(new_id, userName, getAccountType(), uri.toString());

                    // An event that is already cancelled is not created; it is queued for the
                    // delete loop instead.
                    if (isCancelled(calendar)) {
                        dirtyEvents.getDelete_events().add(new_id);
                        continue;
                    }

                    if (davRequest.createEvent(eventProvider, new_id, uri, calendar.toString())) {
                        eventProvider.clearDirtyFlag(new_id);

                        Log.printLog(calendar.toString());
                        eventProvider.setOffLineById(new_id, 0);


                    } else {
                        // Flag 1 lets the check at the top of the loop skip this event on a later
                        // pass while the device is offline; its dirty flag stays set.
                        eventProvider.setOffLineById(new_id, 1);
                        Log.prinError("CREATE FAIL " + eventProvider.getColumns(new_id, "title"));

                    }

                } else if (original_id > 0) {

                    // An exception takes its parent's UUID, so it is sent as part of the parent's
                    // resource.
                    String origincalEventUUID = eventProvider.getEvenUUIDByEventId(original_id);
                    eventProvider.updateOriginalSyncIdUUIDEvent(new_id, origincalEventUUID);

                    try {
                        RecurrenceId recurrenceId = eventProvider.createRecurrenceIdByEventId(new_id, original_id);


                        Log.printLog(recurrenceId.getValue());

                        if (eventProvider.isAllDay(new_id)) {
                            // For all-day events only the date part is kept, e.g.
                            // "yyyyMMddTHHmmss" becomes "yyyyMMdd".
                            eventProvider.updateEventRecurrenceId(new_id, recurrenceId.getValue().split("T")[0]);
                        } else {
                            eventProvider.updateEventRecurrenceId(new_id, recurrenceId.getValue());

                        }
                    } catch (ParseException e) {
                        // A recurrence id that cannot be parsed is only printed; the series is
                        // still rebuilt and sent below.
                        e.printStackTrace();
                    }

                    // All children of the parent are read again, this new one included, because
                    // the server stores the whole series as one resource.
                    ArrayList<Long> childEvents = eventProvider.getEventIdByOriginalId(original_id);


                    Calendar vCalendar = eventProvider.creatICalendar(original_id, 0, origincalEventUUID);

                    // The parent's first VEVENT is the master component; EXDATEs for cancelled
                    // children are added to it.
                    VEvent vEvent = (VEvent) vCalendar.getComponents("VEVENT").get(0);


                    for (long childId : childEvents) {
                        Calendar childCalendar = eventProvider.creatICalendar(childId, original_id, origincalEventUUID);
                        if (isCancelled(childCalendar)) {
                            try {
                                vEvent.getProperties().add(getExDate(childCalendar));
                                // getExDate is called a second time only to build the log text.
                                Log.prinError(getExDate(childCalendar).toString());


                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                        } else {
                            VEvent childEvent = (VEvent) childCalendar.getComponents("VEVENT").get(0);
                            vCalendar.getComponents().add(childEvent);
                        }

                    }


                    // URI and etag come from the parent, since the request replaces the parent's
                    // whole resource.
                    String urlRequest = eventProvider.getEvenRawURIByEventId(original_id);
                    String etag = eventProvider.getEventEtagByEventId(original_id);
                    final URI uri = URI.create(urlRequest);

                    Log.printLog(vCalendar.toString());
                    if (davRequest.updateEvent(eventProvider, original_id, uri, vCalendar.toString(), etag)) {

                        // The parent's last-modified value is taken from the calendar that was
                        // sent. The dirty flag is cleared on the child, not on the parent.
                        eventProvider.updateLastModifiedEvent(original_id, userName, getAccountType(), Utilities.getLastModified(vCalendar));
                        eventProvider.clearDirtyFlag(new_id);
                        Log.printLog("update original OKOKOK");


                    } else {
                        eventProvider.setOffLineById(new_id, 1);
                        Log.prinError("CREATE FAIL " + eventProvider.getColumns(original_id, "title") + "    " + new_id);
                    }

                }
            }

            for (Long change_id : dirtyEvents.getChange_events()) {
                Log.printLog(eventProvider.getColumns(change_id, "title"));
                // Same offline rule as in the loop for new events.
                if (eventProvider.getOfflineValueById(change_id) == 1 && !Utilities.isOnline(getApplicationContext())) {
                    continue;
                }
                eventProvider.updateLastModifiedEvent(change_id, userName, getAccountType());


                // A value of 0 means a standalone or master event; any other value means an
                // exception of the series with that id.
                long original_id = eventProvider.getOriginalEventId(change_id);

                if (original_id == 0) {
                    String eventUUID = eventProvider.getEvenUUIDByEventId(change_id);
                    String urlRequest = eventProvider.getEvenRawURIByEventId(change_id);
                    String etag = eventProvider.getEventEtagByEventId(change_id);
                    Log.printLog("urlRequest   " + urlRequest);
                    final URI uri = URI.create(urlRequest);


                    // A changed master is sent together with all of its exceptions, built the same
                    // way as for a new exception.
                    ArrayList<Long> childEvents = eventProvider.getEventIdByOriginalId(change_id);


                    Calendar vCalendar = eventProvider.creatICalendar(change_id, 0, eventUUID);

                    VEvent vEvent = (VEvent) vCalendar.getComponents("VEVENT").get(0);
                    for (long childId : childEvents) {
                        Calendar childCalendar = eventProvider.creatICalendar(childId, change_id, eventUUID);
                        if (isCancelled(childCalendar)) {
                            try {
                                vEvent.getProperties().add(getExDate(childCalendar));
                                Log.prinError(getExDate(childCalendar).toString());


                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                        } else {
                            VEvent childEvent = (VEvent) childCalendar.getComponents("VEVENT").get(0);
                            vCalendar.getComponents().add(childEvent);
                        }


                    }
                    // Checked after the children are merged; a cancelled master sends the whole
                    // series to the delete loop and no update is made.
                    if (isCancelled(vCalendar)) {
                        dirtyEvents.getDelete_events().add(change_id);
                        continue;
                    }

                    // The stored etag is passed with the body; a success also resets the offline
                    // flag to 0.
                    if (davRequest.updateEvent(eventProvider, change_id, uri, vCalendar.toString(), etag)) {

                        eventProvider.clearDirtyFlag(change_id);
                        eventProvider.setOffLineById(change_id, 0);

                    } else {
                        Log.prinError("UPDATE FAIL " + eventProvider.getColumns(change_id, "title"));

                        eventProvider.setOffLineById(change_id, 1);
                    }
                } else {
                    //update orginal
                    String origincalEventUUID = eventProvider.getEvenUUIDByEventId(original_id);

                    // A changed exception updates its parent's series, exactly as a new exception
                    // does.
                    ArrayList<Long> childEvents = eventProvider.getEventIdByOriginalId(original_id);


                    Calendar vCalendar = eventProvider.creatICalendar(original_id, 0, origincalEventUUID);

                    VEvent vEvent = (VEvent) vCalendar.getComponents("VEVENT").get(0);


                    for (long childId : childEvents) {
                        Calendar childCalendar = eventProvider.creatICalendar(childId, original_id, origincalEventUUID);
                        if (isCancelled(childCalendar)) {
                            try {
                                vEvent.getProperties().add(getExDate(childCalendar));
                                Log.prinError(getExDate(childCalendar).toString());


                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                        } else {
                            VEvent childEvent = (VEvent) childCalendar.getComponents("VEVENT").get(0);
                            vCalendar.getComponents().add(childEvent);
                        }

                    }


                    String urlRequest = eventProvider.getEvenRawURIByEventId(original_id);
                    String etag = eventProvider.getEventEtagByEventId(original_id);
                    final URI uri = URI.create(urlRequest);
                    if (davRequest.updateEvent(eventProvider, original_id, uri, vCalendar.toString(), etag)) {

                        eventProvider.updateLastModifiedEvent(original_id, userName, getAccountType(), Utilities.getLastModified(vCalendar));
                        eventProvider.clearDirtyFlag(change_id);
                        Log.printLog("update original OKOKOK");


                    } else {
                        // Failure marks the changed child offline; the parent's flags are not
                        // touched.
                        eventProvider.setOffLineById(change_id, 1);
                    }


                }


            }

            // This list also holds the cancelled ids appended by the two loops above.
            for (Long delete_id : dirtyEvents.getDelete_events()) {
                // delete event

                long original_id = eventProvider.getOriginalEventId(delete_id);

                // Only events without a parent send a delete request. For an exception, titles are
                // only logged and its dirty flag stays set.
                if (original_id == 0) {

                    Log.prinError("Delete  " + eventProvider.getColumns(delete_id, "title"));
                    String urlRequest = eventProvider.getEvenRawURIByEventId(delete_id);
                    String etag = eventProvider.getEventEtagByEventId(delete_id);
                    // Without a stored URI nothing is sent and the dirty flag stays set, so the
                    // event comes back on the next pass.
                    if (urlRequest == null) {
                        Log.printLog("ALERT   ALERT ALERT  NULL");
                        continue;
                    }
                    final URI uri = URI.create(urlRequest);

                    Log.printLog(" delete " + uri.toString() + "  etag " + etag);

                    if (davRequest.deleteEvent(eventProvider, delete_id, uri, etag)) {

                        Log.printLog(" delete okokok");

                        // Once the server has removed the series, each local child row is deleted
                        // and its flag cleared. The master's flag is cleared last.
                        ArrayList<Long> deletedChilds = eventProvider.getEventIdByOriginalId(delete_id);


                        for (Long childId : deletedChilds) {
                            Log.prinError("Deleted child  " + eventProvider.getColumns(childId, "title"));

                            eventProvider.deleteEventByEventId(childId);

                            eventProvider.clearDirtyFlag(childId);


                        }
                        eventProvider.clearDirtyFlag(delete_id);

                    } else {
                        // On failure nothing changes locally, so the event remains dirty.
                        Log.printLog(" delete not okokok");
                    }
                } else {
                    Log.printLog("Delete single " + eventProvider.getColumns(delete_id, "title"));

                    Log.printLog("Delete father " + eventProvider.getColumns(original_id, "title"));


                }

            }


        } catch (Exception e) {

            // Any exception ends the whole pass at that point. Events handled earlier keep their
            // updates, and later ones stay dirty for the next intent.
            Log.printLog(" Reason : " + e.toString());

        } catch (OutOfMemoryError err) {

            // Running out of memory while building large calendars is also caught, so the pass
            // ends with only a log line.
            Log.printLog(" Reason : " + err.toString());
        }
    }

    /**
     * Only the first VEVENT is checked. The status must equal "CANCELLED" exactly; an event with
     * no STATUS counts as not cancelled.
     */
    private boolean isCancelled(Calendar vCalendar) {


        VEvent vEvent = (VEvent) vCalendar.getComponents("VEVENT").get(0);

        return vEvent.getStatus() != null && vEvent.getStatus().getValue().equals("CANCELLED");
    }

    /**
     * Builds an EXDATE for the occurrence that a cancelled exception replaces, using the
     * exception's RECURRENCE-ID.
     */
    private ExDate getExDate(Calendar vCalendar) throws ParseException {
        boolean isAllDay;
        VEvent vEvent = (VEvent) vCalendar.getComponents("VEVENT").get(0);
        // A DATE value such as "yyyyMMdd" has 8 characters and a DATE-TIME such as
        // "yyyyMMddTHHmmss" has 15, so a length over 9 marks a timed event.
        if (vEvent.getStartDate().getValue().length() > 9) {
            isAllDay = false;
        } else {
            isAllDay = true;
        }
        TimeZone timeZone = vEvent.getStartDate().getTimeZone();

        ExDate exDate;
        if (!isAllDay) {
            exDate = new ExDate();
            exDate.setTimeZone(timeZone);


            // The recurrence instant is formatted in the start's time zone, so the EXDATE carries
            // the same zone as that event's DTSTART.
            String parseExDate = Utilities.getICalTimeMiliSecondInCustomTimeZone(vEvent.getRecurrenceId().getDate().getTime(), timeZone.getID(), false);
            exDate.setValue(parseExDate);
        } else {
            // All-day exclusions need VALUE=DATE and only the date part, e.g. "yyyyMMddTHHmmss" is
            // cut to "yyyyMMdd" below.
            ParameterList makeRecurrenceIdAllDayParams = new ParameterList();
            makeRecurrenceIdAllDayParams.add(Value.DATE);

            String parseExDate = Utilities.getICalTimeMiliSecondInCustomTimeZone(vEvent.getRecurrenceId().getDate().getTime(), null, true);

            exDate = new ExDate(makeRecurrenceIdAllDayParams, parseExDate.split("T")[0]);
        }

        return exDate;
    }


}
