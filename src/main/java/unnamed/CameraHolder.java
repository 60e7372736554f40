package unnamed;

import android.hardware.Camera;

/**
 * The open camera of CameraManager2 and its preview buffers.
 */
@SuppressWarnings("deprecation")
public class CameraHolder {
    public Camera camera;

    /** A frame that arrives after the camera closed is dropped. */
    public void addCallbackBuffer(byte[] buffer) {
        if (camera != null) {
            camera.addCallbackBuffer(buffer);
        }
    }

    public void setupPreviewCallback(Camera.PreviewCallback callback, boolean withBuffer, int count, int size) {
        if (!withBuffer) {
            camera.setPreviewCallback(callback);
            return;
        }
        for (int i = 0; i < count; i++) {
            camera.addCallbackBuffer(new byte[size]);
        }
        camera.setPreviewCallbackWithBuffer(callback);
    }
}
