package com.tmall.wireless.face.example;

import android.app.Activity;
import android.os.Bundle;
import android.taobao.windvane.webview.WVWebView;

import com.tmall.wireless.face.TMFacePluginJsBridgeService;

/**
 * Example host of the face bridge, doing WindVane's part: a page (the Intent's data url) with the plug-in class that
 * the bridge service gives for "FacePlugin" added under that name.
 */
public class FaceBridgeExample extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WVWebView page = new WVWebView(this);
        setContentView(page);
        try {
            page.addJsObject("FacePlugin", new TMFacePluginJsBridgeService().getBridgeClass("FacePlugin").newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        page.loadUrl(getIntent().getDataString());
    }
}
