package android.taobao.windvane.webview;

import android.content.Context;
import android.taobao.windvane.jsbridge.WVApiPlugin;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for WindVane's web view: a real WebView that keeps the JS objects added on it by name,
 * records the urls loaded and the scripts evaluated, and lets the host's part (a test, the
 * launcher) call a plug-in's action as the page would with callPlugin.
 */
public class WVWebView extends WebView implements IWVWebView {
    public boolean isAlive = true;
    public final Map<String, Object> jsObjects = new HashMap<>();
    public final List<String> loadedUrls = new ArrayList<>();
    public final List<String> evaluatedScripts = new ArrayList<>();

    public WVWebView(Context context) {
        super(context);
    }

    public View getView() {
        return this;
    }

    @Override
    public void loadUrl(String url) {
        loadedUrls.add(url);
        super.loadUrl(url);
    }

    public void evaluateJavascript(String script) {
        evaluatedScripts.add(script);
        super.evaluateJavascript(script, null);
    }

    public void addJsObject(String name, Object object) {
        jsObjects.put(name, object);
    }

    @Override
    public void destroy() {
        isAlive = false;
        super.destroy();
    }

    /**
     * Calls action of the WVApiPlugin added under name, with params (JSON object text), as the
     * page would. Its answers, also later ones, are recorded in the returned context.
     */
    public WVCallBackContext callPlugin(String name, String action, String params) {
        WVCallBackContext context = new WVCallBackContext(this);
        ((WVApiPlugin) jsObjects.get(name)).execute(action, params, context);
        return context;
    }
}
