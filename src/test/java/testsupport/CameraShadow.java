package testsupport;

import android.hardware.Camera;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The host's camera, which also tells the launcher the camera opened last (by id or as the default one), so that it can
 * deliver frames to it. As on a device, the default camera is the first back-facing one, a released camera's parameters
 * can't be read, and parameters with a preview size the camera lacks are refused.
 */
@Implements(Camera.class)
public class CameraShadow extends ShadowCamera {
    public static Camera last;

    @Implementation
    protected static Camera open(int cameraId) {
        return last = ShadowCamera.open(cameraId);
    }

    @Implementation
    protected static Camera open() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return open(id);
            }
        }
        return null;
    }

    @Implementation
    protected Camera.Parameters getParameters() {
        if (isReleased()) {
            throw new RuntimeException("Method called after release()");
        }
        return super.getParameters();
    }

    @Implementation
    protected void setParameters(Camera.Parameters parameters) {
        if (!parameters.getSupportedPreviewSizes().contains(parameters.getPreviewSize())) {
            throw new RuntimeException("setParameters failed");
        }
        super.setParameters(parameters);
    }
}
