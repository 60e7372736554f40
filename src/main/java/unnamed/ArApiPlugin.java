/*
 * Bridges three JavaScript actions (startUp, setHardwareAccelerationEnable and updateConfig) to an
 * ArMarkerExecutor and reports each outcome through the WindVane callback. execute parses the JSON
 * params, picks the executor method for the action, and maps parse errors or unknown actions to
 * shared failure results from ArResults. The final result then goes either to an optional
 * ArResultFilter or straight to the callback.
 */
package unnamed;

import android.taobao.windvane.jsbridge.WVApiPlugin;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.taobao.windvane.jsbridge.WVResult;

import org.json.JSONObject;
import org.json.JSONTokener;

class ArApiPlugin extends WVApiPlugin {

    /**
     * Set once at construction; every handled action delegates to it.
     */
    private ArMarkerExecutor executor;
    /**
     * Public so the owning view can install it after construction; when set, it takes over all
     * callback reporting below.
     */
    public ArResultFilter filter;

    ArApiPlugin(ArMarkerExecutor executor) {
        this.executor = executor;
    }

    @Override
    public boolean execute(final String action, final String params, final WVCallBackContext callback) {
        // Stays null until an action assigns it; updateConfig relies on this to detect that
        // neither of its keys was present.
        WVResult result = null;
        switch (action) {
            case "startUp": {
                String dat = null, url = null;
                try {
                    JSONTokener parser = new JSONTokener(params);
                    JSONObject args = (JSONObject) parser.nextValue();
                    // Inline base64 data wins: url is read only when dat is absent, so params
                    // carrying both load the inline data.
                    dat = args.optString("dat", null);
                    if (dat == null) {
                        url = args.optString("url", null);
                    }
                } catch (Exception e) {
                    if (TraceLog.enabled) {
                        TraceLog.logError("WVARPlugin", e.getMessage(), e);
                    }
                }

                // A parse failure leaves both values null, which lands in DAT_INVALID rather than
                // an error carrying the exception text.
                if (dat != null || url != null) {
                    if (dat != null) {
                        result = executor.loadMarkers(dat);
                    }
                    else {
                        result = executor.loadMarkersRemote(url);
                    }
                }
                else {
                    result = ArResults.DAT_INVALID;
                }
            }
            break;

            case "setHardwareAccelerationEnable": {
                try {
                    JSONTokener parser = new JSONTokener(params);
                    JSONObject args = (JSONObject) parser.nextValue();
                    boolean enable = args.optBoolean("enable", false);
                    // The web view comes from the callback context, so the layer change applies to
                    // the page that made the call.
                    result = executor.setHardwareAcceleration(enable, callback.webview);
                } catch (Exception e) {
                    if (TraceLog.enabled) {
                        TraceLog.logError("WVARPlugin", e.getMessage(), e);
                    }
                    result = ArResults.errorResult(e.getMessage());
                }
            }
            break;

            case "updateConfig": {
                try {
                    JSONObject args = new JSONObject(params);
                    if (args.has("cameraType")) {
                        result = executor.setCameraType(args.getString("cameraType"));
                    }
                    // Both keys may be applied in one call; the preview mode result then
                    // overwrites the camera result.
                    if (args.has("previewMode")) {
                        result = executor.setPreviewMode(args.getString("previewMode"));
                    }
                    // Catches a params object that has neither cameraType nor previewMode.
                    if (result == null) {
                        result = ArResults.PARAM_INVALID;
                    }
                }
                catch (Exception e) {
                    result = ArResults.PARAM_INVALID;
                }
            }
            break;

            default: result = ArResults.API_INVALID; break;
        }

        // The return value tells the bridge whether the call was handled. With a filter, it is
        // whatever the filter returns, and the filter alone must answer the callback. Success is
        // detected by identity with the shared SUCCESS instance, so any other WVResult counts as a
        // failure.
        boolean handled = true;
        if (filter != null) {
            handled = (result == ArResults.SUCCESS) ? filter.onSuccess(action, params, callback, result) : filter.onFailure(action, params, callback, result);
        }
        else if (result == ArResults.SUCCESS) {
            callback.success(result);
        }
        else {
            callback.error(result);
            // Without a filter, every failure reports false after sending the error to the page.
            handled = false;
        }
        return handled;
    }
}
