package testsupport;

import android.hardware.Camera;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** The host's camera, which also tells the launcher the camera opened last (by id or as the default one), so that it can deliver frames to it. */
@Implements(Camera.class)
public class CameraShadow extends ShadowCamera {
    public static Camera last;

    @Implementation
    protected static Camera open(int cameraId) {
        return last = ShadowCamera.open(cameraId);
    }

    @Implementation
    protected static Camera open() {
        return last = ShadowCamera.open();
    }
}
