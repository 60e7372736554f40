package com.telmemex.tmall.ear.example;

import android.taobao.windvane.webview.WVWebView;
import android.widget.FrameLayout;

import com.telmemex.tmall.ear.WVARActivity;

import unnamed.WindVaneInit;

/**
 * Example of the AR SDK's WVARActivity: the page url is the Intent's data; the plug-in view makes its own web view.
 */
public class WvArExample extends WVARActivity {

    private FrameLayout container;

    @Override
    protected void beforeOnCreate() {
        // The app's WindVane set-up, done before any AR view makes a web view.
        WindVaneInit.initialized = true;
        TidaArLibrary.load(this);
        container = new FrameLayout(this);
        setContentView(container);
    }

    @Override
    protected FrameLayout supplyARContainer() {
        return container;
    }

    @Override
    protected String supplyInitUrl() {
        return getIntent().getDataString();
    }

    @Override
    protected WVWebView supplyWVWebView() {
        return null;
    }

    @Override
    protected void afterOnCreate() {
    }
}
