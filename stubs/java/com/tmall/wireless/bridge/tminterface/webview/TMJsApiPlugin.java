package com.tmall.wireless.bridge.tminterface.webview;

import android.content.Context;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.taobao.windvane.webview.IWVWebView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stand-in for the shopping app's JS plug-in base (also named webview.jsbridge.TMJsApiPlugin).
 * call() runs an action as the page's bridge would; its answer, and a later notifySendJsCallback
 * for that call, is recorded in the returned context as "<STATUS>:<message>".
 */
public abstract class TMJsApiPlugin {
    private final Map<String, WVCallBackContext> calls = new ConcurrentHashMap<>();

    public void initialize(Context context, ITMWebViewProvider provider) {
    }

    public abstract TMPluginResult execute(String action, JSONArray args, String callbackId);

    public void notifySendJsCallback(TMPluginResult.Status status, String message, String callbackId) {
        calls.get(callbackId).answers.add(status + ":" + message);
    }

    public WVCallBackContext call(IWVWebView view, String action, String args) throws JSONException {
        String callbackId = String.valueOf(calls.size());
        WVCallBackContext context = new WVCallBackContext(view);
        calls.put(callbackId, context);
        TMPluginResult result = execute(action, new JSONArray(args), callbackId);
        if (result.getStatus() != TMPluginResult.Status.NO_RESULT) {
            notifySendJsCallback(result.getStatus(), result.getJSONString(), callbackId);
        }
        return context;
    }
}
