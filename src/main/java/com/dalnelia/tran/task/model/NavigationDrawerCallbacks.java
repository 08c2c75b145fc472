package com.dalnelia.tran.task.model;

public interface NavigationDrawerCallbacks {
    /**
     * The second argument is the selected drawer entry, not a position.
     */
    void onNavigationDrawerItemSelected(int position,ListTask position1);
}
