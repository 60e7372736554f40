package com.tmall.wireless;

import android.app.Application;

import com.tmall.wireless.common.application.TMGlobals;

/** Stand-in for the shopping app's Application: hands itself to TMGlobals when it starts. */
public class TMApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        TMGlobals.setApplication(this);
    }
}
