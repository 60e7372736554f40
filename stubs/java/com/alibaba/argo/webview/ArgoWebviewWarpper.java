package com.alibaba.argo.webview;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import unnamed.WebViewCallback;

/**
 * Stand-in for the Argo web view: a WebView that loads its url and reports through its callback
 * listener the page shown (webViewDisplay; isVisible is true from then on), a load error
 * (webViewLoadError) and the page closing its window (webViewClose).
 */
public class ArgoWebviewWarpper extends WebView {
    private WebViewCallback listener;
    private boolean visible;

    public ArgoWebviewWarpper(Context context, String url) {
        super(context);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                visible = true;
                listener.webViewDisplay();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                listener.webViewLoadError();
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                listener.webViewClose();
            }
        });
        loadUrl(url);
    }

    public void setCallBackListener(WebViewCallback listener) {
        this.listener = listener;
    }

    public boolean isVisible() {
        return visible;
    }

    public void destroyWebview() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        destroy();
    }
}
