/*
 * Abstract activity that creates an ArPluginView inside a container supplied by a subclass. The
 * final onCreate calls beforeOnCreate, builds the view from the container, URL and optional web
 * view hooks, then calls afterOnCreate. getWVARContent returns null until onCreate has run.
 */
package com.telmemex.tmall.ear;

import android.app.Activity;
import android.os.Bundle;
import android.taobao.windvane.webview.WVWebView;
import android.widget.FrameLayout;

import unnamed.ArPluginView;

public abstract class WVARActivity extends Activity {

    protected static final String TAG = "WVARActivity";

    private ArPluginView wvarContent;

    protected abstract void beforeOnCreate();

    protected abstract FrameLayout supplyARContainer();

    protected abstract String supplyInitUrl();

    protected abstract WVWebView supplyWVWebView();

    protected abstract void afterOnCreate();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        beforeOnCreate();
        initARContent();
        afterOnCreate();
    }

    private void initARContent() {
        FrameLayout frameLayout = supplyARContainer();
        if (frameLayout == null) {
            throw new RuntimeException("AR container must be supplied!");
        }
        String url = supplyInitUrl();
        if (url == null) {
            throw new RuntimeException("Url must be supplied!");
        }

        // Unlike a null container or URL, a null web view is allowed: the view is then built with
        // the three-argument constructor, without a web view.
        WVWebView wvWebView = supplyWVWebView();
        if (wvWebView != null) {
            wvarContent = new ArPluginView(this,frameLayout,wvWebView,url);
        }else {
            wvarContent = new ArPluginView(this,frameLayout,url);
        }

    }


    public ArPluginView getWVARContent(){
        return wvarContent;
    }
}
