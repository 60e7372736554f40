/*
 * Adds a camera preview to the host. buildView creates a capture container at the bottom of the
 * view stack and a preview object whose session listener forwards start, per-frame and stop events
 * to the abstract startPreview, onFrame and onPreviewStopped. Camera facing, preview size and
 * rotation changes are accumulated into a pending config and pushed to the preview at once. The
 * preview is attached to the capture container on resume and detached on pause.
 */
package unnamed;

import android.app.Activity;
import android.hardware.Camera;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.tmall.wireless.face.camera.CCPreview;
import com.tmall.wireless.face.camera.CContainer;

abstract class CameraPreviewBase extends CameraHost {

    //当前是否为前置摄像头
    public boolean frontFacing = false;

    //相机预览
    private CCPreview cameraPreview;
    //配置
    private CameraConfig2 config;
    private CContainer captureContainer;

    protected CameraPreviewBase(Activity activity, FrameLayout container) {
        super(activity, container);
    }

    @Override
    protected void buildView(FrameLayout container) {
        // When CameraUtils.init fails, a toast is shown and both views stay null, so addView and
        // removeView do nothing and config changes keep accumulating without being applied.
        if (!CameraUtils.init()) {
            Toast.makeText(getAppContext().getApplicationContext(), "请给予摄像机权限!", Toast.LENGTH_SHORT).show();
            return;
        }

        captureContainer = new CContainer(container.getContext());
        // Index 0 places the capture view beneath any sibling added later, such as a GL overlay.
        container.addView(captureContainer, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The initial config is built from the rotation that CameraHost.init cached just before
        // calling buildView.
        cameraPreview = new CCPreview(container.getContext().getApplicationContext(), new ArSessionListener() {
            @Override
            public void onSessionStarted(int[] size, int w, int h, int fps, boolean face) {
                // frontFacing is refreshed on each session start, and toggleCamera relies on it to
                // pick the opposite side.
                frontFacing = face;

                if (TraceLog.enabled)
                    log("cameraPreviewStarted,w " + w + " h " + h + " fps " + fps + " face " + face);

                startPreview(size, w, h, fps, face);
            }

            @Override
            public void onFrame(int[] size, int w, int h, int fps, boolean face, byte[] data) {
                CameraPreviewBase.this.onFrame(size, w, h, fps, face, data);
            }

            @Override
            public void onSessionStopped() {
                if (TraceLog.enabled) log("cameraPreviewStopped");

                onPreviewStopped();
            }
        }, new CameraConfig2.Builder(null).setRotation(rotation).build());
    }

    /**
     * 将待更新的配置应用到相机预览
     */
    private void applyConfig() {
        // After a successful apply the pending config is cleared, so the next change builds from a
        // null base.
        if (cameraPreview != null) {
            cameraPreview.updateConfig(config);
            config = null;
        }
    }

    public void toggleCamera() {
        if (TraceLog.enabled) log("switchCamera ");

        // Picks the side opposite the current frontFacing: front becomes back (0) and back becomes
        // front (1).
        config = new CameraConfig2.Builder(config).setType(frontFacing ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT).build();
        applyConfig();
    }

    public void switchCamera(int facing) {
        if (TraceLog.enabled) log("switchCamera " + facing);

        // Facing 0 (back) gives type 0; any other value gives type 1 (front).
        config = new CameraConfig2.Builder(config).setType(facing == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT).build();
        applyConfig();
    }

    public void setPreviewMode(int mode) {
        if (TraceLog.enabled) log("setPreviewMode " + mode);

        int width, height;
        // Mode 0 selects 640x480; any other value, e.g. 1 from the URL "quality" option, selects
        // 1280x720.
        if (mode == 0) {
            width = 640;
            height = 480;
        } else {
            width = 1280;
            height = 720;
        }

        config = new CameraConfig2.Builder(config).setSize(width, height).build();
        applyConfig();
    }

    @Override
    protected void addView(FrameLayout container) {
        if (captureContainer != null) {
            captureContainer.addCaptureView(cameraPreview);
        }
    }

    @Override
    protected void removeView(FrameLayout container) {
        if (captureContainer != null) {
            captureContainer.removeCaptureView(cameraPreview);
        }
    }

    @Override
    protected void onRotationChanged(int rotation) {
        // Rotation goes through the same pending-config path, so any unapplied facing or size
        // change is pushed along with it.
        config = new CameraConfig2.Builder(config).setRotation(rotation).build();
        applyConfig();
    }

    public abstract void onPreviewStopped();

    public abstract void startPreview(int[] size, int w, int h, int fps, boolean face);

    public abstract void onFrame(int[] size, int w, int h, int fps, boolean face, byte[] data);
}
