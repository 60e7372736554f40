/*
 * Process-wide singleton that prepares marker data for the native engine and relays engine events
 * to one UI listener. startTracking decodes a Base64 archive into the app cache's Markers
 * directory, unzips it there and, while trackingVisible is set, asks ARDrawEngine to load the
 * markers. The notify methods forward fixed event codes with their payload to the registered
 * listener and do nothing when none is set. The static flags are shared with the camera surface
 * callback, which reads and clears markersLoaded.
 */
package unnamed;

import com.tmall.wireless.common.application.TMGlobals;
import com.tmall.wireless.common.ui.ITMUIEventListener;
import com.tmall.wireless.misar.model.ARRealizeModel;
import com.tmall.wireless.misar.render.ARDrawEngine;
import com.tmall.wireless.misar.render.ARDrawResult;

public final class ArTracker {
    /**
     * Only one listener is held; a later setListener replaces the earlier one.
     */
    private ITMUIEventListener listener;
    public static boolean trackingVisible = true;
    public static boolean markersLoaded = false;

    private ArTracker() {
    }

    public static ArTracker getInstance() {
        return ArTracker.Holder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is created when Holder is first loaded, which happens on the first
     * getInstance call, and JVM class initialisation makes that creation happen once.
     */
    static class Holder {
        public static ArTracker INSTANCE = new ArTracker();

        private Holder() {
        }
    }

    public void setListener(ITMUIEventListener listener) {
        this.listener = listener;
    }

    public boolean startTracking(String datBase64) {
        Logger.debug("devuser", "start Tracking called");
        boolean result = false;

        // The archive is written and extracted in the same Markers folder. A failure at either
        // step raises an alarm and returns false without touching markersLoaded.
        if (!ArFiles.decodeBase64ToFile(datBase64, getMarkersDir(), "markers.zip")) {
            Logger.error("ARTrackingControler", "UnBase64 ERROR");
            notifyAlarm("喵～数据初始化异常\n请重新加载本页面");
        } else if (!ArFiles.unzipArchive(getMarkersDir(), "markers.zip", getMarkersDir())) {
            Logger.error("ARTrackingControler", "UnZip ERROR");
            notifyAlarm("喵～数据初始化异常\n请重新加载本页面");
        } else {
            // This flag is set before the native load, so it stays true even if nativeLoadMarkers
            // then fails. It records that the files are on disk.
            ArTracker.markersLoaded = true;

            if (trackingVisible) {
                if (!ARDrawEngine.nativeLoadMarkers(ARRealizeModel.FEATURE_NUM)) {
                    Logger.error("ARTrackingControler", "Loading Markers ERROR");
                    notifyAlarm("喵～模型数据被损坏\n请重新加载本页面");
                } else {
                    result = true;
                }
            } else {
                // When tracking is not visible, the markers are only extracted and the call still
                // succeeds. The camera surface callback can load them later from the cache,
                // because markersLoaded is already true.
                Logger.debug("ARTrackingControler", "ARTracking Invisible");
                result = true;
            }
        }

        return result;
    }

    public boolean hasCachedMarkers() {
        return ArFiles.dirExists(getMarkersDir());
    }

    /**
     * Every marker step rebuilds this path from the application cache directory, so they all use
     * the same folder.
     */
    private String getMarkersDir() {
        return TMGlobals.getApplication().getCacheDir().getAbsolutePath() + "/Markers/";
    }

    public void notifyStart() {
        if (this.listener != null) {
            this.listener.onTrigger(700, null);
        }

    }

    public void notifyResult(ARDrawResult result) {
        if (this.listener != null) {
            this.listener.onTrigger(704, result);
        }

    }

    public void notifyAlarm(String alarmMessage) {
        if (this.listener != null) {
            this.listener.onTrigger(702, alarmMessage);
        }

    }

    public void notifyError(String errorMsg) {
        if (this.listener != null) {
            this.listener.onTrigger(703, errorMsg);
        }

    }
}
