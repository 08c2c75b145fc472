/*
 * Checks ListProvider's dirty-flag bookkeeping for task lists and the cascade that removes a
 * list's tasks with it. Rows are inserted straight through the content resolver at the ListTask
 * and Task URIs, and list ids are read back by href through getIdByRawUri. The first test follows
 * one list from local creation through rename, server confirmation, a second rename, clearing and
 * a delete mark, while a second, unflagged list shows what getAllRawUrisHasNoSyncFlag reports. The
 * second test deletes one list by href and another by raw URI and checks that each one's tasks go
 * with it.
 */
package com.dalnelia.tran.calendar.provider;

import android.content.ContentValues;
import android.content.Context;

import com.dalnelia.tran.task.model.ListTask;
import com.dalnelia.tran.task.model.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ListProviderTest {

    private static final String HREF = "/1/calendars/a/";
    private static final String OTHER = "/1/calendars/b/";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ListProvider lists = ListProvider.getInstance(context);

    /**
     * A null dirty value stores the list with no flag; the id is found again by href, and each
     * test uses distinct hrefs so the lookup finds the row just added.
     */
    private int addList(String href, String account, Integer dirty) {
        ContentValues values = new ContentValues();
        values.put(ListTask.HREF, href);
        values.put(ListTask.ACCOUNT, account);
        values.put(ListTask.DISPLAY_NAME, "name " + href);
        values.put(ListTask.CTAG, "c1");
        values.put(ListTask.DIRTY, dirty);
        context.getContentResolver().insert(ListTask.CONTENT_URI, values);
        return lists.getIdByRawUri(href);
    }

    /**
     * Only raw_uri, uuid and list_id are set; list_id ties the task to the list whose deletion
     * should remove it.
     */
    private void addTask(String uuid, int listId) {
        ContentValues values = new ContentValues();
        values.put("raw_uri", "/x/" + uuid + ".ics");
        values.put("uuid", uuid);
        values.put("list_id", listId);
        context.getContentResolver().insert(Task.CONTENT_URI, values);
    }

    /**
     * Each list becomes "href name", so one string comparison checks both the list and its current
     * name.
     */
    private ArrayList<String> hrefs(ArrayList<ListTask> listTasks) {
        ArrayList<String> result = new ArrayList<String>();
        for (ListTask listTask : listTasks) {
            result.add(listTask.getHref() + " " + listTask.getDisplayName());
        }
        return result;
    }

    @Test
    public void flagsFollowCreateRenameSyncAndDelete() {
        int id = addList(HREF, "u", ListTask.DIRTY_NEW);
        addList(OTHER, "t", null);

        // renaming a list the server has not seen yet keeps it new, under its new name
        lists.updateListDisplayName(HREF, "Work");
        // The rename keeps DIRTY_NEW: the list is reported as new under its new name and not as
        // edited.
        assertEquals("[" + HREF + " Work]", hrefs(lists.getDirtyTask(ListTask.DIRTY_NEW)).toString());
        assertTrue(lists.getDirtyTask(ListTask.DIRTY_EDIT).isEmpty());
        assertTrue(lists.isDirty(id));
        // Only the list stored without a flag is reported here; the new list is left out while it
        // is flagged.
        assertEquals("[" + OTHER + "]", lists.getAllRawUrisHasNoSyncFlag().toString());

        // made on the server: its tag is stored and the list is clean
        lists.updateListEtag(HREF, "e1");
        assertFalse(lists.isDirty(id));
        // The value given to updateListEtag is what getCtagByRawUri returns afterwards.
        assertEquals("e1", lists.getCtagByRawUri(HREF));
        assertTrue(lists.getDirtyTask(ListTask.DIRTY_NEW).isEmpty());

        lists.updateListDisplayName(HREF, "Home");
        // Once the list is clean, a rename flags it DIRTY_EDIT.
        assertEquals("[" + HREF + " Home]", hrefs(lists.getDirtyTask(ListTask.DIRTY_EDIT)).toString());
        lists.clearDirty(HREF);
        assertFalse(lists.isDirty(id));
        // After clearDirty both lists count as having no flag.
        assertEquals(2, lists.getAllRawUrisHasNoSyncFlag().size());

        // A delete mark keeps the row, so the list is reported under DIRTY_DELETE and drops out of
        // the no-flag list.
        lists.setDirty(HREF, ListTask.DIRTY_DELETE);
        assertEquals("[" + HREF + " Home]", hrefs(lists.getDirtyTask(ListTask.DIRTY_DELETE)).toString());
        assertEquals("[" + OTHER + "]", lists.getAllRawUrisHasNoSyncFlag().toString());
    }

    @Test
    public void deletingAListDeletesItsTasks() {
        int a = addList(HREF, "u", null);
        int b = addList(OTHER, "u", null);
        addTask("t1", a);
        addTask("t2", a);
        addTask("t3", b);

        // Deleting by href removes the list row and the tasks with its list_id, leaving list b's
        // task in place.
        lists.deleteListByHref(context, HREF);
        assertNull(lists.getListTaskById(a));
        // getIdByRawUri answers 0 when no row has that href.
        assertEquals(0, lists.getIdByRawUri(HREF));
        assertTrue(TaskProvider.getInstance(context).getAllTaskUUIDs(a).isEmpty());
        assertEquals("[t3]", TaskProvider.getInstance(context).getAllTaskUUIDs(b).toString());

        // Deleting by raw URI removes list b and its task the same way.
        lists.deleteListByRawUri(OTHER);
        assertNull(lists.getListTaskById(b));
        assertTrue(TaskProvider.getInstance(context).getAllTaskUUIDs(b).isEmpty());
    }
}
