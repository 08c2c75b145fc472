/*
 * Syncs calendars, events, task lists and tasks between a CalDAV server and the app's local
 * providers, using one Apache HttpClient with username and password credentials. The constructor
 * builds the client, registers the credentials and fixes the target host. startSync then checks
 * the login with a PROPFIND, finds the user principal and its calendar homes, and lists each
 * collection with its ctag. For each changed collection it lists member ETags, fetches the dirty
 * members with a REPORT, and writes them into EventProvider, TaskProvider or ListProvider,
 * deleting local items the server no longer lists. Next it pushes locally created, edited and
 * deleted lists and tasks, and finally starts SyncingIntentService. The public PUT, DELETE,
 * MKCALENDAR and PROPPATCH helpers return a boolean, catch their own exceptions and leave the last
 * status in shared fields.
 */
package com.dalnelia.tran.calendar.helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.dalnelia.tran.calendar.R;
import com.dalnelia.tran.calendar.model.DavCalendar;
import com.dalnelia.tran.calendar.model.EventShortcut;
import com.dalnelia.tran.calendar.model.EventShortcutList;
import com.dalnelia.tran.calendar.model.ParseVEvents;
import com.dalnelia.tran.calendar.provider.CalendarProvider;
import com.dalnelia.tran.calendar.provider.EventProvider;
import com.dalnelia.tran.calendar.provider.ListProvider;
import com.dalnelia.tran.calendar.provider.TaskProvider;
import com.dalnelia.tran.calendar.syncing.SyncingIntentService;
import com.dalnelia.tran.calendar.trust.EasySSLSocketFactory;
import com.dalnelia.tran.calendar.util.Log;
import com.dalnelia.tran.calendar.util.Utilities;
import com.dalnelia.tran.calendar.util.XMLResource;
import com.dalnelia.tran.calendar.xml.CalendarHomeHandler;
import com.dalnelia.tran.calendar.xml.CalendarInitHandler;
import com.dalnelia.tran.calendar.xml.CalendarListHandler;
import com.dalnelia.tran.calendar.xml.EventShortcutHandler;
import com.dalnelia.tran.calendar.xml.ServerInfoHandler;
import com.dalnelia.tran.task.model.ListTask;
import com.dalnelia.tran.task.model.Task;
import com.dalnelia.tran.task.syncing.TaskSyncUtilities;
import com.dalnelia.tran.task.xml.NewTaskListHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VToDo;
import net.fortuna.ical4j.model.property.RecurrenceId;
import net.fortuna.ical4j.model.property.Status;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Each instance holds credentials and a server URL, but the HTTP client and target host are
 * static, so every instance uses whichever pair the most recent constructor built.
 */
