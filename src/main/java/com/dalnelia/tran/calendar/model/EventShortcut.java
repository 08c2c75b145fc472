package com.dalnelia.tran.calendar.model;

import android.text.TextUtils;

import java.net.URI;

/**
 * Event shortcut
 * Example: /remote.php/caldav/calendars/username/calendarname/0db02con.ics
 * This example show an event resource's url
 * The event UUID is taken from the last path segment
 */

public class EventShortcut {
    private DavCalendar davCalendar;
    private String eventUUID;
    private URI homeURI;
    private String etag;

    public EventShortcut( DavCalendar davCalendar ) {
        this.davCalendar = davCalendar;
    }

    public EventShortcut() {

    }

    public URI getHomeURI() {
        return homeURI;
    }

    public void setHomeURI(URI homeURI) {
        this.homeURI = homeURI;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    private String rawUri;

    public String getRawUri() {
        return rawUri;
    }

    /**
     * Set once: later calls are ignored while a value is stored.
     */
    public void setRawUri(String rawUri) {
        if (this.rawUri == null)
            this.rawUri = rawUri;
    }

    public DavCalendar getDavCalendar() {
        return davCalendar;
    }

    public void setDavCalendar(DavCalendar davCalendar) {
        this.davCalendar = davCalendar;
    }

    public String getEventUUID() {
        if (this.eventUUID.contains("%40googlecom")) {
            eventUUID = this.eventUUID.replace("%40googlecom","@google.com");
        }
        return eventUUID;
    }

    /**
     * Keeps the last path segment up to its last dot, e.g. "/cal/0db02con.ics" gives "0db02con".
     * Does nothing once the stored id already matches the UUID pattern.
     */
    public void setEventUUID(String eventUUID) {
        if (!isValidateUUID(this.eventUUID)) {
            String tmpEventUUID = null;
            int i = eventUUID.split("/").length;
            tmpEventUUID = eventUUID.split("/")[i - 1];
            if (tmpEventUUID.contains(".")) {
                int index = tmpEventUUID.lastIndexOf(".");
                this.eventUUID = tmpEventUUID.substring(0, index);
            } else {
                this.eventUUID = tmpEventUUID;
            }

        }
    }

    //check format id with uuid format
    private boolean isValidateUUID(String uuid){
        boolean result = false;
        String UUID_REGEX = "[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[0-9a-f]{12}";
        if(!TextUtils.isEmpty(uuid))
            result = uuid.matches(UUID_REGEX);

        return result;
    }

}
