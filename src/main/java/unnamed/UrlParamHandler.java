/*
 * Reads a JSON object from a fixed URL query parameter and applies two optional settings to the
 * plugin: cameraType "front" switches to the front camera, and previewMode "quality" selects the
 * 1280x720 preview mode.
 */
package unnamed;

import android.hardware.Camera;
import android.net.Uri;

import org.json.JSONObject;

class UrlParamHandler {
    static void applyParams(String url, ArPluginView plugin) {
        if (url == null) {
            return;
        }

        Uri data = Uri.parse(url);
        String param = data.getQueryParameter("tidaAR");
        if (!StringUtils.isEmpty(param)) {
            try {
                JSONObject json = new JSONObject(param);

                // optString yields an empty string for missing keys, so absent or other values
                // leave the plugin's current settings unchanged.
                String cameraType = json.optString("cameraType");
                if (StringUtils.isEqual(cameraType, "front")) {
                    plugin.switchCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
                }

                String previewMode = json.optString("previewMode");
                if (StringUtils.isEqual(previewMode, "quality")) {
                    plugin.setPreviewMode(1);
                }
            } catch (Exception e) {
                // Bad JSON is logged, and the remaining options are skipped.
                if (TraceLog.enabled)
                    TraceLog.logError("URLParamFlusher", e.getMessage(), e);
            }
        }
    }
}
