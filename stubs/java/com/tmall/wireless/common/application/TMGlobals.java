package com.tmall.wireless.common.application;

import android.app.Application;

/**
 * Stand-in for the shopping app's globals: the running Application (set by TMApplication) and the
 * address of the app's servers, read from the system property tm.server.url (StubServer sets it).
 */
public class TMGlobals {
    private static Application application;

    public static Application getApplication() {
        return application;
    }

    public static void setApplication(Application app) {
        application = app;
    }

    public static String getServerUrl() {
        return System.getProperty("tm.server.url");
    }
}
