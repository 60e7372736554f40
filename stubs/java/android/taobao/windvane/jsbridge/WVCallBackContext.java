package android.taobao.windvane.jsbridge;

import android.taobao.windvane.webview.IWVWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for WindVane's callback to the calling page: records every answer, in order, as
 * "success:<json>" or "error:<json>" (a TM plug-in's as "<STATUS>:<message>"), so the caller can
 * read them, also those given later from another thread.
 */
public class WVCallBackContext {
    public IWVWebView webview;
    public final List<String> answers = new CopyOnWriteArrayList<>();

    public WVCallBackContext(IWVWebView webview) {
        this.webview = webview;
    }

    public void success() {
        success(new WVResult("HY_SUCCESS"));
    }

    public void success(WVResult result) {
        answers.add("success:" + result.toJsonString());
    }

    public void error() {
        error(new WVResult("HY_FAILED"));
    }

    public void error(WVResult result) {
        answers.add("error:" + result.toJsonString());
    }
}
