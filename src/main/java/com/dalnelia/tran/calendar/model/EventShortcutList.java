/*
 * Takes the event shortcuts listed by the server and decides which of them must be fetched. A
 * shortcut is fetched when its UUID is unknown to both the local event provider and the task
 * provider, or when its etag matches neither stored tag. The providers are looked up on each
 * getDirtyEventShortcutList call, using the user name given to the constructor. The account type
 * is used only for the event etag lookup.
 */
package com.dalnelia.tran.calendar.model;

import android.content.Context;

import com.dalnelia.tran.calendar.provider.EventProvider;
import com.dalnelia.tran.calendar.provider.TaskProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of event shortcuts
 */

public class EventShortcutList {
    private ArrayList<EventShortcut> eventShortcuts;
    /**
     * Rebuilt by each getDirtyEventShortcutList call, so the list it returns holds only the latest
     * result.
     */
    private ArrayList<EventShortcut> requestEventShortcuts;
    private String userName;

    private EventProvider eventProvider;
    private String accountType;

    public ArrayList<EventShortcut> getEventShortcuts() {
        return eventShortcuts;
    }

    public void setEventShortcuts(ArrayList<EventShortcut> eventShortcuts) {
        this.eventShortcuts = eventShortcuts;
    }

    public EventShortcutList(ArrayList<EventShortcut> eventShortcuts, String userName, String accountType) {
        this.eventShortcuts = eventShortcuts;
        this.userName = userName;
        this.accountType = accountType;
    }

    /**
     * Get event shortcuts that do not exist in the client or whose etag changed
     */
    public List<EventShortcut> getDirtyEventShortcutList(Context context) {
        this.requestEventShortcuts = new ArrayList<>();
        // Stored in the field, so a later call replaces the provider fetched by an earlier one.
        eventProvider = EventProvider.getInstance(context, userName);
        TaskProvider taskProvider = TaskProvider.getInstance(context);

        for (EventShortcut eventShortcut : eventShortcuts) {
            // getEventUUID is read here after any "%40googlecom" rewrite, so local lookups use the
            // rewritten id. The existence check runs first, and an unknown event skips the etag
            // lookups.
            if (isEventNotExist(taskProvider, eventProvider, eventShortcut.getEventUUID()) || isEventChange(taskProvider, eventProvider, eventShortcut.getEventUUID(), eventShortcut.getEtag())) {
                requestEventShortcuts.add(eventShortcut);
            }
        }

        return requestEventShortcuts;
    }

    /**
     * Check event is not exit then the event is new
     */
    private boolean isEventNotExist(TaskProvider taskProvider, EventProvider eventProvider, String eventUUID) {
        // An id of 0 from a provider means it holds no row for this UUID. The item counts as new
        // only if both the event provider and the task provider return 0.
        if (eventProvider.getEventIdBySyncId(eventUUID) == 0 && taskProvider.getTaskIdByTaskUUID(eventUUID) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check if the etag differs from both the stored event etag and the stored task etag
     */
    private boolean isEventChange(TaskProvider taskProvider, EventProvider eventProvider, String eventUUID, String eventShortcutEtag) {
        // Example: the event provider stores "a" and the server sends "a", so isChange is false
        // and the shortcut is not refetched. If the server sends "b" and no task has that UUID,
        // both comparisons differ and the shortcut is refetched. The shortcut's etag must be
        // non-null, since equals is called on it.
        boolean isChange = !eventShortcutEtag.equals(eventProvider.getEvenEtagBySyncId(eventUUID, userName, accountType));
        boolean isTaskChange = !eventShortcutEtag.equals(taskProvider.getTaskCTagByTaskUUID(eventUUID));
        if(isChange && isTaskChange)
            return true;
        return false;
    }

    /**
     * Returns the UUIDs in the order the shortcuts are listed, with duplicates kept and the
     * "%40googlecom" rewrite applied.
     */
    public ArrayList<String> getServerEventUUID() {
        ArrayList<String> serverUUID = new ArrayList<>();
        for (EventShortcut eventShortcut : eventShortcuts) {
            serverUUID.add(eventShortcut.getEventUUID());
        }
        return serverUUID;
    }
}
