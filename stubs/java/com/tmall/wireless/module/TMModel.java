package com.tmall.wireless.module;

/** Stand-in for the shopping app's screen model: holds its TMActivity and follows its lifecycle. */
public class TMModel {
    protected TMActivity activity;

    public TMModel(TMActivity activity) {
        this.activity = activity;
    }

    public TMActivity getTMActivity() {
        return activity;
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    protected void onDestroy() {
    }
}
