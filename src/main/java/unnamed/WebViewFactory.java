/*
 * Hands out one shared instance whose createWebView builds a new ArgoWebviewWarpper around the
 * activity and url on each call.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import com.alibaba.argo.webview.ArgoWebviewWarpper;

public class WebViewFactory {
    private static final WebViewFactory sInstance = new WebViewFactory();

    public static WebViewFactory getInstance() {
        return sInstance;
    }

    public View createWebView(Activity activity, String url, String bizName) {
        return new ArgoWebviewWarpper(activity, url);
    }
}
