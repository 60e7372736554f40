/*
 * Holds the single shared android.hardware.Camera used for AR. It finds the front and back camera
 * ids, opens one with the optional CameraConfig applied, and hands preview frames through one
 * reusable callback buffer. setExtraData must come before openCamera for focus mode, preview size
 * and frame rate to apply. openCamera records the preview size and the selected camera, and
 * switchCamera, reopenCamera and isAvailable rely on that record. startPreview queues the buffer
 * and installs the callback; each frame is then copied with toFrame and the buffer returned with
 * releaseFrame.
 */
package unnamed;

import android.graphics.PixelFormat;
import android.hardware.Camera;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class CameraManager
{
    public Camera camera;

    public int previewWidth;

    public int previewHeight;

    /**
     * Facing used by reopenCamera; switchCamera changes it, the openCamera overloads do not.
     */
    public boolean useBackCamera = true;

    private CameraConfig extraData;

    /**
     * The one buffer the camera writes frames into, sized in startPreview.
     */
    private byte[] previewBuffer;

    /**
     * Copy handed out by toFrame and reused, so each call overwrites the previous result.
     */
    private byte[] frame;

    /**
     * Id of the camera last opened, -1 until one opens. It survives releaseCamera so the same
     * camera can be opened again.
     */
    public int selectedCamera = -1;

    /**
     * Stays -1 when no camera of that facing is found. A scan leaves the highest id of each
     * facing.
     */
    public int frontCameraId = -1;

    public int backCameraId = -1;

    /**
     * The id scan runs once, when the holder creates the instance.
     */
    private CameraManager() {
        findCameraIds();
    }

    public static CameraManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void setExtraData(CameraConfig cameraExtraData) {
        this.extraData = cameraExtraData;
    }

    /**
     * Records the last id seen for each facing. Ids stay -1 below Gingerbread or with no cameras.
     * If a lookup throws partway through, the ids found before it are kept.
     */
    public void findCameraIds() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            int numberOfCameras = Camera.getNumberOfCameras();
            if (numberOfCameras < 1) {
                Logger.error("CameraManagerUtil", "No cameras valid in device");
                return;
            }

            try {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                for (int i = 0; i < numberOfCameras;i ++) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)	{
                        backCameraId = i;
                    } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
                        frontCameraId = i;
                    }
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    public boolean hasFrontCamera() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            // Rescans only when neither id was found, for example after a scan that failed.
            if (frontCameraId < 0 && backCameraId < 0)
                findCameraIds();
            return (frontCameraId > -1);
        }
        return false;
    }

    /**
     * Opens the camera opposite the selected one, or the back camera if none has opened yet. With
     * no front camera it logs, leaves the current camera alone and returns true.
     */
    public boolean switchCamera()
    {
        if (!hasFrontCamera()) {

            Logger.error("CameraManagerUtil", "Can't change face !");
            return true;
        }

        if (selectedCamera < 0) {

            useBackCamera = true;
        } else if (selectedCamera == backCameraId) {

            useBackCamera = false;
        } else if (selectedCamera == frontCameraId) {
            useBackCamera = true;
        }

        return openCamera(useBackCamera);
    }

    public boolean reopenCamera()
    {
        return openCamera(useBackCamera);
    }

    // opens the camera of that facing without changing the one remembered for reopenCamera
    public boolean openCamera(int facing) {
        return openCamera(facing == Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    // the camera is open, or the one last opened opens again
    public boolean isAvailable() {
        return camera != null || openCamera(selectedCamera == backCameraId);
    }

    public boolean isFrontFacing() {
        return camera != null && selectedCamera == frontCameraId;
    }

    /**
     * Closes any open camera first, then opens the requested facing. If that facing is absent it
     * falls back to the back camera. Returns false when no camera opens or any call throws, and in
     * that case the camera is released.
     */
    public boolean openCamera(boolean backCamera)
    {
        releaseCamera();
        try {
            // Below Gingerbread there are no ids, so the default camera opens here; both ids stay
            // -1 and the lookups below skip.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
                camera = Camera.open();
            }

            if (frontCameraId < 0 && backCameraId < 0)
                findCameraIds();

            if (backCamera && backCameraId > -1) {
                selectedCamera = backCameraId;
                camera = Camera.open(backCameraId);
            } else if (!backCamera && frontCameraId > -1) {
                selectedCamera = frontCameraId;
                camera = Camera.open(frontCameraId);
            }

            // Reached when the front camera was asked for but is absent; the back camera opens and
            // selectedCamera records it.
            if (camera == null && backCameraId > -1) {
                selectedCamera = backCameraId;
                camera = Camera.open(backCameraId);
            }

            if (camera != null) {
                Camera.Parameters params = camera.getParameters();
                if (extraData != null) {
                    if (extraData.focusModeSet) {
                        List<String> focusModes = params.getSupportedFocusModes();
                        // A focus mode the device lacks is skipped, keeping the driver default.
                        if (focusModes.contains(extraData.focusMode)) {
                            params.setFocusMode(extraData.focusMode);
                        }
                    }

                    if (extraData.sizeSet) {
                        // findBestSize sorts this parameters list in place.
                        Camera.Size bestSize = findBestSize(params.getSupportedPreviewSizes(),extraData.scale);
                        if (bestSize != null) {
                            params.setPreviewSize(bestSize.width, bestSize.height);
                        }
                    }

                    if (extraData.frameRateSet) {
                        int[] fpsRange = findFpsRange(params.getSupportedPreviewFpsRange(),extraData.frameRate);
                        if (fpsRange != null) {
                            params.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
                        }
                    }

                    // Parameters are written only when a config exists; otherwise the driver
                    // defaults stay.
                    camera.setParameters(params);

                }
                // Read again after setParameters, so previewWidth and previewHeight hold the size
                // in effect, whether from the config or the default.
                params = camera.getParameters();
                previewWidth = params.getPreviewSize().width;
                previewHeight = params.getPreviewSize().height;
                return true;
            }
        } catch (Exception e) {
            Logger.error("CameraManagerUtil", "Open Camera error !");
            releaseCamera();
        }
        return false;
    }


    /**
     * Sizes one callback buffer for a whole frame and registers previewCallBack to receive frames
     * in it. A missing camera or any exception is reported to ArTracker and never thrown.
     */
    public void startPreview(Camera.PreviewCallback previewCallBack) {
        if (camera != null) {
            try {
                Camera.Parameters params = camera.getParameters();
                int previewBufSize;
                Camera.Size size = params.getPreviewSize();
                int pixelformat = params.getPreviewFormat();
                PixelFormat pixelinfo = new PixelFormat();
                PixelFormat.getPixelFormatInfo(pixelformat, pixelinfo);
                if (size != null) {
                    // For example, a 640x480 preview at 12 bits per pixel needs 640*480*12/8 =
                    // 460800 bytes.
                    previewBufSize = size.width * size.height * pixelinfo.bitsPerPixel / 8;
                } else {
                    previewBufSize = previewWidth * previewHeight * pixelinfo.bitsPerPixel / 8;
                }

                // Reused across calls and reallocated only when the frame size changes.
                if (previewBuffer == null || previewBuffer.length != previewBufSize) {
                    previewBuffer = new byte[previewBufSize];
                }
                camera.addCallbackBuffer(previewBuffer);

                camera.setPreviewCallbackWithBuffer(previewCallBack);
            }catch (Exception e){
                ArTracker.getInstance().notifyError("摄像头启动异常！\n请重新尝试");
            }
        }else{
            ArTracker.getInstance().notifyError("开启摄像头失败！\n请重新尝试");
        }
    }

    // copies a preview frame out of the camera's buffer, which releaseFrame gives back to the camera
    public byte[] toFrame(byte[] data) {
        if (frame == null || frame.length != data.length) {
            frame = new byte[data.length];
        }
        System.arraycopy(data, 0, frame, 0, data.length);
        return frame;
    }

    /**
     * With a buffered callback, the camera delivers a frame only into a queued buffer. Skipping
     * this after a frame stops further frames.
     */
    public void releaseFrame() {
        if (camera != null) {
            camera.addCallbackBuffer(previewBuffer);
        }
    }

    /**
     * Drops both arrays, so the next startPreview and toFrame allocate new ones.
     */
    public void releaseBuffers() {
        previewBuffer = null;
        frame = null;
    }

    // the first supported range that holds the rate (both ends included), or null
    private int[] findFpsRange(List<int[]> supportedFps, int expectedFps)
    {
        Iterator<int[]> supportedPreviewFpsIterator = supportedFps.iterator();
        while (supportedPreviewFpsIterator.hasNext()){
            int[] tmpRate = supportedPreviewFpsIterator.next();
            if (tmpRate.length > 1){
                if(expectedFps>=tmpRate[0] && expectedFps<=tmpRate[1]){
                    return tmpRate;
                }
            }
        }
        return null;
    }

    // returns the first matching size, or the last one when none matches
    private Camera.Size findBestSize(List<Camera.Size> sizes,float requestRatio){
        Camera.Size size = null;
        SizeComparator comparator = new SizeComparator();
        // Sorting narrowest first makes the first match the narrowest size meeting the ratio and
        // minimum height.
        Collections.sort(sizes, comparator);
        for (int i = 0; i < sizes.size(); i++) {
            size = sizes.get(i);
            if (matchesRatio(size, requestRatio)) {
                break;
            }
        }
        return size;
    }

    /**
     * A size matches when its height reaches extraData.minHeight and its width/height is within
     * 0.03 of requestRatio. With 16/9 (1.778) requested, 1280x720 (1.778) matches and 1280x960
     * (1.333) does not. Only reached while extraData is set.
     */
    private boolean matchesRatio(Camera.Size size, float requestRatio) {
        if (size.height >= extraData.minHeight) {
            float ratio = size.width / (float) size.height;
            if (Math.abs(ratio - requestRatio) <= 0.03) {
                return true;
            }
        }
        return false;
    }

    public void releaseCamera()
    {
        // Stops preview, detaches the callback and frees the camera. Errors are ignored, so
        // calling this with no camera open does nothing.
        try{
            if(camera!=null){
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        }catch(Exception e){
        }
    }

    /**
     * Forgets the config, so later opens keep driver defaults, then closes the camera.
     */
    public void reset(){
        extraData = null;
        releaseCamera();
    }

    /**
     * Orders sizes by width alone; sizes of equal width keep their list order because
     * Collections.sort is stable.
     */
    class SizeComparator implements Comparator{
        public int compare(Object o1,Object o2){
            return compareWidth((Camera.Size) o1,(Camera.Size)o2);
        }
        public int compareWidth(Camera.Size s1,Camera.Size s2){
            if(s1.width==s2.width){
                return 0;
            }else if(s1.width > s2.width){
                return 1;
            }else{
                return -1;
            }
        }
    }

    /**
     * The instance, and its camera scan, are created when getInstance first loads this holder
     * class.
     */
    static class InstanceHolder {
        public static CameraManager INSTANCE = new CameraManager();
    }

}
