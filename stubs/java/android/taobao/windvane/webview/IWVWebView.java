package android.taobao.windvane.webview;

import android.content.Context;
import android.view.View;

/** Stand-in for WindVane's web view interface. */
public interface IWVWebView {
    Context getContext();

    View getView();

    void loadUrl(String url);

    void evaluateJavascript(String script);

    void addJsObject(String name, Object object);
}
