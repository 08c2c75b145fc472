/*
 * Sends local task changes and new task lists to a CalDAV server through DavRequest, and keeps
 * TaskProvider and ListProvider in step with the results. The create, update and delete methods
 * share one pattern: look up the task by UUID, set its dirty mark, build the resource URI, then
 * send the request. Create and update then fetch the task back from the server. makeTaskList sends
 * a collection-creation body built by getMakeEventContent and stores the list etag the server
 * returns.
 */
package com.dalnelia.tran.task.syncing;

import android.content.Context;
import android.text.TextUtils;

import com.dalnelia.tran.Utilities.Utilities;
import com.dalnelia.tran.calendar.helper.DavRequest;
import com.dalnelia.tran.calendar.provider.ListProvider;
import com.dalnelia.tran.calendar.provider.TaskProvider;
import com.dalnelia.tran.task.model.ListTask;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.TimeZone;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Version;

public class TaskSyncUtilities {
    /**
     * The resource path is the list href with the UUID and ".ics" appended, so href "/cal/tasks/"
     * and UUID "abc" give "/cal/tasks/abc.ics". The href needs a trailing slash for the file to
     * land inside the collection. Returns true if either attempt succeeded.
     */
    public static boolean createNewTask(DavRequest dav, TaskProvider taskProvider, ListProvider listProvider, String taskUUID) {
        boolean isOk;
        Calendar calendar = taskProvider.creatITask(taskUUID);
        // The DIRTY_NEW mark is set before any request, so it stays in place when both attempts
        // fail.
        taskProvider.setDirtyTask(taskUUID, TaskProvider.DIRTY_NEW);
        String listHref = listProvider.getListTaskById(taskProvider.getListTaskIdByUUID(taskUUID)).getHref();
        String section = listHref + taskUUID + ".ics";
        // URI.create throws IllegalArgumentException for a malformed path instead of returning
        // false.
        URI uri = URI.create(section);
        isOk = dav.createTask(uri, calendar.toString());
        // Retry once if the first request failed
        if (!isOk) {
            isOk = dav.createTask(uri, calendar.toString());
        }
        // The fetch follows the retry, so a task created by either attempt gets its etag.
        dav.getTask(uri, taskProvider, taskUUID);
        return isOk;
    }

    /**
     * If the task's list no longer exists locally, the task is deleted locally only and reported
     * as a success, with no server request. Otherwise the request goes to the task's stored raw
     * URI, not to a path rebuilt from the list href.
     */
    public static boolean updateTask(DavRequest dav, TaskProvider taskProvider, ListProvider listProvider, String taskUUID) {
        boolean isOk;
        Calendar calendar = taskProvider.creatITask(taskUUID);
        ListTask lt = listProvider.getListTaskById(taskProvider.getListTaskIdByUUID(taskUUID));
        if (lt == null) {
            taskProvider.deleteByUUID(taskUUID);
            isOk = true;
        } else {
            String section = taskProvider.getTaskByTaskUUID(taskUUID).getRawUri();
            URI uri = URI.create(section);
            // The DIRTY_UPDATE mark is set only on this branch, where a request is actually sent.
            taskProvider.setDirtyTask(taskUUID, TaskProvider.DIRTY_UPDATE);
            isOk = dav.updatTask(taskProvider, taskUUID, calendar.toString(), uri);
            dav.getTask(uri, taskProvider, taskUUID);
            // Retry once if the first request failed; the fetch above gave it the server's etag,
            // and a retry that succeeds is fetched again.
            if (!isOk) {
                isOk = dav.updatTask(taskProvider, taskUUID, calendar.toString(), uri);
                if (isOk) {
                    dav.getTask(uri, taskProvider, taskUUID);
                }
            }
        }
        return isOk;
    }

    /**
     * Sets DIRTY_DELETE first and removes the local row only when the server confirms the delete.
     * On failure the task keeps its delete mark and false is returned.
     */
    public static boolean deleteTask(DavRequest dav, TaskProvider taskProvider, ListProvider listProvider, String taskUUID) {
        boolean isDeleted = false;
        String section = taskProvider.getTaskByTaskUUID(taskUUID).getRawUri();
        taskProvider.setDirtyTask(taskUUID, TaskProvider.DIRTY_DELETE);
        URI uri = URI.create(section);
        if (dav.deleteTask(taskProvider, taskUUID, uri)) {
            taskProvider.deleteByUUID(taskUUID);
            isDeleted = true;
        }
        return isDeleted;
    }

