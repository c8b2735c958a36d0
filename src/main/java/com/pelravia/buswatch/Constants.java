/*
 * String constants for message paths, broadcast actions and intent extra keys. A sender and its
 * receiver match only when both use the same exact value, so change them together.
 */
package com.pelravia.buswatch;

public class Constants {
    public static final String START_ACTIVITY_MESSAGE_PATH = "/start_activity";
    public static final String STOP_ACTIVITY_MESSAGE_PATH = "/stop_activity";
    public static final String UPDATE_ACTIVITY_MESSAGE_PATH = "/update_activity";
    public static final String ACTION_FINISH = "com.example.buswatch.finishctivity";
    public static final String ACTION_UPDATE = "com.example.buswatch.updateactivity";
    public static final String EXTRA_BUS = "com.example.buswatch.extrabus";
    public static final String EXTRA_ROUTE = "com.example.buswatch.extraroute";
    public static final String EXTRA_DESTINATION = "com.example.buswatch.extradestination";
    public static final String EXTRA_SECONDS_TO_BUS = "com.example.buswatch.extrasecondstobus";
}
