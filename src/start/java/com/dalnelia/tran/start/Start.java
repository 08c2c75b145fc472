/*
 * Builds a CalDAV server with one event and one task, then runs the app against it inside
 * Robolectric, following at most one activity hop after the launcher. The result is printed as the
 * activity's class name and the visible texts of its view tree, depth first.
 */
package com.dalnelia.tran.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnelia.tran.host.CalDavServer;
import com.dalnelia.tran.host.CalendarProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The start: Robolectric is the app's host. Starts the CalDAV server stand-in with one calendar of
 * events and one task list of tasks, points the caldav.server setting at it, registers the calendar
 * provider stand-in, then launches the app's launcher activity as the launcher would and prints the
 * activity then on screen with the text it shows. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        // Started first so its url exists before the app reads the caldav.server property.
        CalDavServer server = new CalDavServer("user@icloud.com", "password").start();
        // addCalendar and addTaskList return the collection that putObject stores the object in.
        String calendar = server.addCalendar("Home", "#1E88E5FF");
        server.putObject(calendar, "event-1", ics("VEVENT", "event-1",
                "DTSTART:20261216T090000Z\r\nDTEND:20261216T100000Z\r\nSUMMARY:Dentist\r\n"));
        String list = server.addTaskList("Groceries", "#43A047FF");
        server.putObject(list, "task-1", ics("VTODO", "task-1",
                "DUE:20261217T170000Z\r\nSUMMARY:Buy milk\r\nSTATUS:NEEDS-ACTION\r\n"));
        System.setProperty("caldav.server", server.url());
        System.out.println("CalDAV server: " + server.url() + " (user@icloud.com / password)");
        // Registered before launch, so the app's calendar provider queries reach
        // CalendarProviderStandIn from its first screen on.
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup drives the activity through create, start and resume, so its views are laid out
        // when they are printed.
        Activity onScreen = Robolectric.buildActivity(activityOf(launcher), launcher).setup().get();
        Intent next = Shadows.shadowOf(onScreen).getNextStartedActivity();
        // A launcher activity that started another and finished itself is replaced by that next
        // activity; only one such hop is followed.
        if (next != null && onScreen.isFinishing()) {
            onScreen = Robolectric.buildActivity(activityOf(next), next).setup().get();
        }
        System.out.println("On screen: " + onScreen.getClass().getName());
        print(onScreen.getWindow().getDecorView());
        // Stopped only after printing, since the app may still talk to the server while the screen
        // is built.
        server.stop();
    }

    /**
     * Wraps one component in a VCALENDAR with CRLF line ends; the properties must already end each
     * line with CRLF.
     */
    private static String ics(String component, String uid, String properties) {
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//start//EN\r\nBEGIN:" + component + "\r\nUID:" + uid
                + "\r\nDTSTAMP:20261215T120000Z\r\n" + properties + "END:" + component + "\r\nEND:VCALENDAR\r\n";
    }

    private static Class<? extends Activity> activityOf(Intent intent) throws ClassNotFoundException {
        // Uses the intent's explicit component, so an intent without one throws here.
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    private static void print(View view) {
        // An invisible view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, so empty input fields still show what they ask
            // for.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
