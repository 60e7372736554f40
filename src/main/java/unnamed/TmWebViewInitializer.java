package unnamed;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tmall.wireless.webview.view.ITMWebView;

/**
 * Set-up of the app's web view: init() once for the process (the app's pages keep their session
 * cookies), then initialize() for each view (JavaScript and DOM storage for the page's scripts).
 */
public class TmWebViewInitializer {
    private static boolean initialized;

    public static synchronized void init() {
        if (!initialized) {
            CookieManager.getInstance().setAcceptCookie(true);
            initialized = true;
        }
    }

    public static void initialize(ITMWebView view, Activity activity) {
        WebSettings settings = ((WebView) view.getRealView()).getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }
}
