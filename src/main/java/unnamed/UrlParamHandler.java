package unnamed;

import android.net.Uri;

import org.json.JSONObject;

class UrlParamHandler {
    /**
     * Reads a JSON object from the "tidaAR" query parameter. Its two options apply independently.
     */
    static void applyParams(String url, ArPluginView plugin) {
        if (url == null) {
            return;
        }

        Uri data = Uri.parse(url);
        String param = data.getQueryParameter("tidaAR");
        if (!StringUtils.isEmpty(param)) {
            try {
                JSONObject json = new JSONObject(param);

                String cameraType = json.optString("cameraType");
                if (StringUtils.isEqual(cameraType, "front")) {
                    // A plugin that is not a CameraPreviewBase throws here. The exception is
                    // caught below and logged.
                    CameraPreviewBase markerPlugin = (CameraPreviewBase) plugin;
                    // Action 1 selects camera type 1.
                    markerPlugin.switchCamera(1);
                }

                String previewMode = json.optString("previewMode");
                if (StringUtils.isEqual(previewMode, "quality")) {
                    CameraPreviewBase markerPlugin = (CameraPreviewBase) plugin;
                    // Mode 1 selects 1280x720.
                    markerPlugin.setPreviewMode(1);
                }
            } catch (Exception e) {
                // Bad JSON or a failed cast is logged, and the remaining options are skipped.
                if (TraceLog.enabled)
                    TraceLog.logError("URLParamFlusher", e.getMessage(), e);
            }
        }
    }
}