    /**
     * new URI throws the checked URISyntaxException for a bad href, and it reaches the caller. The
     * result reflects only the creation request: the etag is fetched only after success, is stored
     * only when non-empty, and a missing etag does not change the return value.
     */
    public static boolean makeTaskList(Context context, DavRequest dav, ListTask listTask) throws URISyntaxException {
        String url = listTask.getHref();
        URI uri = new URI(url);
        String makeEventstr = getMakeEventContent(context.getPackageName(), listTask.getDisplayName(), Utilities.getHexColor(listTask.getColor()));
        boolean ok = dav.createMakeListTask(uri, makeEventstr);
        if (ok) {
            String etag = dav.getListEtag(uri);
            if (!TextUtils.isEmpty(etag)) {
                ListProvider listProvider = ListProvider.getInstance(context);
                // The row is matched by uri.toString(), which is the href exactly as the list
                // holds it.
                listProvider.updateListEtag(uri.toString(), etag);
            }
        }
        return ok;
    }

    /**
     * Builds the XML body that creates a collection accepting only VTODO components, with
     * transparency, order, colour, display name and the device time zone. A null displayName is
     * concatenated as the text "null". hexColor is inserted without escaping.
     */
    public static String getMakeEventContent(String packageName, String displayName, String hexColor) {
        Calendar mCalendar = new Calendar();
        mCalendar.getProperties().add(new ProdId(packageName));
        mCalendar.getProperties().add(new CalScale("GREGORIAN"));
        mCalendar.getProperties().add(Version.VERSION_2_0);
        TimeZone tz = TimeZone.getDefault();
        TimeZoneRegistry registry = TimeZoneRegistryFactory.getInstance().createRegistry();
        // The ical4j zone is looked up by the ID of the JVM default zone, and its VTIMEZONE
        // component is embedded in calendar-timezone.
        net.fortuna.ical4j.model.TimeZone timezone = registry.getTimeZone(tz.getID());
        VTimeZone tzs = timezone.getVTimeZone();
        // The display name is user text and must be escaped inside the XML body
        String safeDisplayName = displayName != null ? TextUtils.htmlEncode(displayName) : null;
        // Each embedded iCalendar line ends with &#13; before the newline because XML parsers turn
        // a literal CR into LF. Only the character reference keeps the CRLF line endings that
        // iCalendar requires.
        String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<B:mkcalendar xmlns:B=\"urn:ietf:params:xml:ns:caldav\">\n" +
                "  <A:set xmlns:A=\"DAV:\">\n" +
                "    <A:prop>\n" +
                "      <B:schedule-calendar-transp>\n" +
                "        <B:transparent/>\n" +
                "      </B:schedule-calendar-transp>\n" +
                "      <F:calendar-order xmlns:F=\"http://apple.com/ns/ical/\">13</F:calendar-order>\n" +
                "      <B:supported-calendar-component-set>\n" +
                "        <B:comp name=\"VTODO\"/>\n" +
                "      </B:supported-calendar-component-set>\n" +
                "      <B:calendar-timezone>BEGIN:VCALENDAR&#13;\n" +
                "VERSION:2.0&#13;\n" +
                "CALSCALE:GREGORIAN&#13;\n" + tzs.toString().replace("\r\n", "&#13;\n") + "END:VCALENDAR&#13;\n" + "</B:calendar-timezone>\n" +
                "      <F:calendar-color xmlns:F=\"http://apple.com/ns/ical/\">" + hexColor + "</F:calendar-color>\n" +
                "      <A:displayname>" + safeDisplayName + "</A:displayname>\n" +
                "    </A:prop>\n" +
                "  </A:set>\n" +
                "</B:mkcalendar>";

        // The result is plain text, and the caller passes it to dav.createMakeListTask as the
        // request body.
        return content;
    }
}
