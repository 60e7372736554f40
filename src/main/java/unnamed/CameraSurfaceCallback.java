/*
 * Drives the camera and native video pipeline from a SurfaceHolder's lifecycle. Creation reopens
 * the shared CameraManager camera. A change attaches the preview to the surface, feeds each
 * preview frame to ARDrawEngine and initialises native video at the preview size. Destruction
 * releases the camera. On each surface change after the first, the callback also decides whether
 * markers must be reloaded, comparing modelHash with the model's static hash and checking the
 * tracker's markersLoaded flag. Failures are reported through the ArTracker singleton as errors or
 * alarms.
 */
package unnamed;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.tmall.wireless.misar.model.ARRealizeModel;
import com.tmall.wireless.misar.render.ARDrawEngine;
import com.tmall.wireless.misar.ui.ARWebViewFragment;

public class CameraSurfaceCallback implements SurfaceHolder.Callback {
    private int modelHash;
    /**
     * Starts true so the first surface change sends the start event; it is then cleared for the
     * life of this callback.
     */
    private boolean firstRun;

    public CameraSurfaceCallback(int modelHash) {
        this.modelHash = modelHash;
        this.firstRun = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!CameraManager.getInstance().reopenCamera()) {
            Logger.error("ARCameraCB", "Open camera error !");
            ArTracker.getInstance().notifyError("摄像头打开失败\n请关闭可能占用摄像头的应用");
        }
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {
        // A missing surface or an unopened camera skips all setup and only reports the camera
        // error.
        if (holder.getSurface() != null && CameraManager.getInstance().camera != null) {
            try {
                CameraManager.getInstance().camera.setPreviewDisplay(holder);
                CameraManager.getInstance().startPreview(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        ARDrawEngine.nativeVideoFrame(data);
                        // Hands the same byte array back to the camera's callback-buffer queue so
                        // it can be reused for a later frame.
                        camera.addCallbackBuffer(data);
                    }
                });
                CameraManager.getInstance().camera.startPreview();
            } catch (Exception e) {
                ArTracker.getInstance().notifyError("摄像头打开失败\n请关闭可能占用摄像头的应用");
                // Returns before native video init and the marker checks, so nothing after this
                // runs when preview setup throws.
                return;
            }

            int previewWidth = CameraManager.getInstance().previewWidth;
            int previewHeight = CameraManager.getInstance().previewHeight;
            // The last argument is true when the front camera is in use, since it negates
            // useBackCamera.
            if (!ARDrawEngine.nativeVideoInit(previewWidth, previewHeight, CameraManager.getInstance().selectedCamera, !CameraManager.getInstance().useBackCamera)) {
                ArTracker.getInstance().notifyError("摄像头打开失败\n请关闭可能占用摄像头的应用");
            }

            // On the first change the start event is sent once. Later, a refresh with a changed
            // model hash clears markersLoaded, flags the web fragment to load again and adopts
            // this callback's hash. Otherwise, markers that were loaded are reloaded from the
            // cache, and a missing cache or a failed load raises an alarm and clears the flag.
            if (this.firstRun) {
                this.firstRun = false;
                ArTracker.getInstance().notifyStart();
            } else if (ARRealizeModel.NEED_REFREASH && this.modelHash != ARRealizeModel.HASH_CODE) {
                ARWebViewFragment.NEED_LOAD = true;
                ArTracker.markersLoaded = false;
                ArTracker.getInstance().notifyStart();
                ARRealizeModel.HASH_CODE = this.modelHash;
            } else if (ArTracker.markersLoaded && (!ArTracker.getInstance().hasCachedMarkers() || !ARDrawEngine.nativeLoadMarkers(ARRealizeModel.FEATURE_NUM))) {
                ArTracker.markersLoaded = false;
                ArTracker.getInstance().notifyAlarm("喵～模型数据损坏\n请重新加载本页面");
            }

        } else {
            ArTracker.getInstance().notifyError("摄像头打开失败\n请关闭可能占用摄像头的应用");
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        CameraManager.getInstance().releaseCamera();
    }
}
