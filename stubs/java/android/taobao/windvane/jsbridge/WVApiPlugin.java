package android.taobao.windvane.jsbridge;

/** Stand-in for WindVane's JS plug-in base: a page's call reaches execute(action, params, callback). */
public abstract class WVApiPlugin {
    public abstract boolean execute(String action, String params, WVCallBackContext callback);
}
