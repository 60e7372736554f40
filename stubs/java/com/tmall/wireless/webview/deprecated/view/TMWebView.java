package com.tmall.wireless.webview.deprecated.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.taobao.windvane.webview.WVWebView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tmall.wireless.bridge.tminterface.webview.TMJsApiPlugin;
import com.tmall.wireless.webview.view.ITMWebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Stand-in for the shopping app's web view (webview.view.TMWebView and
 * webview.deprecated.view.TMWebView are this one class): the WVWebView stand-in plus the app's
 * plug-ins registered by class name, callTMPlugin to run one's action as the page would (args: a
 * JSON array text), and the page listeners, fed by its WebViewClient.
 */
public class TMWebView extends WVWebView implements ITMWebView {
    public final Map<String, TMJsApiPlugin> plugins = new HashMap<>();
    private OnPageStateListener pageStateListener;
    private OnReceivedErrorListener receivedErrorListener;

    public TMWebView(Context context) {
        super(context);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (pageStateListener != null) pageStateListener.onPageStarted(TMWebView.this, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (pageStateListener != null) pageStateListener.onPageFinished(TMWebView.this, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (receivedErrorListener != null) receivedErrorListener.onReceivedError(TMWebView.this, errorCode, description, failingUrl);
            }
        });
    }

    public View getRealView() {
        return this;
    }

    public void setOnPageStateListener(OnPageStateListener listener) {
        pageStateListener = listener;
    }

    public void setOnReceivedErrorListener(OnReceivedErrorListener listener) {
        receivedErrorListener = listener;
    }

    public void registerPlugin(String name, String className) {
        try {
            TMJsApiPlugin plugin = (TMJsApiPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
            plugin.initialize(getContext(), this);
            plugins.put(name, plugin);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public void superLoadUrl(String url) {
        loadUrl(url);
    }

    public void onDestroy() {
        destroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public WVCallBackContext callTMPlugin(String name, String action, String args) throws JSONException {
        return plugins.get(name).call(this, action, args);
    }
}
