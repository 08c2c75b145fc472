/*
 * Holds shared string constants: preference and account-data keys, weekday codes and names, and a
 * WebDAV PROPFIND request body.
 */
package com.dalnelia.tran.Utilities;

public class C {
    /**
     * A compile-time constant, so any branch guarded by it is fixed when the app is built.
     */
    public static final boolean isTest = false;
    public static final String URI = "uri_";
    public static final String TASK_URI = "uri_data";
    public static final String TEST_DEVICE = "FFF60BCB28509F1DA6CCEFB3A971F568";
    public static final String DATA = "data";

    public static final String SU = "SU";
    public static final String MO = "MO";
    public static final String TU = "TU";
    public static final String WE = "WE";
    public static final String TH = "TH";
    public static final String FR = "FR";
    public static final String SA = "SA";
    /**
     * Indexed Sunday first, from 0 to 6, in the same order as the two-letter codes above; each
     * name starts with a space so it can be appended straight after other text.
     */
    public static final String[] weeksDay = {" Sunday", " Monday", " Tuesday", " Wednesday", " Thursday", " Friday", " Saturday"};
    /**
     * A PROPFIND body that asks only for the collection's ctag and sync-token, whose values can be
     * compared between requests to detect changes.
     */
    public static final String PROFIND_LIST_DATA = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                                                    "<A:propfind xmlns:A=\"DAV:\">\n" +
                                                    "  <A:prop>\n" +
                                                    "    <C:getctag xmlns:C=\"http://calendarserver.org/ns/\"/>\n" +
                                                    "    <A:sync-token/>\n" +
                                                    "  </A:prop>\n" +
                                                    "</A:propfind>\n";

}
