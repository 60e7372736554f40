package com.tmall.wireless.bridge.tminterface.webview;

import android.graphics.Bitmap;

/** Stand-in for the shopping app's web view provider and its page listeners. */
public interface ITMWebViewProvider {
    interface OnPageStateListener {
        void onPageStarted(ITMWebViewProvider view, String url, Bitmap favicon);

        void onPageFinished(ITMWebViewProvider view, String url);
    }

    interface OnReceivedErrorListener {
        void onReceivedError(ITMWebViewProvider view, int errorCode, String description, String failingUrl);
    }
}
