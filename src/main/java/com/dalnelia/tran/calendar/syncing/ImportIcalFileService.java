/*
 * Imports events from an iCalendar file into a local calendar on the IntentService worker thread,
 * while a single notification shows progress. onHandleIntent reads the file, calendar id and
 * account extras, and parses the file with ical4j. It collects the distinct normalized UIDs not
 * yet stored, then inserts each UID's events through EventProvider, either as a single event or as
 * a recurring master with its exception instances. Progress, the current event title and
 * completion are sent through a Messenger to a Handler, which mutates the shared notification
 * builder and re-posts the notification. onCreate must finish building the builder and the tap
 * target before any message arrives.
 */
package com.dalnelia.tran.calendar.syncing;

import android.accounts.Account;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.dalnelia.tran.calendar.R;
import com.dalnelia.tran.calendar.model.ParseVEvents;
import com.dalnelia.tran.calendar.provider.EventProvider;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.component.VEvent;

/**
 * The service class for import icalendar file.
 * The service will show the progress on the notification bar show and handle
 * the event import until the completion (even the activity is dead.).
 *
 */

public class ImportIcalFileService extends IntentService {

	
	/**
	 * Passed to IntentService as the name of its worker thread.
	 */
	private static final String IMPORT_SERVICE = "import";
	/**
	 * Import status just finish the import process 
	 */
	private static final int IMPORT_COMPLTED = 1;
	/**
	 * import status when updating the process
	 */
	private static final int IMPORT_STATUS_UPDATE = 2;
	/**
	 * import status for updating the event title
	 */
	private static final int IMPORT_EVENT_TITLE_UPDATE = 3;
	/**
	 * message handler for handling the recived messages
	 */
	Messenger messenger = new Messenger(new handler());
	/**
	 * These three are overwritten from each incoming intent, so queued imports run one at a time
	 * with the values of the current intent.
	 */
	private String filePath;
	private long calendarId;
	private Account account;
	/**
	 * Shared by all handler messages. Every notify builds from the builder's accumulated state, so
	 * a title set earlier persists through later progress updates.
	 */
	private NotificationCompat.Builder notitficationBuilder;
	/**
	 * Every post uses this one id, so progress, titles and the completion message replace the same
	 * notification.
	 */
	private int id = 1;
	private Intent calendarIntent;
	private PendingIntent resultPendingIntent;
	private NotificationManager notificationManager;

	public ImportIcalFileService() {
		super(IMPORT_SERVICE);
	}

	@Override
	public void onCreate() {
		// Captured once at service creation, so tapping the completion notification opens the
		// calendar at the creation time, not the completion time.
		Calendar calendar = Calendar.getInstance();
		long time = calendar.getTimeInMillis();
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        builder.appendPath(Long.toString(time));
        calendarIntent = new Intent(Intent.ACTION_VIEW, builder.build());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notitficationBuilder = new NotificationCompat.Builder(this);
        // The progress bar is indeterminate until the first IMPORT_STATUS_UPDATE gives it a 0–100
        // value.
        notitficationBuilder.setSmallIcon(R.drawable.ic_launcher)
        .setProgress(0, 0, true)
			.setAutoCancel(true);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
	        stackBuilder.addNextIntent(calendarIntent);
			// This PendingIntent is attached only when the import completes, so progress
			// notifications have no tap action.
			resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		// Called last because IntentService's onCreate starts the worker thread that runs
		// onHandleIntent, and the fields above are ready before that.
		super.onCreate();
	}
	
