package com.tmall.wireless.webview.view;

import android.view.View;

import com.tmall.wireless.bridge.tminterface.webview.ITMWebViewProvider;

/** Stand-in for the shopping app's web view interface. */
public interface ITMWebView extends ITMWebViewProvider {
    View getRealView();

    void setOnPageStateListener(OnPageStateListener listener);

    void setOnReceivedErrorListener(OnReceivedErrorListener listener);

    void registerPlugin(String name, String className);

    void addJsObject(String name, Object object);

    void superLoadUrl(String url);

    void evaluateJavascript(String script);

    void reload();

    void onResume();

    void onPause();

    void onDestroy();
}
