package android.taobao.windvane.extra.uc;

import android.content.Context;

import com.tmall.wireless.webview.deprecated.view.TMWebView;

/**
 * Stand-in for WindVane's UC-core web view: the TMWebView stand-in (so the app's UC path can hand
 * it out as an ITMWebView) with the UC view's isLive flag.
 */
public class WVUCWebView extends TMWebView {
    public boolean isLive = true;

    public WVUCWebView(Context context) {
        super(context);
    }
}