	/**
	 * send progress as a percentage to notification manager
	 * @param progress
	 */
	private void sendMessageProgressUpdate(int progress) {
		Message message = new Message();
		message.what = IMPORT_STATUS_UPDATE;
		// The int is autoboxed to an Integer here and unboxed by the cast in the handler.
		message.obj = progress;
		try {
			messenger.send(message);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * send the event title to will be imported to notification manager
	 * @param title
	 */
	public void sendTitleUpdate(String title) {
		Message message = new Message();
		message.what = IMPORT_EVENT_TITLE_UPDATE;
		message.obj = title;
		try {
			messenger.send(message);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * notify the import process complete
	 */
	public void sendEventImportCompleted() {
		Message message = new Message();
		message.what = IMPORT_COMPLTED;
		try {
			messenger.send(message);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		filePath = intent.getStringExtra("file");
		// An intent without the id extra gets -1 and the import is skipped before the file is
		// opened.
		calendarId = intent.getLongExtra("id", -1);
		account = intent.getParcelableExtra("account");
		EventProvider eventProvider = EventProvider.getInstance(getApplicationContext(), account.name);
		if (calendarId == -1)
			return;
		try {
			// The stream is closed in the inner finally even when ical4j fails to parse, and the
			// ParserException then reaches the outer catch.
			FileInputStream fileInputStream = new FileInputStream(filePath);
			CalendarBuilder builder = new CalendarBuilder();
			net.fortuna.ical4j.model.Calendar ical4jCal;
			try {
				ical4jCal = builder.build(fileInputStream);
			} finally {
				fileInputStream.close();
			}
			ParseVEvents parseVEvents = new ParseVEvents(ical4jCal, calendarId);
			StringBuilder listUUID = new StringBuilder();
			for (VEvent event : parseVEvents.getEvents()) {
				// UIDs are normalized by replaceGoogle here, in getVeventsByUUID and in the
				// database lookups, so all three compare the same key.
				String uuid = replaceGoogle(event.getUid().getValue());
				long eventId = eventProvider.getEventIdByUUID(uuid);
				// The ";" wrapping matches whole UIDs only. For example, with listUUID "xab;", the
				// search for ";ab;" inside ";xab;" fails, so "ab" is still added. Only UIDs that
				// are unseen and not stored (id 0) are kept.
				if (!(";" + listUUID).contains(";" + uuid + ";") && eventId==0)
					listUUID.append(uuid).append(";");
			}
			// split drops trailing empty strings, so "a;b;" gives 2 and the trailing separator is
			// not counted as an event.
			int totalEvents = listUUID.toString().split(";").length;
			int i = 1;
			/**
			 * parse events from icalendar to event objects
			 */
			for (String uuid : listUUID.toString().split(";")) {
				// Gathers every event of the file that shares this UID, so a recurring master and
				// its exception instances are handled together.
				ParseVEvents uidEvents = new ParseVEvents(calendarId, getVeventsByUUID(uuid, parseVEvents.getEvents()));
				if (uidEvents.getEvents().size() == 0) continue;
				if (uidEvents.getEvents().size() == 1) {
					// The stored-id check is repeated before inserting a single, non-recurring
					// event with a false recurring flag.
					if (eventProvider.getEventIdByUUID(uuid) == 0) {
						/*
						 * not recurrence event
						 */
						long eventId = eventProvider.insertEvent(uidEvents, false);
						eventProvider.setDirtyFlag(eventId);
					}
				} else {
					// With several events per UID, the original event is the series master. If it
					// is missing, originalEventId stays -1, which matches neither of the checks
					// below, so nothing of that series is inserted.
					VEvent originalEvent = uidEvents.getOriginalEvent();
					long originalEventId = -1;
					boolean isDirty = false;
					/*
					 * update recurrence event
					 */
					if (uidEvents.getEvents().size() > 1) {
						if (originalEvent != null) {
							String origincalEventUUID = originalEvent.getProperty("UID").getValue();
							// A result of 0 means no stored event has this sync id, which leads to
							// inserting the master below.
							originalEventId = eventProvider.getEventIdBySyncId(origincalEventUUID);
						}
						/*
						 * original event will be inserted first
						 */
						if (originalEventId == 0) {
							originalEventId = eventProvider.insertEvent(uidEvents, true);
							eventProvider.setDirtyFlag(originalEventId);
						}
						/*
						 * insert new events if some changes events of the series are exist
						 */
						if (originalEventId > 0)
							/**
							 * insert each events of recurrence event series
							 */
							for (VEvent vEevent : uidEvents.getRecurrenceEvents()) {
								String recurrence_Id_Value = vEevent.getProperty("RECURRENCE-ID").getValue();
								// Each exception instance is looked up by its RECURRENCE-ID value
								// within the master's series and is inserted only if it is absent,
								// so a repeated import adds no duplicates.
								if (eventProvider.getEventIdBySyncRecurrenceId(recurrence_Id_Value, originalEventId) == 0) {
									long recurrenceEventId = eventProvider.inserteRecurrenceEvent(uidEvents, vEevent,
											originalEventId);
									// Only the first newly inserted exception of a series gets the
									// dirty flag.
									if (!isDirty) {
										eventProvider.setDirtyFlag(recurrenceEventId);
										isDirty = true;
									}
								}
							}
					}
				}
					// Integer division gives the percentage. For example, with 3 UIDs the updates
					// are 33, 66, then 100.
					int progess = i * 100 / totalEvents;					
					sendMessageProgressUpdate(progess);
					// The list is non-empty here because of the continue above. A missing SUMMARY
					// shows as an empty title.
					VEvent first = uidEvents.getEvents().get(0);
					sendTitleUpdate(first.getSummary() != null ? first.getSummary().getValue() : "");
					i++;
			}                       
			// Reached only when nothing threw. On an exception the stack trace is printed and the
			// notification stays at its last progress and title.
			sendEventImportCompleted();
		} catch (FileNotFoundException e){
			e.printStackTrace();
		} catch (ParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * get all events with same UUID from an icalendar
	 * @param key
	 * @param originalEvents
	 * @return the list of VEvent objects have same UUID
	 */
	private ArrayList<VEvent> getVeventsByUUID(String key, ArrayList<VEvent> originalEvents) {
		// Returns the events whose normalized UID equals key, in file order. It returns an empty
		// list when none match.
		ArrayList<VEvent> vEvents = new ArrayList<>();
		for (VEvent event : originalEvents) {
			String uuid = replaceGoogle(event.getUid().getValue());
			if (key.equals(uuid))
				vEvents.add(event);
		}
		return vEvents;
	}
	/**
	 * remove @google.com suffix in google uuid to prevent imported events get
	 * inserted again after manual sync
	 * 
	 * @param uuid
	 * @return uuid
	 */
	public static String replaceGoogle(String uuid) {
		// Strips every occurrence of the suffix, so an imported UID matches the form kept in the
		// database and is not inserted again.
		if (uuid.contains("@google.com"))
			uuid = uuid.replace("@google.com", "");
		return uuid;
	}
	
	/**
	 * Handler for message. 
	 *
	 */
	class handler extends Handler {

		/**
		 * The handler is created when the service object is constructed, so messages run on that
		 * thread's looper, not on the worker thread of onHandleIntent.
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case IMPORT_COMPLTED:
				// Completion replaces the last event title, attaches the calendar tap target and
				// adds the default notification sound. The progress bar keeps its last value.
				notitficationBuilder.setContentTitle(getResources().getString(R.string.import_completed));
				notitficationBuilder.setContentIntent(resultPendingIntent);
				Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				notitficationBuilder.setSound(alarmSound);
				notificationManager.notify(id, notitficationBuilder.build());
				break;
			case IMPORT_STATUS_UPDATE:
				// The cast unboxes the Integer sent by sendMessageProgressUpdate, and the bar
				// becomes determinate with a maximum of 100.
				int progress = (int) msg.obj;
				notitficationBuilder.setProgress(100, progress, false);
				notificationManager.notify(id, notitficationBuilder.build());
				break;
			case IMPORT_EVENT_TITLE_UPDATE:
				String title = (String) msg.obj;
				// Each event's title replaces the previous one, until the completion message sets
				// the final title.
				notitficationBuilder.setContentTitle(title);
				notificationManager.notify(id, notitficationBuilder.build());
				break;
			}
			super.handleMessage(msg);
		}
	};

}