public class DavRequest {
	/**
	 * Base of the User-Agent header; setVersion appends " Version:" and the version string to it.
	 */
	private String USER_AGENT = "CalendarSyncClient";
	/**
	 * Picks the socket factory for https in getHttpClient. It starts false and nothing in this
	 * class sets it, so the library's default SSLSocketFactory is registered.
	 */
	private boolean trustAll = false;
	/**
	 * lastStatusCode, lastETag and lastDav are written by checkStatus and read by the caller right
	 * after, so they always describe the most recent request that went through checkStatus.
	 */
	private int lastStatusCode;
	private String lastETag;
	private String lastDav;
	/**
	 * Both providers are assigned in startSync before its collection loop and are used only inside
	 * that sync.
	 */
	private CalendarProvider calendarProvider;
	private EventProvider mEventProvider;
	/**
	 * Replaced by every constructor call, so all instances send through the client made last.
	 */
	private static HttpClient httpClient;
	/**
	 * Carries the credentials provider and the per-target AuthState that preemptiveAuth reads;
	 * most execute calls pass it so that auth state carries over from one request to the next.
	 */
	private HttpContext mContext = null;
	/**
	 * Source of the Host header for every request builder here, even when a request is executed
	 * against a different HttpHost.
	 */
	private static HttpHost targetHost;
	/**
	 * Both are filled in by preemptiveAuth from an authenticated request and copied into the next
	 * fresh AuthState.
	 */
	private AuthState mLastAuthState = null;
	private AuthScope mLastAuthScope = null;
	private String VERSION = "";
	/**
	 * Server URL from the constructor; the login PROPFIND and principal discovery start here, and
	 * relative principal hrefs are resolved against it.
	 */
	private URL url;
	private String user_name;
	/**
	 * A PUT with If-None-Match: * only creates, so the server refuses it when a resource already
	 * exists at that URI.
	 */
	private String mstrcHeaderIfNoneMatch = "If-None-Match";
	/**
	 * Sends the stored ETag with a PUT or DELETE so the server applies it only if the resource is
	 * unchanged; a mismatch comes back as 412, which checkStatus lets through without throwing.
	 */
	private String mstrcHeaderIfMatch= "If-Match";
	private String   mstrcHeaderModifiedSince     ="If-Modified-Since";
	 /**
	  * Runs before each request, since the constructor registers it at index 0. While the target
	  * AuthState still has no scheme, it copies the scheme, credentials and scope cached from an
	  * earlier request, so credentials go out without waiting for a 401 challenge. Once a state
	  * has a scheme, it caches that state object itself, not a copy, along with its scope.
	  */
	 HttpRequestInterceptor preemptiveAuth = new HttpRequestInterceptor() {
        @Override
        public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
            // Reads the AuthState the client keeps in the HttpContext under this attribute name;
            // the same attribute name is used for every request.
            AuthState   authState = (AuthState) context.getAttribute("http.auth.target-scope");
            if(authState.getAuthScheme() == null) {
            	// first request
                if(mLastAuthState != null) {
                	Log.printLog("LastAuthState: restored with user "+mLastAuthState.getCredentials().getUserPrincipal().getName()) ;
                    authState.setAuthScheme(mLastAuthState.getAuthScheme());
                    authState.setCredentials(mLastAuthState.getCredentials());
                } else {
                	Log.printLog("LastAuthState: nothing to do") ;
                }
                if(mLastAuthScope != null) {
                    authState.setAuthScope(mLastAuthScope);
                    Log.printLog("LastAuthScope: restored");
                } else {
                	Log.printLog("LastAuthScope: nothing to do") ;
                }
            } else {
                // A scheme is already set, so this request has been authenticated; remembering it
                // lets later fresh contexts be primed the same way.
                mLastAuthState = authState;
                Log.printLog("LastAuthState: new with user "+mLastAuthState.getCredentials().getUserPrincipal().getName());
                if(authState.getAuthScope() != null) {
                    mLastAuthScope = authState.getAuthScope();
                    Log.printLog("LastAuthScope: new");
                }
            }
        }

	};
	/**
	 * Android context used for resources, the content resolver and AccountManager; startSync
	 * replaces it with its own argument.
	 */
	private Context context;

	/**
	 * Builds a pooled client that allows up to 30 connections in total and 30 per route, so all
	 * requests to one host may share up to 30 connections. The thread-safe connection manager lets
	 * several threads use the client at once. expect-continue is off, so a request body goes out
	 * with its headers instead of waiting for a 100 response. Plain http is registered on port 80
	 * and https on 443.
	 */
	protected HttpClient getHttpClient() {
		HttpParams params = new BasicHttpParams();
		params.setParameter("http.conn-manager.max-total", 30);
		params.setParameter("http.conn-manager.max-per-route",
				new ConnPerRouteBean(30));
		params.setParameter("http.protocol.expect-continue", false);

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", new PlainSocketFactory(), 80));
		schReg.register(new Scheme("https",
				trustAll ? EasySSLSocketFactory.getSocketFactory()
						: SSLSocketFactory.getSocketFactory(), 443));

		// This local shadows the static field; the constructor is what stores the result in it.
		DefaultHttpClient httpClient = new DefaultHttpClient(
				new ThreadSafeClientConnManager(params, schReg), params);
		return httpClient;
	}

	/**
	 * Writes into the shared static client's parameters, so the new User-Agent applies to every
	 * later request from any instance. Example: a version of "a.b" gives "CalendarSyncClient
	 * Version:a.b". The client must already exist, which the constructor ensures.
	 */
	public void setVersion(String string) {
		this.VERSION = string;
		httpClient.getParams().setParameter("http.useragent",
				USER_AGENT + " Version:" + VERSION);
	}

	/**
	 * Lazily created shared instance returned by getInstance.
	 */
	private static DavRequest instance;

	/**
	 * Only the first successful call uses its arguments; every later call returns the same object
	 * with the original credentials and URL. A malformed URL is printed, null is returned and
	 * instance stays null, so the next call tries again. The version is set to the package name.
	 */
	public static DavRequest getInstance(String user_name, String pass_word,
			String server_url, Context context) {
		if (instance == null)
			try {
				instance = new DavRequest(user_name, pass_word, server_url, context);
				instance.setVersion(context.getPackageName());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		return instance;
	}

	/**
	 * Throws MalformedURLException before anything else changes if server_url cannot be parsed. It
	 * then builds a new client, stores it in the shared static field and registers the credentials
	 * for the URL's host.
	 */
	public DavRequest(String user_name, String pass_word, String server_url, Context context) throws MalformedURLException {
		this.context = context;
		this.user_name = user_name;
		url = new URL(server_url);
		httpClient = getHttpClient();
		UsernamePasswordCredentials upc = new UsernamePasswordCredentials(
				user_name, pass_word);

		// The scope matches the host on any port, so the same credentials answer challenges on
		// both 80 and 443 or on a custom port.
		AuthScope as = new AuthScope(url.getHost(), AuthScope.ANY_PORT);
		((AbstractHttpClient) httpClient).getCredentialsProvider()
				.setCredentials(as, upc);
		mContext = new BasicHttpContext();
		CredentialsProvider credProvider = ((AbstractHttpClient) httpClient).getCredentialsProvider();
		// Putting the client's own credentials provider into mContext lets requests executed with
		// mContext find the credentials through the context.
		mContext.setAttribute("http.auth.credentials-provider", credProvider);
		((AbstractHttpClient)httpClient).addRequestInterceptor(preemptiveAuth, 0);
		String protocol = "http";
		int port = 80;
		if (url.getProtocol().equalsIgnoreCase("https")) {
			protocol = "https";
			if (url.getPort() == AuthScope.ANY_PORT)
				port = 443;
			else
				port = url.getPort();
		}
		if (url.getProtocol().equalsIgnoreCase("http")) {
			protocol = "http";
			if (url.getPort() == AuthScope.ANY_PORT)
				port = 80;
			else
				port = url.getPort();
		}
		// Static, so every instance's requests now point at this host.
		targetHost = new HttpHost(url.getHost(), port, protocol);
	}

	public static final String TAG = "CalendarSync";

	/**
	 * Login check: a depth-1 PROPFIND on the server URL that asks for name, type, color and ctag.
	 * Only the status code is returned; the body is consumed unread so the pooled connection is
	 * freed. Throws URISyntaxException if the URL is not a valid URI.
	 */
	public int getCalendarsFromSet() throws ClientProtocolException, IOException, AuthenticationException, FileNotFoundException, URISyntaxException {
		URI calendarSet = url.toURI();	
		String data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<d:propfind xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\" xmlns:cs=\"http://calendarserver.org/ns/\" xmlns:ic=\"http://apple.com/ns/ical/\">"
				+ "<d:prop>" + "<d:displayname />"
				+ "<d:resourcetype />"
				+ "<ic:calendar-color />"
				+ "<cs:getctag />"
				+ "</d:prop>"
				
				+ "</d:propfind>";
		HttpPropFind request = createPropFindRequest(calendarSet, data, 1);
		HttpResponse response = httpClient.execute(targetHost, request, mContext);
		int statusCode = response.getStatusLine().getStatusCode();
		EntityUtils.consume(response.getEntity());
		Log.prinError("login status code  "+statusCode);
		return statusCode;
	}
	/**
	 * Same request as the public overload for a given URI, without logging; startSync uses the
	 * returned status to decide whether to continue.
	 */
	private int getCalendarsFromSet(URI calendarSet) throws IOException, AuthenticationException {		
		String data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<d:propfind xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\" xmlns:cs=\"http://calendarserver.org/ns/\" xmlns:ic=\"http://apple.com/ns/ical/\">"
				+ "<d:prop>" + "<d:displayname />"
				+ "<d:resourcetype />"
				+ "<ic:calendar-color />"
				+ "<cs:getctag />"
				+ "</d:prop>"				
				+ "</d:propfind>";
		HttpPropFind request = createPropFindRequest(calendarSet, data, 1);
		HttpResponse response = httpClient.execute(targetHost, request, mContext);
		int statusCode = response.getStatusLine().getStatusCode();
		EntityUtils.consume(response.getEntity());
		return statusCode;
	}
	/**
	 * Lists the collections directly under a calendar home. The HttpHost takes the home's own host
	 * with targetHost's port and scheme, so a home served from another host is reached there.
	 * CalendarInitHandler turns the multistatus body into DavCalendar entries that keep their raw
	 * URI, name, color and ctag.
	 */
	private ArrayList<DavCalendar> getCalendarsInHome(URI calendarSet) throws IOException, AuthenticationException {		
		HttpHost    httpHost = new HttpHost(calendarSet.getHost(), targetHost.getPort(), targetHost.getSchemeName());
		String data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<d:propfind xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\" xmlns:cs=\"http://calendarserver.org/ns/\" xmlns:ic=\"http://apple.com/ns/ical/\">"
				+ "<d:prop>" 
				+ "<d:displayname />"
				+ "<d:resourcetype />"
				+ "<ic:calendar-color />"
				+ "<cs:getctag />"
				+ "</d:prop>"		
				+ "</d:propfind>";
		HttpPropFind request = createPropFindRequest(calendarSet, data, 1);
		// The body is read by parseXML here, which releases the connection once parsing ends.
		HttpResponse response = httpClient.execute(httpHost, request, mContext);
		CalendarInitHandler calendarsHandler = new CalendarInitHandler(calendarSet);
		parseXML(response, calendarsHandler);
		ArrayList<DavCalendar> result = calendarsHandler.calendars;
		return result;
	}
	/**
	 * Shared builder for PROPFIND. Depth 0 asks about the resource alone and depth 1 adds its
	 * direct members, the standard WebDAV meaning. The Host header always names targetHost,
	 * whichever HttpHost the request is later executed against.
	 */
	private HttpPropFind createPropFindRequest(URI uri, String data, int depth){
		HttpPropFind request = new HttpPropFind();
		
		request.setURI(uri);
		request.setHeader("Host",
				targetHost.getHostName() + ":" + targetHost.getPort());
		request.setHeader("Depth", Integer.toString(depth));
		request.setHeader("Content-Type", "application/xml;charset=\"UTF-8\"");
		try {
			StringEntity entity = new StringEntity(data, "UTF-8");
			request.setEntity(entity);
		} catch (java.nio.charset.UnsupportedCharsetException e) {
			//should never happen as UTF-8 is one of the mandatory encodings
			throw new AssertionError("UTF-8 is unknown");
		}
		return request;
	}
	/**
	 * Synchronized, so two syncs on the same instance cannot interleave. Returns 1 after a full
	 * pass, 401 when the login PROPFIND returns 401, and 0 for any other failed login status. It
	 * also returns 0 at once, skipping the remaining collections, deletions, offline pushes and
	 * the service start, when a REPORT yields no parsed list. Network and auth exceptions
	 * propagate to the caller.
	 */
	public synchronized int startSync(Context mContext, String username)
			throws AuthenticationException, IOException, URISyntaxException {
		this.context = mContext;
		// Whether this status counts as success is decided by Utilities.checkLoginSuccessStatus.
		int status = getCalendarsFromSet(url.toURI());
		if (Utilities.checkLoginSuccessStatus(status)) {
			URI userPrincipal = getUserPrincipal();
			Log.printLog(userPrincipal.toString());

			// A principal may have several calendar homes; the loop below handles each in turn
			// with its own deletion pass.
			List<URI> uris = getCalendarHomes(userPrincipal);
			calendarProvider = CalendarProvider.getInstance(mContext);
			mEventProvider = EventProvider.getInstance(mContext, username);
			for (URI uri : uris) {
				// The calendar home URI is kept in the account's "uri_data" user data.
				Account account = new Account(username, getAccountType());
				AccountManager am = AccountManager.get(context);
				am.setUserData(account, "uri_data", uri.toString());
				ArrayList<DavCalendar> davCalendars = getCalendarsInHome(uri);
				// Collects the raw URI of every collection the server lists in this home. After
				// the loop, local calendars and lists whose href is missing from it are deleted.
				ArrayList<String> server_href = new ArrayList<String>();	
				
				for (DavCalendar calendar : davCalendars) {
					server_href.add(calendar.getRawUri());
					// A collection is processed only when its server ctag differs from both the
					// stored calendar ctag and the stored list ctag. Example: stored calendar ctag
					// "A" and server ctag "A" skip the collection entirely, with no ETag listing
					// or fetch. TextUtils.equals treats two nulls as equal.
					String calendarCtag = calendarProvider.getCalendarCTag(calendar.getRawUri());
					String listCtag = ListProvider.getInstance(mContext).getCtagByRawUri(calendar.getRawUri());
					if (!TextUtils.equals(calendarCtag,
							calendar.getCalendarCtag()) && !TextUtils.equals(listCtag,
									calendar.getCalendarCtag())) {
						// id stays 0 unless the collection is a local calendar or gains one below,
						// and listTaskId stays 0 unless it is a known task list. These two values
						// choose which deletion pass runs at the end.
						int id = 0 ;
						int listTaskId = 0;
						
						// With no calendar row, the collection is treated as a possible task list.
						// A known list that isDirty does not report as dirty gets its href, ctag,
						// name and colors refreshed from the server; a dirty list keeps its local
						// values.
						if (calendarProvider.isCalendarNOTExist(
								username, getAccountType(),
								calendar.getRawUri())) {
							listTaskId = ListProvider.getInstance(mContext).getIdByRawUri(calendar.getRawUri());
							if(listTaskId!=0){
								if(!ListProvider.getInstance(mContext).isDirty(listTaskId)){
									String where = "_id = ? ";
									String[] selectionArgs = { String.valueOf(listTaskId) };
									context.getContentResolver().update(
											ListTask.CONTENT_URI,
											initListTaskData(calendar,username), where,
											selectionArgs);
									
								}
							}
						} else {
							// A calendar that already exists gets its id resolved, and its name,
							// color and home URI updated from the server.
							id = calendarProvider.getCalendarId(
									username,
									getAccountType(),
									calendar.getRawUri());
							calendarProvider.upCalendarInfo(
									id,
									username,
									getAccountType(),
									calendar.getCalendarDisplayName(),
									calendar.getCalendarColor(),
									"",
									uri.toString());								
						}
						
						// The ETag listing covers every member. EventShortcutList compares it with
						// local data to pick the members to fetch, and it also supplies the full
						// server UUID set used by the deletion passes below.
						EventShortcutList list = getEventShortcut(calendar);
						List<EventShortcut> dirtyList = list
								.getDirtyEventShortcutList(mContext);
						Log.printLog("dirty size " + dirtyList.size());

						ArrayList<ParseVEvents> parserList = null;
						// At most 50 dirty events are fetched per calendar per sync. The new ctag
						// is stored only when the whole dirty list fits. A larger backlog
						// therefore keeps the old ctag, and the calendar is picked up again next
						// sync. Example: 120 changed events are fetched as 50, 50 and 20 over
						// three syncs, and the ctag is saved on the third. A task list gets its
						// stored ctag back from processTask, so it is picked up again too.
						int MAX_DIRTY_EVENT_PER_SYNC = 50;
						if (dirtyList.size() > MAX_DIRTY_EVENT_PER_SYNC) {
							dirtyList = dirtyList.subList(0,
									MAX_DIRTY_EVENT_PER_SYNC);
							// The in-memory ctag is replaced by the stored list ctag, so
							// processTask sees no ctag change and leaves the list row's ctag as it
							// was.
							calendar.setCalendarCtag(listCtag);
							 parserList = fetchEvents(
									dirtyList, calendar.getHomeURI());
						} else {
							// Stored before fetching, so the calendar's new ctag is already saved
							// when the events are written.
							calendarProvider.upCalendarCtag(
									id, username,
									calendar.getCalendarCtag());
							 parserList = fetchEvents(
									dirtyList, calendar.getHomeURI());
						}						
						
						// A null list ends the whole sync here with 0.
						if (parserList == null) {
							return 0;
						}
						for (ParseVEvents parseCalendar : parserList) {
							// A resource with no VEVENT is handled as a VTODO.
							if (parseCalendar.getEvents().size()==0) {
								processTask(calendar,parseCalendar, username);
								continue;
							}
							// Rewrites the encoded '%40' suffix to its '@' form before the local
							// lookup, which then uses the rewritten UID.
							String eventUUID = parseCalendar.getEventUUID();
							if (parseCalendar.getEventUUID().contains(
									"%40googlecom")) {
								eventUUID = parseCalendar.getEventUUID()
										.replace("%40googlecom", "@google.com");
							}
							// 0 means no local event carries this sync id yet.
							long eventID = mEventProvider
									.getEventIdBySyncId(eventUUID);

							// A calendar that exists only on the server gets its local row created
							// the first time one of its events arrives, with its name taken from a
							// string resource. The id is then resolved, so it becomes nonzero and
							// the event deletion pass at the end runs for this collection.
							if (parseCalendar.getEvents().size() > 0) {
								if (calendarProvider.isCalendarNOTExist(
										username, getAccountType(),
										calendar.getRawUri())) {
									calendarProvider.createNewCalendar(
											username,
											getAccountType(),
											mContext
													.getResources()
													.getString(
															R.string.icloud),
											calendar.getCalendarDisplayName(),
											"", calendar.getRawUri(),
											calendar.getCalendarColor(),
											uri.toString());
								}
								id = calendarProvider.getCalendarId(
										username,
										getAccountType(),
										calendar.getRawUri());
								parseCalendar.setCalendarId(id);
							}

							// A single event not yet stored is inserted and marked clean, since it
							// came from the server.
							if (parseCalendar.getEvents().size() == 1
									&& eventID == 0) {
								eventID = mEventProvider.insertEvent(
										parseCalendar, true);
								mEventProvider.clearDirtyFlag(eventID);
								continue;
							}
							// Server time is LAST-MODIFIED, else DTSTAMP, else "". When
							// compareLastModifiedTime(server, client) is zero or above, the server
							// copy overwrites the local one and the dirty flag is cleared;
							// otherwise the local copy and its flag are kept. The ETag is stored
							// in both cases, so a later If-Match PUT carries the server's current
							// ETag.
							if (parseCalendar.getEvents().size() == 1) {
								String icalTimeServer = getLastModified(parseCalendar
										.getEvents().get(0));
								String icalTimeClient = mEventProvider
										.getEventLastModifiedByEventId(eventID);
								if (Utilities.compareLastModifiedTime(
										icalTimeServer, icalTimeClient) >= 0) {
									mEventProvider.updateEvent(eventID,
											parseCalendar, false);
									mEventProvider.clearDirtyFlag(eventID);
								} else if (Utilities.compareLastModifiedTime(
										icalTimeServer, icalTimeClient) < 0) {
								}
								mEventProvider.updateEventEtag(eventID,
										parseCalendar.getEtag());
								continue;
							}
							// More than one VEVENT means a recurring master plus overrides.
							// Without a master, originalEventId stays -1 and the whole block is
							// skipped.
							if (parseCalendar.getEvents().size() > 1) {
								VEvent originalEvent = parseCalendar
										.getOriginalEvent();
								ArrayList<String> serverRecurrenceList = new ArrayList<String>();
								String eventUUidString = "";
								long originalEventId = -1;
								String icalTimeServer = "";
								if (originalEvent != null) {
									eventUUidString = originalEvent.getProperty(
											"UID").getValue();
									icalTimeServer = getLastModified(parseCalendar
											.getEvents().get(0));
									originalEventId = mEventProvider
											.getEventIdBySyncId(eventUUidString);
								}

								// 0 means the master's UID is unknown locally, so the master is
								// inserted with the parsed data.
								if (originalEventId == 0) {
									originalEventId = mEventProvider
											.insertEvent(parseCalendar, true);
								}

								if (originalEventId > 0) {
									String icalTimeClient = mEventProvider
											.getEventLastModifiedByEventId(originalEventId);
									mEventProvider.updateEventEtag(
											originalEventId,
											parseCalendar.getEtag());
									// Like the single-event case: zero or above lets the server
									// copy replace the local master and clears its dirty flag.
									if (Utilities.compareLastModifiedTime(
											icalTimeServer, icalTimeClient) >= 0) {
										mEventProvider.updateEvent(
												originalEventId, parseCalendar,
												true);
										mEventProvider.clearDirtyFlag(originalEventId);
									}
									ArrayList<VEvent> eveArrayList = parseCalendar
											.getRecurrenceEvents();
									// Each override is keyed by its RECURRENCE-ID value within its
									// master. A missing local override is inserted; an existing
									// one is updated only when compareLastModifiedTime is strictly
									// above zero, so equal times leave it as it is. Every override
									// gets the resource's ETag.
									for (VEvent vEvent : eveArrayList) {
										RecurrenceId recurrenceId = (RecurrenceId) vEvent
												.getProperty("RECURRENCE-ID");
										String recurrence_Id = recurrenceId
												.getValue();
										// Collected for the comparison below that removes local
										// overrides the server no longer has.
										serverRecurrenceList
												.add(recurrence_Id);

										String icalRecurreceTimeServer = getLastModified(vEvent);
										Log.printLog("name "
												+ vEvent.getSummary()
														.getValue());

										long recurrenceEventId = mEventProvider
												.getEventIdBySyncRecurrenceId(
														recurrence_Id,
														originalEventId);
										String icalRecurrenceTimeClient = mEventProvider
												.getEventLastModifiedByEventId(recurrenceEventId);
										if (recurrenceEventId == 0) {
											recurrenceEventId = mEventProvider
													.inserteRecurrenceEvent(
															parseCalendar,
															vEvent,
															originalEventId);
											mEventProvider
													.clearDirtyFlag(recurrenceEventId);
										} else if (Utilities
												.compareLastModifiedTime(
														icalRecurreceTimeServer,
														icalRecurrenceTimeClient) > 0) {
											mEventProvider
													.updateRecurrenceEvent(
															recurrenceEventId,
															parseCalendar,
															vEvent);
											mEventProvider
													.clearDirtyFlag(recurrenceEventId);
										} else if (Utilities
												.compareLastModifiedTime(
														icalRecurreceTimeServer,
														icalRecurrenceTimeClient) < 0) {
										}
										mEventProvider.updateEventEtag(
												recurrenceEventId,
												parseCalendar.getEtag());
									}

									// Local overrides of this UID minus those the server sent are
									// deleted. Example: local {R1, R2, R3} and server {R1, R3}
									// delete R2 only.
									ArrayList<String> localRecurrenceList = mEventProvider
											.getListEventRecurreceIdByUUID(
													eventUUidString, username,
													getAccountType());
									localRecurrenceList
											.removeAll(serverRecurrenceList);
									for (String recurrence_id : localRecurrenceList) {
										long recurrenceEventId = mEventProvider
												.getEventIdBySyncRecurrenceId(
														recurrence_id,
														originalEventId);
										mEventProvider.deleteEventByEventId(recurrenceEventId);
										mEventProvider.clearDirtyFlag(recurrenceEventId);
										Log.printLog(" Deleted "
												+ recurrence_id);
									}

								}
							}
						}
						// For a calendar, local UUIDs minus the full server listing are deleted
						// together with their child events, unless marked dirty. The listing
						// covers all members, not just the capped fetch, so deletions work even
						// while a backlog remains. continue skips the task-list pass.
						if (id != 0) {
							ArrayList<String> clientEventUUid = mEventProvider
									.getListEventUUIDEventCalendar(id,
											username, getAccountType());
							ArrayList<String> serverEventUUID = list
									.getServerEventUUID();	
							clientEventUUid.removeAll(serverEventUUID);
							for (String uuid : clientEventUUid) {
								if(uuid !=null){
									long eventID = mEventProvider.getEventIdByUUID(uuid);
									if (!mEventProvider.isDirty(eventID)) {
										mEventProvider
												.deleteEventAndChildEventByEventId(eventID);
										Log.printLog("Will delete  "
												+ mEventProvider.getColumns(
														eventID,
														"title"));
									}
								}
							}
							continue;
						}
						
						// In a task collection, every local task whose UUID is absent from the
						// server listing is deleted, except a new one not uploaded yet.
						if (listTaskId != 0) {
							ArrayList<String> clientTaskUUIDs = TaskProvider.getInstance(mContext).getAllTaskUUIDs(listTaskId);
							ArrayList<String> serverTaskUUIDs = list
									.getServerEventUUID();
							clientTaskUUIDs.removeAll(serverTaskUUIDs);
							for (String uuid : clientTaskUUIDs) {
								// The DIRTY column is compared as text with DIRTY_NEW, so a task
								// that getDataBaseOnColumn reports as new is kept.
								if (!String.valueOf(TaskProvider.DIRTY_NEW).equals(TaskProvider.getInstance(mContext).getDataBaseOnColumn(uuid, TaskProvider.DIRTY)))
									TaskProvider.getInstance(mContext).deleteByUUID(uuid);
							}
						}
					}
				}
				// Calendars stored under this home whose href the server no longer lists are
				// deleted locally.
				ArrayList<String> localHref = calendarProvider
						.getLocalHrefs(uri.toString());
				localHref.removeAll(server_href);
				for (String string : localHref) {
					int deteleCalendarId = calendarProvider.getCalendarId(
							username, getAccountType(), string);
					Log.printLog("Delete  " + deteleCalendarId);
					calendarProvider.deleteCalendarById(deteleCalendarId);
				}
				// Every list that getAllRawUrisHasNoSyncFlag returns and whose raw URI is not in
				// this home's listing is deleted.
				ArrayList<String> localTaskUUID = ListProvider.getInstance(mContext).getAllRawUrisHasNoSyncFlag();
				 localTaskUUID.removeAll(server_href);
				 for (String d: localTaskUUID) {
					ListProvider.getInstance(mContext).deleteListByRawUri(d);
				}
			}

			//If the workflow updates/creates in the local, update them to server to maintain consistence
			processOfflineList(this);
			// Runs after lists are pushed, so a task is sent once its new list exists on the
			// server.
			processOfflineTask(this);
			Log.prinError("<====COMPLETED SYNC WITH SERVER - START SYNC WITH ANDROID  ====>");
			// The service gets the username and the password AccountManager stores for that
			// account.
			Account account = new Account(username, getAccountType());			 
			Intent i = new Intent(mContext, SyncingIntentService.class);
			i.putExtra("username", username);
			i.putExtra("pass", AccountManager.get(mContext).getPassword(account));
			mContext.startService(i);
			return 1;
		} else if (status == HttpStatus.SC_UNAUTHORIZED)
			return HttpStatus.SC_UNAUTHORIZED;
		else {
			return 0;
		}
	}
	
	    /**
	     * Returns the active network, or null when there is none; the ConnectivityManager call
	     * needs the network-state permission.
	     */
	    protected NetworkInfo getNetworkInfo(Context context) {
	        ConnectivityManager cm = 
	            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        return cm.getActiveNetworkInfo();
	    }
	/**
	 * Pushes local list changes in order: creations, then edits, then deletions. A
	 * URISyntaxException on one list is printed and the loop goes on with the next.
	 */
	private void processOfflineList(DavRequest davRequest) {
		// 1 = created, 2 = updated, 3 = deleted locally
		ArrayList<ListTask> tasks = ListProvider.getInstance(context).getDirtyTask(ListTask.DIRTY_NEW);
		for (ListTask task : tasks) {			
			try {
				TaskSyncUtilities.makeTaskList(context, davRequest, task);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		
		tasks = ListProvider.getInstance(context).getDirtyTask(ListTask.DIRTY_EDIT);
		for (ListTask task : tasks) {			
			try {
				// The PROPPATCH body is built from the list's display name; renameTaskList clears
				// the list's dirty flag only on success.
				String data = com.dalnelia.tran.Utilities.Utilities.makeRenameTaskContent(task.getDisplayName());
				this.renameTaskList(task, data);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		
		tasks = ListProvider.getInstance(context).getDirtyTask(ListTask.DIRTY_DELETE);
		for (ListTask task : tasks) {			
			try {
				this.deleteTaskList(task);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Pushes dirty tasks as creations, then updates, then deletions, each through
	 * TaskSyncUtilities with this instance as the transport.
	 */
	private void processOfflineTask(DavRequest davRequest) {
		TaskProvider taskProvider = TaskProvider.getInstance(context);
		ListProvider listProvider = ListProvider.getInstance(context);
		// 13 = created, 12 = updated, 11 = deleted locally
		ArrayList<String> tasks = taskProvider.getDirtyTask(TaskProvider.DIRTY_NEW);
		for (String taskUUID : tasks) {						
			TaskSyncUtilities.createNewTask(davRequest, taskProvider, listProvider, taskUUID);
		}
		tasks = taskProvider.getDirtyTask(TaskProvider.DIRTY_UPDATE);
		for (String taskUUID : tasks) {						
			TaskSyncUtilities.updateTask(davRequest, taskProvider, listProvider, taskUUID);
		}
		tasks = taskProvider.getDirtyTask(TaskProvider.DIRTY_DELETE);
		for (String taskUUID : tasks) {						
			TaskSyncUtilities.deleteTask(davRequest, taskProvider, listProvider, taskUUID);
		}
	}
	/**
	 * Maps a collection's metadata onto ListTask columns; it is used both for inserting a list and
	 * for refreshing one.
	 */
	private ContentValues initListTaskData(DavCalendar calendar, String username) {
		ContentValues cv = new ContentValues();
		cv.put("href", calendar.getRawUri());
		cv.put("ctag", calendar.getCalendarCtag());
		cv.put("account", username);
		cv.put("displayName", calendar.getCalendarDisplayName());
		cv.put("color", calendar.getCalendarColor());
		cv.put("raw_color", calendar.getCalendarRawColor());
		return cv;
	}

	/**
	 * Maps a parsed VTODO onto Task columns, storing "" for any missing property instead of null.
	 * last_modified prefers ParseVEvents' own value, then the VTODO's LAST-MODIFIED, then "". The
	 * ctag column receives the resource ETag. Values are trimmed, except rrule.
	 */
	private ContentValues initTasksData(ParseVEvents calendar, long taskListId) {
		ContentValues cv = new ContentValues();
		VToDo todo = calendar.getTodo();		
		cv.put("list_id", taskListId);
		cv.put("raw_uri", calendar.getRawUri());
		cv.put("uuid",todo.getUid().getValue());
		cv.put("last_modified",calendar.getLastModified() != null ? calendar.getLastModified().trim() : todo.getLastModified() != null ? todo.getLastModified().getValue().trim() :"" );
		cv.put("completed",todo.getDateCompleted()!= null ? todo.getDateCompleted().getValue().trim() : "");		
		cv.put("ctag",calendar.getEtag().trim());		
		cv.put("percent_completed",todo.getPercentComplete()!= null ? todo.getPercentComplete().getValue().trim() : "");
		cv.put("created",todo.getCreated()!= null ? todo.getCreated().getValue().trim() : "");
		cv.put("description",todo.getDescription()!= null ? todo.getDescription().getValue().trim() : "");
		cv.put("dtstamp",todo.getDateStamp() != null ? todo.getDateStamp().getValue().trim(): "");					
		cv.put("dtstart",todo.getStartDate()!= null ? todo.getStartDate().getValue().trim() : "");
		cv.put("due_date",todo.getDue()!= null ? todo.getDue().getValue().trim() : "" );	
		// ical4j's getName is the component name, so this column holds VTODO.
		cv.put("name",todo.getName()!= null ? todo.getName().toString().trim() : "" );
		cv.put("rrule",todo.getProperties().getProperty("RRULE")!= null ? todo.getProperties().getProperty("RRULE").getValue() : "");
		cv.put("priority",todo.getPriority()!= null ? todo.getPriority().getValue().trim() : "");
		cv.put("sequence",todo.getSequence()!= null ? todo.getSequence().getValue().trim() : "");	
		cv.put("status",getStatus(todo.getStatus()));
		cv.put("summary",todo.getSummary()!= null ? todo.getSummary().getValue().trim() : "");
		cv.put("sync_data_8","");
		return cv;
	}
	
	/**
	 * Case-sensitive mapping: COMPLETED and NEEDS-ACTION get their constants, while null, empty or
	 * any other value such as IN-PROCESS gets _NO_COMPLETED.
	 */
	private int getStatus(Status status) {
		int statusConstant = Task._NO_COMPLETED;
		if(status == null || TextUtils.isEmpty(status.getValue())){
			return statusConstant;
		}
		String Value = status.getValue();
		if("COMPLETED".equals(Value)){
			statusConstant = Task._COMPLETED;
		}else	if("NEEDS-ACTION".equals(Value)){
			statusConstant = Task._NEED_ACTION;
		}	
		return statusConstant;
	}
	/**
	 * Finds or creates the local list by the collection's raw URI, refreshing it when the server
	 * ctag differs. It then finds the task by the resource's raw URI. A new task is inserted. When
	 * the stored ETag differs, the server copy replaces the local one only if
	 * compareLastModifiedTime is above zero; otherwise, equal times included, the local task is
	 * PUT back to the server.
	 */
	private void processTask(DavCalendar davCalendar, ParseVEvents parseCalendar, String username) {
		String serverTaskLastModified = parseCalendar.getTodo().getProperty("DTSTAMP").getValue();
		long taskListId = ListProvider.getInstance(context).getIdByRawUri(davCalendar.getRawUri());
		String localTaskListCtag = ListProvider.getInstance(context).getColumnByRawUri(davCalendar.getRawUri(), "ctag");
		if(taskListId == 0){
			final Uri uri = context.getContentResolver().insert(ListTask.CONTENT_URI,initListTaskData(davCalendar, username));
			// parseId takes the new row id from the end of the inserted URI.
			taskListId = ContentUris.parseId(uri);
		}else if (!davCalendar.getCalendarCtag().equals(localTaskListCtag)) {
			String where = "_id = ? ";
			String[] selectionArgs = { String.valueOf(taskListId) };
			context.getContentResolver().update(
					ListTask.CONTENT_URI,
					initListTaskData(davCalendar,username), where,
					selectionArgs);
		}

		long todoId = TaskProvider.getInstance(context).getIdByRawUri(parseCalendar.getRawUri());
		String localTaskCtag = TaskProvider.getInstance(context).getColumnByRawUri(parseCalendar.getRawUri(), "ctag");
		
		if(todoId == 0){
			final Uri uri = context.getContentResolver().insert(Task.CONTENT_URI,initTasksData(parseCalendar, taskListId));
			long taskId = ContentUris.parseId(uri);
			Log.printLog("task Id " + taskId);
		}else if (!localTaskCtag.equals(parseCalendar.getEtag())) {
			String server_last_modified =  parseCalendar.getLastModified();
			String local_last_modified = TaskProvider.getInstance(context).getColumnByRawUri(parseCalendar.getRawUri(), "last_modified");
			if(Utilities.compareLastModifiedTime(server_last_modified, local_last_modified) > 0){
				String where = "raw_uri = ? ";
				String[] selectionArgs = { String.valueOf(parseCalendar.getRawUri()) };
				context.getContentResolver().update(
						Task.CONTENT_URI,
						initTasksData(parseCalendar, taskListId), where,
						selectionArgs);
				
			}else {
				String uuid = TaskProvider.getInstance(context).getTaskUUIDByTaskId(todoId);
				TaskSyncUtilities.updateTask(this, TaskProvider.getInstance(context), ListProvider.getInstance(context), uuid);
			}
		}
	}
	
	/**
	 * Executed without mContext, so authentication relies on the credentials provider set on the
	 * client in the constructor. Like getCalendarsInHome, it connects to the home's own host
	 * with targetHost's port and scheme.
	 */
	private ArrayList<ParseVEvents> fetchEvents(List<EventShortcut> shortcuts,
			URI home) throws ClientProtocolException, IOException,
			OutOfMemoryError {
		// XMLResource builds the REPORT body from the shortcuts. CalendarListHandler turns the
		// multistatus response into one ParseVEvents per resource, keyed against the home URI.
		HttpReport request;
		String data = XMLResource.makeGetCalendarDataRequest(shortcuts);
		request = createReportRequest(home, data, 1);
		HttpResponse response = httpClient.execute(new HttpHost(home.getHost(), targetHost.getPort(),
				targetHost.getSchemeName()), request);
		CalendarListHandler mHandler = new CalendarListHandler(home);
		parseXML(response, mHandler);
		ArrayList<ParseVEvents> parserList = mHandler.events;
		return parserList;
	}
	/**
	 * Static, since it needs only the static targetHost. Depth 1 applies the report to the members
	 * of the collection.
	 */
	private static HttpReport createReportRequest(URI uri, String data,int depth) {
		HttpReport request;
		request = new HttpReport();
		request.setURI(uri);
		request.setHeader("Host",
				targetHost.getHostName() + ":" + targetHost.getPort());
		request.setHeader("Depth", Integer.toString(depth));
		request.setHeader("Content-Type", "application/xml;charset=\"UTF-8\"");
		try {
			StringEntity entity = new StringEntity(data, "UTF-8");
			request.setEntity(entity);
		} catch (java.nio.charset.UnsupportedCharsetException e) {
			throw new AssertionError("UTF-8 is unknown");
		}
		return request;
	}
	public URI getUserPrincipal() throws AuthenticationException, IOException, URISyntaxException {
		URI principalUri = null;
		URI serverUri = url.toURI();
		String data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<d:propfind xmlns:d=\"DAV:\"><d:prop><d:current-user-principal /><d:principal-URL /></d:prop></d:propfind>";
		HttpPropFind request = createPropFindRequest(serverUri, data, 0);
		HttpResponse response = httpClient.execute(targetHost, request, mContext);
		ServerInfoHandler mHandler = new ServerInfoHandler();
		
		parseXML(response, mHandler);
		String serverInfo = null;
		if (mHandler.currentUserPrincipal != null)
			serverInfo = mHandler.currentUserPrincipal;
		else if (mHandler.principalUrl != null)
			serverInfo = mHandler.principalUrl;
		principalUri = new URI(serverInfo);
		principalUri = serverUri.resolve(principalUri);
		Log.printLog(serverInfo);
		return principalUri;
	}
	/**
	 * External entities are switched off where the parser allows it. A body that is cut off or
	 * malformed throws IOException, so no caller takes a partial result for the whole answer.
	 * IllegalState errors are printed and swallowed.
	 */
	private void parseXML(HttpResponse response, ContentHandler mHandler)
			throws IOException {
		InputStream is = response.getEntity().getContent();
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser sp;
		try {
			sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// the parser does not support switching these features
			}
			xr.setContentHandler(mHandler);
			InputSource inputSource = new InputSource(is);
			xr.parse(inputSource);
		} catch (ParserConfigurationException e) {
			throw new AssertionError("ParserConfigurationException " + e.getMessage());
		} catch (IllegalStateException e){			
			e.printStackTrace();
		} catch (SAXException e) {
			throw new IOException(e);
		}
	}
	/**
	 * Read from a string resource, so context must be set.
	 */
	private String getAccountType(){
		return context.getString(R.string.ACCOUNT_TYPE);
	}
	/**
	 * A depth-0 PROPFIND on the principal for calendar-home-set. The handler receives the
	 * principal URI, and the result may list several homes.
	 */
	private List<URI> getCalendarHomes(URI userPrincipal)
			throws ClientProtocolException, IOException,
			AuthenticationException, FileNotFoundException {
		String data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<d:propfind xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\"><d:prop><c:calendar-home-set/></d:prop></d:propfind>";
		HttpPropFind request = createPropFindRequest(userPrincipal, data, 0);
		HttpResponse response = httpClient.execute(targetHost, request, mContext);
		CalendarHomeHandler mHandler = new CalendarHomeHandler(userPrincipal);
		parseXML(response, mHandler);
		List<URI> result = mHandler.calendarHomeSet;
		return result;
	}
	/**
	 * Lists the ETag of every member of the collection, on the home's own host as
	 * getCalendarsInHome does. The same listing picks the dirty events and supplies the server
	 * UUID set used for deletions.
	 */
	private EventShortcutList getEventShortcut(DavCalendar calendar)
			throws ClientProtocolException, IOException {
		String data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:getetag/></D:prop></D:propfind>";
		HttpPropFind request = createPropFindRequest(calendar.getHomeURI(),
				data, 1);
		Log.printLog("Getting eTag by PROPFIND at " + request.getURI());

		HttpResponse response = httpClient.execute(new HttpHost(calendar.getHomeURI().getHost(),
				targetHost.getPort(), targetHost.getSchemeName()), request, mContext);
		EventShortcutHandler mHandler = new EventShortcutHandler(calendar);
		parseXML(response, mHandler);
		ArrayList<EventShortcut> result = mHandler.eventShortcuts;
		// Uses the user name from the constructor together with the account type to build the list
		// for local comparison.
		return new EventShortcutList(result, user_name, getAccountType());
	}

	/**
	 * Create-only PUT. checkStatus saves any returned ETag on the event. Only 201 returns true;
	 * 412 returns false without an exception, while 401, 404 and other statuses are thrown by
	 * checkStatus, printed, and also give false.
	 */
	public boolean createEvent(EventProvider eventProvider, long eventId,
			URI uri, String icalbody) {
		HttpPut request;
		boolean Result = false;
		try {
			request = createPutRequest(uri, icalbody, 1);
			request.addHeader(mstrcHeaderIfNoneMatch, "*");
			HttpResponse response = httpClient.execute(targetHost, request, mContext);
			checkStatus(eventProvider, eventId, response);
			if (lastStatusCode == HttpStatus.SC_CREATED) {
				Result = true;
			} else {
				Log.printLog("Unkown StatusCode during creation of an event");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (AuthenticationException e) {
			e.printStackTrace();
		}
		return Result;
	}
	/**
	 * Same create-only PUT for a task. The returned ETag stays in lastETag and is not written to
	 * the task.
	 */
	public boolean createTask( URI uri,
			String todoBody) {
		HttpPut request;
		boolean Result = false;
		try {
			request = createPutRequest(uri, todoBody, 1);
			request.addHeader(mstrcHeaderIfNoneMatch, "*");
			HttpResponse response = httpClient.execute(targetHost, request, mContext);
			checkStatus( response);
			if (lastStatusCode == HttpStatus.SC_CREATED) {
				Result = true;
			} else {
				Log.printLog("Unkown StatusCode during creation of an event");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (AuthenticationException e) {
			e.printStackTrace();
		}
		return Result;
	}
	
	/**
	 * GET of a task resource with the body discarded. On 200, a returned ETag is saved as the
	 * task's ctag and clears its dirty flag, and the Date header is converted into the task's
	 * last_modified. Other statuses or an IOException give false.
	 */
	public boolean getTask( URI uri, TaskProvider taskProvider,
			String uuid) {
		HttpGet request;
		boolean Result = false;
		request = createGetTaskRequest(uri, 1);
		try {
			HttpResponse response = httpClient.execute(targetHost, request, mContext);
			EntityUtils.consume(response.getEntity());
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				Result = true;
				if (response.containsHeader("ETag")){
					String eTag = response.getFirstHeader("ETag").getValue();
					taskProvider.updateTaskBaseOnColumn(uuid, "ctag",
							eTag);
					taskProvider.setDirtyTask(uuid, 0);
				}
				if (response.containsHeader("Date")) {
					String lastModified = response.getFirstHeader(
							"Date").getValue();
					String lastModifiedText = Utilities
							.getLastModifiedIcalTime(lastModified);
					if (!TextUtils.isEmpty(lastModified)) {
						taskProvider.updateTaskBaseOnColumn(uuid, "last_modified",
										lastModifiedText);
					}
				}
				
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Result;
	}
	/**
	 * PUT builder with a text/calendar body; the Host header is taken from targetHost.
	 */
	private HttpPut createPutRequest(URI uri, String todoBody, int depth) {
		HttpPut request;
		request = new HttpPut();
		request.setURI(uri);
		Log.prinError("createPutRequest    "+uri.toString());
		request.setHeader("Host",
				targetHost.getHostName() + ":" + targetHost.getPort());
		request.setHeader("Content-Type", "text/calendar; charset=UTF-8");
		try {
			StringEntity entity = new StringEntity(todoBody, "UTF-8");
			request.setEntity(entity);
		} catch (java.nio.charset.UnsupportedCharsetException e) {
			// should never happen as UTF-8 is one of the mandatory encodings
			throw new AssertionError("UTF-8 is unknown");
		}
		return request;
	}
	
	
	/**
	 * MKCALENDAR with the given body. Both 201 and 403 count as success, and the response body is
	 * consumed in every case.
	 */
	public boolean createMakeListTask(URI uri, String icalbody) {
		HttpMakeCalendar request;
		boolean Result = false;
		request = new HttpMakeCalendar();
		
		request.setURI(uri);
		request.setHeader("Content-Type", "text/xml");
		request.setHeader("Accept", "*/*");
		request.setHeader("Proxy-Connection", "keep-alive");
		request.setHeader("Accept-Language", "en-us");
		request.setHeader("Connection", "keep-alive");
		
		request.setHeader("Host",
				targetHost.getHostName() + ":" + targetHost.getPort());
		try {
			StringEntity entity = new StringEntity(icalbody, "UTF-8");
			request.setEntity(entity);
			HttpResponse response = httpClient.execute(targetHost, request, mContext);
			int statusCode = response.getStatusLine().getStatusCode();
			EntityUtils.consume(response.getEntity());
			
			if (statusCode == HttpStatus.SC_CREATED ||statusCode == HttpStatus.SC_FORBIDDEN ){
				Result = true;
			} 
		} catch (UnsupportedEncodingException e) {
			// should never happen as UTF-8 is one of the mandatory encodings
			throw new AssertionError("UTF-8 is unknown");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Result;
	}
	/**
	 * A depth-0 PROPFIND on a list for its ctag and sync-token. The body is parsed only on 201 or
	 * 207; any other status or an IO failure gives "".
	 */
	public String getListEtag(URI uri) {
		String listEtag = "";
		HttpPropFind request;
		request = new HttpPropFind();
		
		request.setURI(uri);
		request.setHeader("Content-Type", "text/xml");
		request.setHeader("Accept", "*/*");
		request.setHeader("Proxy-Connection", "keep-alive");
		request.setHeader("Accept-Language", "en-us");
		request.setHeader("Connection", "keep-alive");
		request.setHeader("Depth", "0");
		
		request.setHeader("Host",
				targetHost.getHostName() + ":" + targetHost.getPort());
		try {
			StringEntity entity = new StringEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<A:propfind xmlns:A=\"DAV:\">\n"
					+ "  <A:prop>\n"
					+ "    <C:getctag xmlns:C=\"http://calendarserver.org/ns/\"/>\n"
					+ "    <A:sync-token/>\n" 
					+ "  </A:prop>\n"						 
					+ "</A:propfind>\n", "UTF-8");
			request.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(targetHost, request, mContext);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			
			if (statusCode == HttpStatus.SC_CREATED || statusCode == HttpStatus.SC_MULTI_STATUS){
				NewTaskListHandler mHandler = new NewTaskListHandler();
				parseXML(httpResponse, mHandler);
				listEtag = mHandler.getTaskListEtag();
			}
		} catch (UnsupportedEncodingException e) {
			// should never happen as UTF-8 is one of the mandatory encodings
			throw new AssertionError("UTF-8 is unknown");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return listEtag;
	}
	
	/**
	 * GET builder; unlike the PROPFIND and PUT builders it sends no body.
	 */
	private HttpGet createGetTaskRequest(URI uri, int depth) {
		HttpGet request;
		request = new HttpGet();
		request.setURI(uri);		
		request.setHeader("Host",
				targetHost.getHostName() + ":" + targetHost.getPort());
		request.setHeader("Content-Type", "text/calendar; charset=UTF-8");
		return request;
	}
	/**
	 * Records the status, ETag and DAV header before the switch, so they are set even when the
	 * method throws. A 404 throws FileNotFoundException, which is an IOException. deleteEvent and
	 * deleteTask then see lastStatusCode == 404 in their IOException branch and count the delete
	 * as done. Unlike the task variant below, 403 passes here without an exception. The body is
	 * read out before the switch, so the pooled connection is freed.
	 */
	private void checkStatus(EventProvider eventProvider, long eventId,
			HttpResponse response) throws AuthenticationException, IOException {
		int statusCode = response.getStatusLine().getStatusCode();
		lastStatusCode = statusCode;
		if (response.containsHeader("ETag")) {
			lastETag = response.getFirstHeader("ETag").getValue();
			eventProvider.updateEventEtag(eventId, lastETag);
		} else {
			lastETag = "";
		}
		if (response.containsHeader("DAV")) {
			lastDav = response.getFirstHeader("DAV").getValue();
			Log.printLog("DAV  "+lastDav);
		} else {
			lastDav = "";
		}
		EntityUtils.consume(response.getEntity());
		switch (statusCode) {
		case HttpStatus.SC_OK:
		case HttpStatus.SC_CREATED:
		case HttpStatus.SC_NO_CONTENT:
		case HttpStatus.SC_MULTI_STATUS:
		case HttpStatus.SC_FORBIDDEN:
		case HttpStatus.SC_CONFLICT:
		case HttpStatus.SC_PRECONDITION_FAILED:
			break;
		case HttpStatus.SC_UNAUTHORIZED:
			throw new AuthenticationException();
		case HttpStatus.SC_NOT_FOUND:
			throw new FileNotFoundException();
		default:
			throw new ClientProtocolException("StatusCode: " + statusCode);
		}
	}
	/**
	 * Task variant: the ETag is kept only in lastETag, and 403 is not in the pass list, so it
	 * falls to the default and throws ClientProtocolException.
	 */
	private void checkStatus( HttpResponse response) throws AuthenticationException, IOException {
		int statusCode = response.getStatusLine().getStatusCode();
		lastStatusCode = statusCode;
		if (response.containsHeader("ETag")) {
			lastETag = response.getFirstHeader("ETag").getValue();
		} else {
			lastETag = "";
		}
		if (response.containsHeader("DAV")) {
			lastDav = response.getFirstHeader("DAV").getValue();
			Log.printLog("DAV  "+lastDav);
		} else {
			lastDav = "";
		}
		EntityUtils.consume(response.getEntity());
		switch (statusCode) {
		case HttpStatus.SC_OK:
		case HttpStatus.SC_CREATED:
		case HttpStatus.SC_NO_CONTENT:
		case HttpStatus.SC_MULTI_STATUS:
		case HttpStatus.SC_CONFLICT:
		case HttpStatus.SC_PRECONDITION_FAILED:
			break;
		case HttpStatus.SC_UNAUTHORIZED:
			throw new AuthenticationException();
		case HttpStatus.SC_NOT_FOUND:
			throw new FileNotFoundException();
		default:
			throw new ClientProtocolException("StatusCode: " + statusCode);
		}
	}
	/**
	 * Conditional PUT with the task's stored ETag. On 200, 201 or 204 it returns true, and a
	 * returned ETag replaces the stored one and clears the dirty flag; without that header the
	 * task stays dirty. 412 and 409 return false, leaving local data as it is, and exceptions are
	 * printed and give false.
	 */
	public synchronized boolean updatTask(TaskProvider taskProvider, 
			String taskUUID, String mMessage, URI uri) {
		HttpPut request;
		String mEtag = taskProvider.getDataBaseOnColumn(taskUUID, "ctag");
		String last_modified = taskProvider.getDataBaseOnColumn(taskUUID, "last_modified");
		String lastModifiedText = Utilities.getLastModifiedTextTime(last_modified);
		boolean Result = false;
		try {
			request = createPutRequest(uri, mMessage, 1);
			request.addHeader(mstrcHeaderIfMatch, mEtag);
			HttpResponse response = httpClient.execute(targetHost, request, mContext);
			checkStatus( response);
			if(lastStatusCode == HttpStatus.SC_OK || lastStatusCode == HttpStatus.SC_CREATED || lastStatusCode == HttpStatus.SC_NO_CONTENT){
				if (response.containsHeader("ETag")){	
					mEtag = response.getFirstHeader("ETag").getValue();
					taskProvider.updateTaskBaseOnColumn(taskUUID, "ctag", mEtag);
					taskProvider.setDirtyTask(taskUUID, 0);
				}
				if (response.containsHeader("Date")) {
					String lastModified = response.getFirstHeader("Date").getValue();
					String lastModifiedText2 = Utilities.getLastModifiedIcalTime(lastModified);
					// The check is on the raw Date header, and the value stored is the converted
					// iCalendar time.
					if(!TextUtils.isEmpty(lastModified)){
						taskProvider.updateTaskBaseOnColumn(taskUUID, "last_modified", lastModifiedText2);
					}
				}
				Result = true;
				
			}else if(lastStatusCode == HttpStatus.SC_PRECONDITION_FAILED){//412 Precondition Failed
				Result = false;
			}else if(lastStatusCode == HttpStatus.SC_CONFLICT){
				Result = false;
			} else {
				Log.printLog("Unkown StatusCode during creation of an event");
			}
			Log.prinError("STATUS CODE  "+lastStatusCode);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (AuthenticationException e) {
			e.printStackTrace();
		}
		return Result;
	}
	/**
	 * Conditional PUT of an event with the caller's ETag. checkStatus saves the new ETag on the
	 * event. 200, 201 and 204 return true; 412, 409 and caught exceptions return false.
	 */
	public synchronized boolean updateEvent(EventProvider eventProvider, long eventId,
			URI calendarEventUri, String icalbody, String ETag) {
		HttpPut request;
		boolean Result = false;
		try {
			request = createPutRequest(calendarEventUri, icalbody, 1);
			request.addHeader(mstrcHeaderIfMatch, ETag);
			HttpResponse response = httpClient.execute(targetHost, request, mContext);
			checkStatus(eventProvider, eventId, response);
			if(lastStatusCode != HttpStatus.SC_OK && lastStatusCode != HttpStatus.SC_CREATED && lastStatusCode != HttpStatus.SC_NO_CONTENT){
			 if(lastStatusCode == HttpStatus.SC_PRECONDITION_FAILED){//412 Precondition Failed
					Result = false;
				}else if(lastStatusCode == HttpStatus.SC_CONFLICT){
					Result = false;
				} else {
					Log.printLog("Unkown StatusCode during creation of an event");
				}
			}else{
				Result = true;
			}
			Log.prinError("STATUS CODE  "+lastStatusCode);
		}  catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (AuthenticationException e) {
			e.printStackTrace();
		}
		return Result;
	}
	
	/**
	 * Conditional DELETE. 200 and 204 return true, and a 404 counts as done through the
	 * IOException branch. 412 returns false.
	 */
	public synchronized boolean deleteEvent(EventProvider eventProvider, long eventId,
			URI calendarEventUri, String ETag) {
		HttpDelete request;
		boolean Result = false;
		try {
			request = createDeleteRequest(calendarEventUri);
			request.addHeader(mstrcHeaderIfMatch, ETag);
			HttpResponse response = httpClient.execute(targetHost, request, mContext);
			checkStatus(eventProvider, eventId, response);
			if(lastStatusCode == HttpStatus.SC_NO_CONTENT || lastStatusCode == HttpStatus.SC_OK){
				Result = true;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {				
			if(lastStatusCode == HttpStatus.SC_NOT_FOUND){
				Result = true;
			}else{
				e.printStackTrace();
			}
		} catch (AuthenticationException e) {
			e.printStackTrace();
		}
		return Result;
	}
	
	/**
	 * DELETE builder. The Content-Type header is set although the request sends no body.
	 */
	private synchronized HttpDelete createDeleteRequest(URI uri) {
		HttpDelete request;
		request = new HttpDelete();
		request.setURI(uri);
		request.setHeader("Host",
				targetHost.getHostName() + ":" + targetHost.getPort());
		request.setHeader("Content-Type", "application/xml;charset=\"UTF-8\"");	
		return request;
	}
	/**
	 * Returns LAST-MODIFIED, else DTSTAMP, else "", which are the server times compared with local
	 * ones in startSync.
	 */
	private String getLastModified(VEvent vEvent) {
		String icalTimeServer = "";
		if(vEvent.getProperty("LAST-MODIFIED") != null){
			icalTimeServer = vEvent.getProperty("LAST-MODIFIED").getValue();
		}else if(vEvent.getProperty("DTSTAMP") != null){
			icalTimeServer = vEvent.getProperty("DTSTAMP").getValue();
		}
		return icalTimeServer;
	}
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	/**
	 * Conditional DELETE using the task's stored ETag. 200 and 204 return true, and a 404 reaches
	 * the IOException branch and counts as done there. The local row is not removed by this method
	 * on success.
	 */
	public synchronized boolean deleteTask(TaskProvider taskProvider,
			String taskUUID, URI taskUri) {
		HttpDelete request;
		String mEtag = taskProvider.getDataBaseOnColumn(taskUUID, "ctag");
		boolean Result = false;
		try {
			request = createDeleteRequest(taskUri);
			request.addHeader(mstrcHeaderIfMatch, mEtag);
			HttpResponse response = httpClient.execute(targetHost, request, mContext);
			checkStatus(response);
			
			Log.prinError("delete Task Status Code "+lastStatusCode);
			if(lastStatusCode == HttpStatus.SC_NO_CONTENT || lastStatusCode == HttpStatus.SC_OK){
				Result = true;
			}else if(lastStatusCode == HttpStatus.SC_NOT_FOUND || lastStatusCode == HttpStatus.SC_FORBIDDEN){//not found / forbidden
				taskProvider.deleteByUUID(taskUUID);	
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {				
			if(lastStatusCode == HttpStatus.SC_NOT_FOUND){
				Result = true;
			}else{
				e.printStackTrace();
			}
		} catch (AuthenticationException e) {
			e.printStackTrace();
		}
		return Result;
	}
	/**
	 * The list URI is the account's base URI plus the list UUID; a bad result throws
	 * URISyntaxException to the caller. A PROPPATCH that gets 201 or 207 clears the list's dirty
	 * flag by href and returns true.
	 */
	public boolean renameTaskList(ListTask listTask, String data) throws URISyntaxException {
		
		String baseUri = com.dalnelia.tran.Utilities.Utilities.accountBaseUri(context,
				listTask.getAccount());
		String uriText = baseUri + listTask.getUUID();
		URI uri = new URI(uriText);
		Log.printLog(uri.toString());

		HttpPropPatch request;
		request = new HttpPropPatch();
		request.setURI(uri);
		request.setHeader("Content-Type", "text/xml");
		request.setHeader("Accept", "*/*");
		request.setHeader("Proxy-Connection", "keep-alive");
		request.setHeader("Accept-Language", "en-us");
		request.setHeader("Connection", "keep-alive");

		request.setHeader("Host",
				targetHost.getHostName() + ":" + targetHost.getPort());
		try {
			StringEntity entity = new StringEntity(data, "UTF-8");
			request.setEntity(entity);
			HttpResponse response = httpClient.execute(targetHost, request, mContext);
			int statusCode = response.getStatusLine().getStatusCode();
			EntityUtils.consume(response.getEntity());

			if (statusCode == HttpStatus.SC_CREATED || statusCode == HttpStatus.SC_MULTI_STATUS) {
				ListProvider.getInstance(context).clearDirty(listTask.getHref());
				return true;
			}
		} catch (UnsupportedEncodingException e) {
			// should never happen as UTF-8 is one of the mandatory encodings
			throw new AssertionError("UTF-8 is unknown");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;

	}

	/**
	 * Unconditional DELETE of a list at the account base URI plus its UUID. 200, 201, 204, 207 and
	 * 404 all count as done and remove the local list by href; any other status or an IO failure
	 * returns false and keeps it.
	 */
	public boolean deleteTaskList(ListTask listTask) throws URISyntaxException {
		
		String baseUri = com.dalnelia.tran.Utilities.Utilities.accountBaseUri(context,
				listTask.getAccount());
		String uriText = baseUri + listTask.getUUID();
		URI uri = new URI(uriText);
		Log.printLog(uri.toString());

		HttpDelete request;
		request = new HttpDelete();
		request.setURI(uri);
		request.setHeader("Accept", "*/*");
		request.setHeader("Proxy-Connection", "keep-alive");
		request.setHeader("Accept-Language", "en-us");
		request.setHeader("Connection", "keep-alive");

		request.setHeader("Host",
				targetHost.getHostName() + ":" + targetHost.getPort());
		try {

			HttpResponse response = httpClient.execute(targetHost, request, mContext);
			int statusCode = response.getStatusLine().getStatusCode();
			EntityUtils.consume(response.getEntity());

			if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_CREATED || statusCode == HttpStatus.SC_MULTI_STATUS|| statusCode == HttpStatus.SC_NO_CONTENT || statusCode == HttpStatus.SC_NOT_FOUND) {
				ListProvider.getInstance(context).deleteListByHref(context, listTask.getHref());
				return true;
			}
		} catch (UnsupportedEncodingException e) {
			// should never happen as UTF-8 is one of the mandatory encodings
			throw new AssertionError("UTF-8 is unknown");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;

	}
}
