/*
 * Controls a legacy android.hardware.Camera from one serial state machine: setPreviewDisplay opens
 * and closeCamera releases through postLatest and handleSyncMessage, while startPreview and
 * updateConfig go through post and handleAsyncMessage, each handler recycling its message.
 * doPreview does nothing while no camera is open, so an open must come first. A preview start
 * applies fps, focus and size from config, sets up callback buffers through holder and reports the
 * resulting size and rate; every frame goes to the listener and its buffer then back to holder.
 */
package unnamed;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.util.Pair;
import android.view.SurfaceHolder;

public class CameraManager2 {
    private Camera camera = null;
    private SurfaceHolder surfaceHolder;
    private int previewWidth = -1;
    private int previewHeight = -1;
    private int frameRate = -1;
    private int facing = -1;
    /**
     * Shares the open camera: its camera field is set on open and cleared on close.
     */
    public CameraHolder holder = null;
    /**
     * Bytes per preview frame, computed by updatePreviewSize; -1 while no preview is set up.
     */
    private int frameBufferSize = -1;
    private CameraListener listener;
    /**
     * The caller's object, changed in place by applyIncrementalConfig.
     */
    private CameraConfig2 config;
    /**
     * The buffer is handed back to holder as soon as the listener returns.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            dispatchFrame(data);
            holder.addCallbackBuffer(data);
        }
    };
    private SerialHandler<CameraMessage> stateMachine = new SerialHandler<>("TidaARCamSM",
            android.os.Process.THREAD_PRIORITY_DISPLAY,new SerialHandler.Listener<CameraMessage>() {
        @Override
        public void onLatest(CameraMessage o) {
            handleSyncMessage(o);
        }

        @Override
        public void onPost(CameraMessage o) {
            handleAsyncMessage(o);
        }
    });

    public CameraManager2(CameraListener callback,CameraConfig2 cConfig) {
        listener = callback;
        config = cConfig;
        holder = new CameraHolder();
    }

    public void setPreviewDisplay(SurfaceHolder surfaceHolder) {
        stateMachine.postLatest(CameraMessage.obtain(1,surfaceHolder));
    }

    public void startPreview() {
        stateMachine.post(CameraMessage.obtain(1000));
    }

    public void closeCamera() {
        stateMachine.postLatest(CameraMessage.obtain(2));
    }

    public void updateConfig(CameraConfig2 incConfig) {
        stateMachine.post(CameraMessage.obtain(1001,incConfig));
    }

    public void handleSyncMessage(CameraMessage msg) {
        switch (msg.command) {
            case 1:
                doOpen((SurfaceHolder)msg.data);
                break;
            case 2:
                doClose();
                break;
        }
        msg.recycle();
    }

    public void handleAsyncMessage(CameraMessage msg) {
        switch (msg.command) {
            case 1000:
                doPreview();
                break;
            case 1001:
                doUpdateConfig((CameraConfig2)msg.data);
                break;
        }
        msg.recycle();
    }

    /**
     * Any open camera is closed first. Front is requested when config.type equals
     * CAMERA_FACING_FRONT; facing records what was actually opened (pair.second) and drives the
     * display orientation and the focus, fps and size lookups. Errors are only logged.
     */
    private void doOpen(SurfaceHolder surfaceHolder) {
        if (TraceLog.enabled) {
            TraceLog.log("CAM", "doOpen");
        }
        doClose();
        try {
            Pair<Camera , Boolean> pair = CameraUtils.openCamera(this.config.type == Camera.CameraInfo.CAMERA_FACING_FRONT);
            this.camera = pair.first;
            this.facing = (pair.second ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
            this.holder.camera = this.camera;
            this.surfaceHolder = surfaceHolder;
            this.camera.setPreviewDisplay(surfaceHolder);
            camera.setDisplayOrientation(CameraUtils.getDisplayOrientation(this.config.rotation, this.facing == Camera.CameraInfo.CAMERA_FACING_FRONT));
        } catch (Exception exception) {
            if (TraceLog.enabled) {
                TraceLog.logInfo("CAM", "doOpen -- " + exception.getMessage());
            }
        }
    }

    /**
     * Order matters: stopPreview resets size, rate and buffer size to -1, applyConfig computes
     * them again, and only then can the buffers be sized and the listener told the real values.
     */
    private void doPreview() {
        if (this.camera != null) {
            if (TraceLog.enabled) {
                TraceLog.log("CAM","doPreview");
            }
            stopPreview();
            try {
                applyConfig(this.camera,this.config);
                this.holder.setupPreviewCallback(this.previewCallback, true, 5, this.frameBufferSize);
                this.camera.startPreview();
                notifyPreviewStarted(this.previewWidth,this.previewHeight,this.facing,this.frameRate);
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }

    /**
     * Runs before every preview start too, so with an open camera the listener gets
     * onCameraStopped before each onCameraStarted.
     */
    private synchronized void stopPreview() {
        if (this.camera != null) {
            if (TraceLog.enabled) {
                TraceLog.log("CAM","stopPreview");
            }
            this.frameRate = -1;
            this.previewHeight = -1;
            this.previewWidth = -1;
            this.frameBufferSize = -1;
            this.camera.setPreviewCallback(null);
            this.camera.stopPreview();
            notifyPreviewStopped();
        }
    }

    /**
     * Stops the preview before releasing; with no camera open it does nothing beyond that.
     */
    private void doClose() {
        stopPreview();
        if (this.camera != null) {
            this.surfaceHolder = null;
            this.facing = -1;
            this.camera.release();
            this.camera = null;
            this.holder.camera = null;
        }
    }

    private void doUpdateConfig(CameraConfig2 incConfig) {
        if (incConfig != null) {
            applyIncrementalConfig(this.camera,incConfig);
        }
    }

    private void applyConfig(Camera camera, CameraConfig2 cConfig) {
        if (camera == null || cConfig == null) {
            return;
        }
        Camera.Parameters camParas = camera.getParameters();
        camParas = updateFps(camParas,cConfig);
        camParas = updateFocusMode(camParas,cConfig);
        camParas = updatePreviewSize(camParas,cConfig);
        camera.setParameters(camParas);
    }

    /**
     * this.config is updated even with no camera open, so the change applies at the next preview.
     * Type or rotation changes reopen the camera on the stored surface and switch the local camera
     * to the new one; fps and size changes only set parameters. Any change restarts the preview,
     * which reapplies the whole config. Example: a size-only change gives mask 4 and a restart
     * without reopening.
     */
    private void applyIncrementalConfig(Camera camera, CameraConfig2 incConfig) {
        int mask = this.config.applyChanges(incConfig);
        if (mask != 0 && camera != null) {
            boolean restartPreview = false;
            Camera.Parameters camParas;
            // Type or rotation changed: the camera has to be reopened.
            if ((mask & 1) != 0 || (mask & 8) != 0) {
                doOpen(this.surfaceHolder);
                camera = this.camera;
                restartPreview = true;
            }
            if ((mask & 2) != 0) {
                camParas = camera.getParameters();
                camParas = updateFps(camParas,this.config);
                camera.setParameters(camParas);
                restartPreview = true;
            }
            if ((mask & 4) != 0) {
                camParas = camera.getParameters();
                camParas = updatePreviewSize(camParas,this.config);
                camera.setParameters(camParas);
                restartPreview = true;
            }
            if (restartPreview) {
                doPreview();
            }
        }
    }

    /**
     * The mode comes from CameraUtils for the current facing and does not use cConfig; a null
     * result leaves focus unchanged.
     */
    private Camera.Parameters updateFocusMode(Camera.Parameters camParas,CameraConfig2 cConfig) {
        String focusMode = CameraUtils.findFocusMode(this.facing == Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        if (focusMode != null) {
            if (TraceLog.enabled) {
                TraceLog.log("CAM","updateFocusMode to " + focusMode);
            }
            camParas.setFocusMode((focusMode));
        }
        return camParas;
    }

    /**
     * frameRate is read back from the parameters, so it holds the camera's value even when no
     * range was found.
     */
    private Camera.Parameters updateFps(Camera.Parameters camParas,CameraConfig2 cConfig) {
        int[] fixedFps = CameraUtils.findFpsRange(this.facing == Camera.CameraInfo.CAMERA_FACING_FRONT, cConfig.getFps());
        if (fixedFps != null && fixedFps.length == 2) {
            if (TraceLog.enabled) {
                TraceLog.log("CAM","updateFPS to " + fixedFps[0] + "-" + fixedFps[1]);
            }
            camParas.setPreviewFpsRange(fixedFps[0],fixedFps[1]);
        }
        this.frameRate = camParas.getPreviewFrameRate();
        return camParas;
    }

    private Camera.Parameters updatePreviewSize(Camera.Parameters camParas,CameraConfig2 cConfig) {
        // The camera's own size nearest the request, as the preview view is sized; a size the camera
        // lacks would fail setParameters.
        Camera.Size supported = CameraUtils.findPreviewSize(this.facing == Camera.CameraInfo.CAMERA_FACING_FRONT, cConfig.width, cConfig.height);
        int w = supported != null ? supported.width : cConfig.width;
        int h = supported != null ? supported.height : cConfig.height;
        if (TraceLog.enabled) {
            TraceLog.log("CAM","updatePreviewSize to " + w + "-" + h);
        }
        camParas.setPreviewSize(w,h);
        // Read back so previewWidth and previewHeight are what the parameters now hold.
        Camera.Size fixedSize = camParas.getPreviewSize();
        this.previewWidth = fixedSize.width;
        this.previewHeight = fixedSize.height;
        int pixelFormat = camParas.getPreviewFormat();
        PixelFormat pixelInfo = new PixelFormat();
        PixelFormat.getPixelFormatInfo(pixelFormat, pixelInfo);
        // Multiplying before dividing keeps fractional bytes per pixel exact: a 12-bit format at
        // 640x480 gives 640*480*12/8 = 460800 bytes.
        this.frameBufferSize = this.previewWidth * this.previewHeight * pixelInfo.bitsPerPixel / 8;
        if (TraceLog.enabled) {
            TraceLog.log("CAM","updatePreviewSize: Camera buffers will be " + this.previewWidth + "x" + this.previewHeight + "@" + pixelInfo.bitsPerPixel + "bpp, " +
                    this.frameBufferSize + "bytes.");
        }
        return camParas;
    }


    public void dispatchFrame(byte[] data) {
        if (this.listener != null) {
            this.listener.onFrame(data);
        }
    }

    private void notifyPreviewStarted(int w,int h,int faceType,int fps) {
        if (this.listener != null) {
            this.listener.onCameraStarted(w,h,faceType,fps);
        }
    }

    private void notifyPreviewStopped() {
        if (this.listener != null) {
            this.listener.onCameraStopped();
        }
    }

    public interface CameraListener {
        void onCameraStopped();
        void onFrame(byte[] data);
        void onCameraStarted(int width,int height,int faceType,int fps);
    }
}
