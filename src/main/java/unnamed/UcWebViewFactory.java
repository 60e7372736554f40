package unnamed;

import android.app.Activity;
import android.taobao.windvane.extra.uc.WVUCWebView;
import android.util.AttributeSet;

import com.tmall.wireless.webview.view.ITMWebView;

/**
 * Makes WindVane's UC-core web view, which is an ITMWebView, with the default attributes and
 * style. The caller loads the url itself.
 */
public class UcWebViewFactory {
    public static ITMWebView create(Activity activity, AttributeSet attrs, int defStyle, String url) {
        return new WVUCWebView(activity);
    }
}
