package android.taobao.windvane.extra.uc;

import android.content.Context;
import android.taobao.windvane.webview.WVWebView;

/** Stand-in for WindVane's UC-core web view: the WVWebView stand-in with the UC view's isLive flag. */
public class WVUCWebView extends WVWebView {
    public boolean isLive = true;

    public WVUCWebView(Context context) {
        super(context);
    }
}
