package unnamed;

import android.app.Activity;
import android.taobao.windvane.webview.IWVWebView;
import android.view.WindowManager;
import android.webkit.WebView;

/**
 * WindVane set-up of an AR page's web view: JavaScript on for the page's bridge calls, and the
 * activity's window hardware accelerated for the page's drawing over the camera (the page may
 * turn it off with setHardwareAccelerationEnable).
 */
public class ArWebViewSetup {
    public static void setup(Activity activity, IWVWebView webView) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        ((WebView) webView.getView()).getSettings().setJavaScriptEnabled(true);
    }
}
