/*
 * Bridges two JavaScript actions from a WindVane web view to native code. "startUp" reads a "dat"
 * string from the JSON params and hands it to the ArTracker singleton to start tracking.
 * "setHardwareAccelerationEnable" switches the web view's layer type, and when enabling it also
 * sets the hosting window's hardware-acceleration flag. The return value is true only on the paths
 * that call success; every other path reports an error code to the callback.
 */
package unnamed;

import android.app.Activity;
import android.taobao.windvane.jsbridge.WVApiPlugin;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.taobao.windvane.jsbridge.WVResult;
import android.view.View;
import android.view.WindowManager;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ArJsPlugin extends WVApiPlugin {
    public boolean execute(String action, String params, WVCallBackContext callback) {
        boolean handled = false;
        if ("startUp".equals(action)) {
            String data = null;
            try {
                JSONTokener jsonParser = new JSONTokener(params);
                // optString with a null default leaves data null when "dat" is missing. A parse
                // failure or a non-object value (ClassCastException on the cast) is swallowed and
                // also leaves it null, so all three cases end as RET_PARAM_ERR below.
                data = ((JSONObject) jsonParser.nextValue()).optString("dat", null);
            } catch (Exception ignored) {
            }

            if (data == null) {
                callback.error(WVResult.RET_PARAM_ERR);
            } else if (!ArTracker.getInstance().startTracking(data)) {
                callback.error(WVResult.RET_FAIL);
            } else {
                callback.success();
                handled = true;
            }
        } else if ("setHardwareAccelerationEnable".equals(action)) {
            try {
                JSONTokener jsonParser = new JSONTokener(params);
                // A missing or non-boolean "enable" counts as false, which selects the software
                // layer.
                boolean enable = ((JSONObject) jsonParser.nextValue()).optBoolean("enable", false);
                if (!enable) {
                    ((View) callback.webview).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                } else {
                    // Enabling needs an Activity context because the flag is set on the Activity's
                    // window. Any other context gets a plain error and false, and the layer type
                    // is left unchanged.
                    if (!(callback.webview.getContext() instanceof Activity)) {
                        callback.error();
                        return false;
                    }

                    ((View) callback.webview).setLayerType(View.LAYER_TYPE_NONE, null);
                    ((Activity) callback.webview.getContext()).getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                }
                callback.success();
                handled = true;
            } catch (Exception e) {
                // Any exception here, including a bad params string, is reported as a parameter
                // error.
                callback.error(WVResult.RET_PARAM_ERR);
            }
        } else {
            // Unknown actions are rejected with RET_NO_METHOD and return false.
            callback.error(WVResult.RET_NO_METHOD);
        }

        return handled;
    }

}
