package com.tmall.wireless.bridge.tminterface.webview;

/**
 * Stand-in for the shopping app's plug-in answer (also named webview.jsbridge.TMPluginResult): a
 * status and a message (JSON text, empty when none).
 */
public class TMPluginResult {
    public enum Status { NO_RESULT, OK, ERROR, INVALID_ACTION }

    private final Status status;
    private final String message;

    public TMPluginResult(Status status) {
        this(status, "");
    }

    public TMPluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    /** Every call stays open in this stand-in. */
    public void setKeepCallback(boolean keepCallback) {
    }

    public Status getStatus() {
        return status;
    }

    public String getJSONString() {
        return message;
    }
}
