/*
 * Finds one back and one front camera id, caches each camera's supported preview sizes, focus
 * modes and fps ranges, and answers lookups from that cache. The find methods read only the cache,
 * so they return null until init has succeeded. init opens and releases each found camera and
 * returns false if opening throws. Lookups use the front camera when it is asked for and exists,
 * and the back one otherwise.
 */
package unnamed;

import android.hardware.Camera;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraUtils {

    /**
     * -1 means no camera with that facing was found.
     */
    private static int backCameraId = -1, frontCameraId = -1;
    private static SparseArray<CachedCameraInfo> cameraInfos = new SparseArray<>(2);

    private static boolean initialized = false;

    /**
     * Synchronized and latched: after one success, later calls return true at once. A failure
     * leaves initialized false so a later call retries, though ids found before the failure stay
     * set.
     */
    public static synchronized boolean init() {
        if(!initialized){
            try{
                findCameraIds();
                loadCameraInfo();
                initialized = true;
            }catch (Exception e){
                TraceLog.logInfo("CameraUtils", e.getMessage());
                return false;
            }
        }
        return true;
    }

    public static Pair<Camera, Boolean> openCamera(boolean front) {
        int cameraId = getCameraId(front);
        // With no known id it falls back to Camera.open(), which returns null on a device without
        // a back camera. The Boolean echoes the requested facing, not the facing actually opened.
        return cameraId >= 0 ? new Pair<>(Camera.open(cameraId), front) : new Pair<>(Camera.open(), front);
    }

    /**
     * Returns an exact match if one is listed. Otherwise it keeps the first size, then switches to
     * a size narrower than w when that size is wider than the current pick or the pick is wider
     * than w. Example for 1280x720 with 1920x1080, 640x480, 1024x768: the pick goes 1920x1080,
     * then 640x480, then 1024x768. If every size is at least w wide, the first listed size is
     * returned. Height matters only for the exact match.
     */
    public static Camera.Size findPreviewSize(boolean front, int w, int h) {
        if (w <= 0 || h <= 0) {
            return null;
        }

        CachedCameraInfo ci = cameraInfos.get(getCameraId(front));
        if (ci == null || ci.previewSizes == null || ci.previewSizes.size() == 0) {
            return null;
        }

        Camera.Size s = null, closest = null;
        for (Iterator<Camera.Size> i = ci.previewSizes.iterator(); i.hasNext();) {
            s = i.next();
            if (s != null) {
                if (s.width == w && s.height == h) {
                    return s;
                }

                if (closest == null) {
                    closest = s;
                }
                else if (s.width < w && (s.width > closest.width || closest.width > w)) {
                    closest = s;
                }
            }
        }

        return closest;
    }

    /**
     * Camera fps ranges are scaled by 1000, so fps is scaled the same way and the first range
     * containing it wins. Example: 30 becomes 30000 and matches [15000, 30000]. Returns null when
     * no range contains it.
     */
    public static int[] findFpsRange(boolean front, int fps) {
        if (fps <= 0) {
            return null;
        }

        CachedCameraInfo ci = cameraInfos.get(getCameraId(front));
        if (ci == null || ci.fpsRanges == null || ci.fpsRanges.size() == 0) {
            return null;
        }

        int[] r, fpsPara = null;
        fps *= 1000;
        for (Iterator<int[]> i = ci.fpsRanges.iterator(); i.hasNext();) {
            r = i.next();
            if (r != null && r.length != 0) {
                if (r[0] <= fps && r[1] >= fps) {
                    fpsPara = r;
                    break;
                }
            }
        }

        return fpsPara;
    }

    /**
     * Returns mode if it is supported. Otherwise it returns whichever of continuous-video or auto
     * appears last in the list, or null if neither is supported.
     */
    public static String findFocusMode(boolean front, String mode) {
        if (mode == null) {
            return null;
        }

        CachedCameraInfo ci = cameraInfos.get(getCameraId(front));
        if (ci == null || ci.focusModes == null || ci.focusModes.size() == 0) {
            return null;
        }

        String s = null, fallback = null;
        for (Iterator<String> i = ci.focusModes.iterator(); i.hasNext();) {
            s = i.next();
            if (s != null) {
                if (s.equals(mode)) {
                    return mode;
                }

                if (s.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    fallback = s;
                }
                else if (s.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    fallback = s;
                }
            }
        }

        return fallback;
    }

    /**
     * If front is requested but missing, this returns the back id, which is itself -1 when there
     * is no back camera.
     */
    public static int getCameraId(boolean front) {
        return front && frontCameraId >= 0 ? frontCameraId : backCameraId;
    }

//////////////////////// inner //////////////////////////////

    static class CachedCameraInfo {
        /**
         * The empty list is replaced by the camera's own list when it is cached.
         */
        List<Camera.Size> previewSizes = new ArrayList<>(5);
        List<String> focusModes;
        List<int[]> fpsRanges;

        private CachedCameraInfo() {}


    }

    private static void loadCameraInfo() {
        cacheCameraInfo(frontCameraId);
        cacheCameraInfo(backCameraId);
    }

    /**
     * Negative ids are skipped, so a device with only one facing caches only that camera.
     */
    private static void cacheCameraInfo(int cameraId) {
        if (cameraId >= 0) {
            Camera camera = Camera.open(cameraId);
            CachedCameraInfo ci = new CachedCameraInfo();
            Camera.Parameters para = camera.getParameters();
            ci.previewSizes = para.getSupportedPreviewSizes();
            ci.focusModes = para.getSupportedFocusModes();
            ci.fpsRanges = para.getSupportedPreviewFpsRange();
            cameraInfos.append(cameraId, ci);
            camera.release();
        }
    }

    /**
     * Scans cameras in order, recording the latest back and front ids seen, and stops as soon as
     * both are known.
     */
    private static void findCameraIds() {
        int numCameras = android.hardware.Camera.getNumberOfCameras();
        if (numCameras < 1) {
            return;
        }

        try {
            android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
            for (int i = 0; i < numCameras; i++) {
                android.hardware.Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
                    backCameraId = i;
                } else if (cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    frontCameraId = i;
                }
                if (backCameraId >= 0 && frontCameraId >= 0) {
                    break;
                }
            }
        }catch (Exception e){
            throw e;
        }
    }

    /**
     * Combines screen rotation with sensor orientation to get the preview rotation. Front camera:
     * (orientation + degree) % 360, mirrored as (360 - x) % 360, so orientation 270 at ROTATION_0
     * gives 90. Back camera: (orientation - degree + 360) % 360, so orientation 90 at ROTATION_0
     * gives 90.
     */
    public static int getDisplayOrientation(int rotation, boolean front) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        // Goes through getCameraId, so a missing front camera makes this read the back camera's
        // info.
        android.hardware.Camera.getCameraInfo(getCameraId(front), info);

        int degree = 0;
        // An unknown rotation value is treated as 0 degrees.
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 0;
                break;
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degree) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (info.orientation - degree + 360) % 360;
        }
        return result;
    }
}
