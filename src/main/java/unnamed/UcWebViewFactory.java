package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.taobao.windvane.extra.uc.WVUCWebView;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tmall.wireless.bridge.tminterface.webview.TMJsApiPlugin;
import com.tmall.wireless.webview.view.ITMWebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes WindVane's UC-core web view as the app's ITMWebView. The caller loads the url itself.
 */
public class UcWebViewFactory {
    public static ITMWebView create(Activity activity, AttributeSet attrs, int defStyle, String url) {
        return new UcWebView(activity);
    }

    /** The UC web view with the ITMWebView members: plug-ins by name and the page listeners. */
    public static class UcWebView extends WVUCWebView implements ITMWebView {
        public final Map<String, TMJsApiPlugin> plugins = new HashMap<>();
        private OnPageStateListener pageStateListener;
        private OnReceivedErrorListener receivedErrorListener;

        UcWebView(Activity activity) {
            super(activity);
            setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if (pageStateListener != null) pageStateListener.onPageStarted(UcWebView.this, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (pageStateListener != null) pageStateListener.onPageFinished(UcWebView.this, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    if (receivedErrorListener != null) receivedErrorListener.onReceivedError(UcWebView.this, errorCode, description, failingUrl);
                }
            });
        }

        public View getRealView() {
            return this;
        }

        public void setOnPageStateListener(OnPageStateListener listener) {
            pageStateListener = listener;
        }

        public void setOnReceivedErrorListener(OnReceivedErrorListener listener) {
            receivedErrorListener = listener;
        }

        public void registerPlugin(String name, String className) {
            try {
                TMJsApiPlugin plugin = (TMJsApiPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.initialize(getContext(), this);
                plugins.put(name, plugin);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }

        public void superLoadUrl(String url) {
            loadUrl(url);
        }

        public void onDestroy() {
            isLive = false;
            destroy();
        }
    }
}
