/*
 * Callback for a drawer selection, passing the chosen position and its ListTask.
 */
package com.dalnelia.tran.task.model;

public interface NavigationDrawerCallbacks {
    void onNavigationDrawerItemSelected(int position,ListTask listTask);
}
