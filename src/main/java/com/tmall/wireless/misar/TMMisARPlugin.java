/*
 * Exposes a single JS action, startUp, to web pages. execute checks the action name and its first
 * argument, then asks the ArTracker singleton to start tracking that id. The boolean reply is
 * mapped to an OK or ERROR result. isSynch returns false for every action name.
 */
package com.tmall.wireless.misar;

import android.content.Context;
import android.text.TextUtils;

import com.tmall.wireless.bridge.tminterface.webview.ITMWebViewProvider;
import com.tmall.wireless.bridge.tminterface.webview.TMJsApiPlugin;
import com.tmall.wireless.bridge.tminterface.webview.TMPluginResult;
import com.tmall.wireless.bridge.tminterface.webview.TMPluginResult.Status;

import org.json.JSONArray;

import unnamed.ArTracker;
import unnamed.Logger;

/**
 * JS API plugin that starts AR tracking.
 */
public class TMMisARPlugin extends TMJsApiPlugin {
    public static final String PLUGIN_NAME = "ARPlugin";
    private static final String TAG = "TMMisARPlugin";
    private static final String ACTION_START = "startUp";

    public boolean isSynch(String action) {
        return false;
    }

    @Override
    public void initialize(Context c, ITMWebViewProvider provider) {
        super.initialize(c, provider);
    }

    public TMPluginResult execute(String action, JSONArray args, String callbackId) {
        // Default ERROR result with an empty message, returned when startUp lacks a usable
        // argument.
        TMPluginResult pluginResult = new TMPluginResult(Status.ERROR, "");
        if (ACTION_START.equals(action)) {
            // An empty array or an empty first element, e.g. [] or [""], returns the ERROR result
            // without calling the tracker.
            if(args.length() < 1 || TextUtils.isEmpty(args.optString(0))){
                return pluginResult;
            }
            return startTracking(args.optString(0));
        } else {
            // Any other action name, including null, gets INVALID_ACTION rather than ERROR.
            Logger.warn(TAG, "The api is not support ");
            pluginResult = new TMPluginResult(Status.INVALID_ACTION);
        }
        return pluginResult;
    }


    private TMPluginResult startTracking(String collection_id) {
        Logger.info(TAG, "startTracking");
        // The tracker's reply alone decides OK or ERROR, and neither result carries message text.
        Boolean result = ArTracker.getInstance().startTracking(collection_id);
        TMPluginResult pluginResult;
        if(result){
            pluginResult = new TMPluginResult(Status.OK);
        }else{
            pluginResult = new TMPluginResult(Status.ERROR);
        }
        return pluginResult;
    }
}
