/*
 * Answers CalDAV requests from two in-memory maps, collections and objects, keyed by href. The
 * seeding and read-back methods use the same maps under this object's lock, and handle takes that
 * lock for every authorised request. store and touch draw ETags and ctags from one counter, so no
 * two changes ever share a tag. start must run before url or stop, which read the bound server.
 */
package com.dalnelia.tran.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the iCloud CalDAV server (https://p28-caldav.icloud.com), which cannot be reached
 * here. A small CalDAV server on the JDK's HttpServer, bound to 127.0.0.1, that keeps collections
 * and .ics objects in memory and answers from that store, with iCloud's layout: principal
 * /&lt;id&gt;/principal/, home /&lt;id&gt;/calendars/, collections /&lt;id&gt;/calendars/&lt;uuid&gt;/,
 * objects &lt;collection&gt;&lt;uid&gt;.ics. Basic auth with the user and password it is given
 * (401 with a Basic challenge otherwise). Every write gives the object a new ETag and its
 * collection a new ctag. Answers are written as iCloud writes them: DAV: as the default namespace,
 * other namespaces declared on the element itself.
 */
public class CalDavServer {
	private static final String DAV = "DAV:";
	private static final String CALDAV = "urn:ietf:params:xml:ns:caldav";
	private static final String CS = "http://calendarserver.org/ns/";
	private static final String ICAL = "http://apple.com/ns/ical/";
	private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

	private static class Collection {
		String displayName, color, component, ctag;
	}

	private static class Item {
		String data, etag, modified;
	}

	private final String user;
	private final String id;
	private volatile String password;
	private final Map<String, Collection> collections = new LinkedHashMap<>();
	private final Map<String, Item> objects = new LinkedHashMap<>();
	private final List<String> requests = new ArrayList<>();
	private HttpServer server;
	private int counter;
	private String cutOff;

	public CalDavServer(String user, String password) {
		this(user, password, "1234567890");
	}

	public CalDavServer(String user, String password, String id) {
		this.user = user;
		this.password = password;
		this.id = id;
	}

	/** Binds a free port on 127.0.0.1 and starts answering. */
	public CalDavServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** Base URL as the app writes iCloud's: scheme, host and port, no path. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String principal() {
		return "/" + id + "/principal/";
	}

	public String home() {
		return "/" + id + "/calendars/";
	}

	/** The next multistatus answered for this path breaks off halfway, as a dropped connection leaves it. */
	public synchronized void cutOff(String path) {
		cutOff = path;
	}

	/** A later request with the old password is answered 401. */
	public void setPassword(String password) {
		this.password = password;
	}

	// ---- seeding (each counts as a change made on the server) ----

	/** Adds a collection for component "VEVENT" or "VTODO"; returns its href. */
	public synchronized String addCollection(String displayName, String color, String component) {
		String href = home() + UUID.randomUUID().toString().toUpperCase() + "/";
		Collection c = new Collection();
		c.displayName = displayName;
		c.color = color;
		c.component = component;
		collections.put(href, c);
		touch(href);
		return href;
	}

	public String addCalendar(String displayName, String color) {
		return addCollection(displayName, color, "VEVENT");
	}

	public String addTaskList(String displayName, String color) {
		return addCollection(displayName, color, "VTODO");
	}

	/** Stores (or replaces) &lt;collection&gt;&lt;uid&gt;.ics; returns its href. */
	public synchronized String putObject(String collection, String uid, String ics) {
		String href = collection + uid + ".ics";
		store(href, ics);
		return href;
	}

	public synchronized boolean removeObject(String href) {
		if (objects.remove(href) == null)
			return false;
		touch(parent(href));
		return true;
	}

	// ---- read-back ----

	public synchronized List<String> collections() {
		return new ArrayList<>(collections.keySet());
	}

	public synchronized String displayName(String collection) {
		Collection c = collections.get(collection);
		return c == null ? null : c.displayName;
	}

	public synchronized String color(String collection) {
		Collection c = collections.get(collection);
		return c == null ? null : c.color;
	}

	public synchronized String component(String collection) {
		Collection c = collections.get(collection);
		return c == null ? null : c.component;
	}

	public synchronized String ctag(String collection) {
		Collection c = collections.get(collection);
		return c == null ? null : c.ctag;
	}

	/** Hrefs of the objects in a collection, in the order they were first stored. */
	public synchronized List<String> objects(String collection) {
		List<String> list = new ArrayList<>();
		for (String href : objects.keySet())
			if (parent(href).equals(collection))
				list.add(href);
		return list;
	}

	public synchronized String data(String href) {
		Item i = objects.get(href);
		return i == null ? null : i.data;
	}

	public synchronized String etag(String href) {
		Item i = objects.get(href);
		return i == null ? null : i.etag;
	}

	/** "METHOD path" of every authorised request so far. */
	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	// ---- store ----

	private static String parent(String href) {
		String h = href.endsWith("/") ? href.substring(0, href.length() - 1) : href;
		return h.substring(0, h.lastIndexOf('/') + 1);
	}

	private void touch(String collection) {
		Collection c = collections.get(collection);
		if (c != null)
			c.ctag = "HwoQEgwAA" + (++counter);
	}

	private Item store(String href, String data) {
		Item i = new Item();
		i.data = data;
		i.etag = "\"C=" + (++counter) + "@U=" + id + "\"";
		i.modified = HTTP_DATE.format(Instant.now().atZone(ZoneOffset.UTC));
		objects.put(href, i);
		touch(parent(href));
		return i;
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0; )
				buf.write(b, 0, n);
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String expected = "Basic " + Base64.getEncoder().encodeToString(
					(user + ":" + password).getBytes(StandardCharsets.UTF_8));
			if (!expected.equals(auth)) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"iCloud\"");
				send(ex, 401, null, null);
				return;
			}
			synchronized (this) {
				requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
				answer(ex, buf.toString("UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, null, null);
		} finally {
			ex.close();
		}
	}

	private void answer(HttpExchange ex, String body) throws Exception {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		if (!path.endsWith("/") && collections.containsKey(path + "/"))
			path += "/";
		Item item = objects.get(path);
		Collection coll = collections.get(path);
		String ifMatch = ex.getRequestHeaders().getFirst("If-Match");
		switch (method) {
		case "PROPFIND": {
			if (!path.equals("/") && !path.equals(principal()) && !path.equals(home()) && coll == null && item == null) {
				send(ex, 404, null, null);
				return;
			}
			List<Element> props = children(first(parse(body), DAV, "prop"));
			StringBuilder sb = new StringBuilder();
			response(sb, path, props);
			// Only Depth 1 lists members; a missing header or infinity answers the one resource
			// alone, unlike WebDAV, where a missing Depth means infinity.
			if ("1".equals(ex.getRequestHeaders().getFirst("Depth"))) {
				if (path.equals(home()))
					for (String c : collections.keySet())
						response(sb, c, props);
				if (coll != null)
					for (String o : objects(path))
						response(sb, o, props);
			}
			multistatus(ex, sb);
			return;
		}
		case "REPORT": {
			Document doc = parse(body);
			List<Element> props = children(first(doc, DAV, "prop"));
			StringBuilder sb = new StringBuilder();
			// Only hrefs named in the body are answered, so a calendar-query or sync-collection
			// REPORT, which names none, gets an empty multistatus, unlike a CalDAV server, which
			// returns the matching or changed objects.
			NodeList hrefs = doc.getElementsByTagNameNS(DAV, "href");
			for (int i = 0; i < hrefs.getLength(); i++) {
				String href = java.net.URI.create(hrefs.item(i).getTextContent().trim()).getPath();
				if (objects.containsKey(href))
					response(sb, href, props);
				else
					sb.append("<response><href>").append(esc(href))
							.append("</href><status>HTTP/1.1 404 Not Found</status></response>");
			}
			multistatus(ex, sb);
			return;
		}
		case "GET":
			if (item == null) {
				send(ex, 404, null, null);
				return;
			}
			ex.getResponseHeaders().set("ETag", item.etag);
			send(ex, 200, "text/calendar; charset=utf-8", item.data);
			return;
		case "PUT": {
			if (!collections.containsKey(parent(path))) {
				send(ex, 409, null, null);
				return;
			}
			if ("*".equals(ex.getRequestHeaders().getFirst("If-None-Match")) && item != null
					|| ifMatch != null && (item == null || !ifMatch.equals(item.etag))) {
				send(ex, 412, null, null);
				return;
			}
			// The body is stored as sent, with no check that it is iCalendar data or that its UID
			// matches the href, both of which a CalDAV server checks.
			Item stored = store(path, body);
			ex.getResponseHeaders().set("ETag", stored.etag);
			send(ex, item == null ? 201 : 204, null, null);
			return;
		}
		case "DELETE":
			if (coll != null) {
				for (String o : objects(path))
					objects.remove(o);
				collections.remove(path);
				send(ex, 204, null, null);
			} else if (item == null) {
				send(ex, 404, null, null);
			} else if (ifMatch != null && !ifMatch.equals(item.etag)) {
				send(ex, 412, null, null);
			} else {
				removeObject(path);
				send(ex, 204, null, null);
			}
			return;
		case "MKCALENDAR": {
			if (coll != null || item != null) {
				send(ex, 405, null, null);
				return;
			}
			if (!parent(path).equals(home())) {
				send(ex, 409, null, null);
				return;
			}
			Document doc = parse(body);
			Collection c = new Collection();
			c.displayName = text(doc, DAV, "displayname");
			c.color = text(doc, ICAL, "calendar-color");
			Element comp = first(doc, CALDAV, "comp");
			c.component = comp == null ? "VEVENT" : comp.getAttribute("name");
			collections.put(path, c);
			touch(path);
			send(ex, 201, null, null);
			return;
		}
		case "PROPPATCH": {
			if (coll == null) {
				send(ex, 404, null, null);
				return;
			}
			StringBuilder sb = new StringBuilder("<response><href>").append(esc(path)).append("</href><propstat><prop>");
			for (Element p : children(first(parse(body), DAV, "prop"))) {
				if (DAV.equals(p.getNamespaceURI()) && "displayname".equals(p.getLocalName()))
					coll.displayName = p.getTextContent();
				else if (ICAL.equals(p.getNamespaceURI()) && "calendar-color".equals(p.getLocalName()))
					coll.color = p.getTextContent();
				// Every property is answered 200 though only displayname and calendar-color are
				// kept, so a later PROPFIND here gives 404 for the rest, unlike a WebDAV server,
				// which stores such properties or reports a failure for them.
				sb.append(open(p.getNamespaceURI(), p.getLocalName())).append("</").append(p.getLocalName()).append('>');
			}
			touch(path);
			multistatus(ex, sb.append("</prop><status>HTTP/1.1 200 OK</status></propstat></response>"));
			return;
		}
		// OPTIONS lands here and gets 405, unlike a CalDAV server, which answers it with a DAV
		// header naming calendar-access.
		default:
			send(ex, 405, null, null);
		}
	}

	/** One &lt;response&gt;: the props the resource has under 200, the rest under 404. */
	private void response(StringBuilder sb, String href, List<Element> props) {
		StringBuilder found = new StringBuilder(), missing = new StringBuilder();
		for (Element p : props) {
			String ns = p.getNamespaceURI(), name = p.getLocalName();
			String value = value(href, ns, name);
			if (value == null)
				missing.append(open(ns, name).replace(">", "/>"));
			else
				found.append(open(ns, name)).append(value).append("</").append(name).append('>');
		}
		sb.append("<response><href>").append(esc(href)).append("</href>");
		if (found.length() > 0)
			sb.append("<propstat><prop>").append(found).append("</prop><status>HTTP/1.1 200 OK</status></propstat>");
		if (missing.length() > 0)
			sb.append("<propstat><prop>").append(missing).append("</prop><status>HTTP/1.1 404 Not Found</status></propstat>");
		sb.append("</response>");
	}

	/** The property's content as XML, or null when the resource has no such property. */
	private String value(String href, String ns, String name) {
		String key = ns + name;
		Collection c = collections.get(href);
		Item i = objects.get(href);
		if (key.equals(DAV + "current-user-principal"))
			return "<href>" + principal() + "</href>";
		if (href.equals(principal())) {
			if (key.equals(DAV + "principal-URL"))
				return "<href>" + principal() + "</href>";
			if (key.equals(CALDAV + "calendar-home-set"))
				return "<href xmlns=\"DAV:\">" + home() + "</href>";
			if (key.equals(DAV + "displayname"))
				return esc(user);
			if (key.equals(DAV + "resourcetype"))
				return "<principal/>";
		}
		if (key.equals(DAV + "resourcetype") && (href.equals("/") || href.equals(home())))
			return "<collection/>";
		if (c != null) {
			switch (key) {
			case DAV + "displayname": return esc(c.displayName);
			case DAV + "resourcetype": return "<collection/><calendar xmlns=\"" + CALDAV + "\"/>";
			case ICAL + "calendar-color": return c.color == null ? null : esc(c.color);
			case CS + "getctag": return c.ctag;
			case DAV + "sync-token": return "https://127.0.0.1/sync/" + c.ctag;
			case CALDAV + "supported-calendar-component-set": return "<comp name=\"" + c.component + "\"/>";
			}
		}
		if (i != null) {
			switch (key) {
			case DAV + "getetag": return esc(i.etag);
			case DAV + "getlastmodified": return i.modified;
			case DAV + "getcontenttype": return "text/calendar; charset=utf-8";
			case DAV + "resourcetype": return "";
			case CALDAV + "calendar-data": return esc(i.data).replace("\r", "&#13;");
			}
		}
		return null;
	}

	private static String open(String ns, String name) {
		return DAV.equals(ns) ? "<" + name + ">" : "<" + name + " xmlns=\"" + ns + "\">";
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void multistatus(HttpExchange ex, StringBuilder responses) throws IOException {
		String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<multistatus xmlns=\"DAV:\">" + responses + "</multistatus>";
		if (ex.getRequestURI().getPath().equals(cutOff)) {
			cutOff = null;
			body = body.substring(0, body.length() / 2);
		}
		send(ex, 207, "text/xml; charset=UTF-8", body);
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0)
			ex.getResponseBody().write(bytes);
	}

	// ---- XML bodies ----

	private static Document parse(String body) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		if (body.trim().isEmpty())
			return f.newDocumentBuilder().newDocument();
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
	}

	private static Element first(Document doc, String ns, String name) {
		NodeList list = doc.getElementsByTagNameNS(ns, name);
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}

	private static String text(Document doc, String ns, String name) {
		Element e = first(doc, ns, name);
		return e == null ? null : e.getTextContent();
	}

	private static List<Element> children(Element parent) {
		List<Element> list = new ArrayList<>();
		if (parent != null)
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					list.add((Element) n);
		return list;
	}
}
