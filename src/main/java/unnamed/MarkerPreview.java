/*
 * Connects the camera preview to the marker tracker through a session id taken from the
 * construction time. Session start, each frame and session stop are forwarded to
 * ArManager.instance, and its marker updates are passed to onMarkers, which subclasses override.
 * addMarkers loads markers from a config path for this session, and releaseResources removes them
 * all when the host is destroyed.
 */
package unnamed;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.HashMap;

public class MarkerPreview extends CameraPreviewBase {

    /**
     * As a field initializer this runs after CameraHost's constructor, so the id is still null
     * while buildView runs from super().
     */
    private String sessionId = String.valueOf(System.currentTimeMillis());

    public MarkerPreview(Activity activity, FrameLayout container) {
        super(activity, container);
        // Runs only after super() has already built the view and possibly posted a resume.
        CachePath.init(activity.getApplicationContext());
    }

    @Override
    protected void buildView(FrameLayout container) {
        super.buildView(container);
    }

    @Override
    protected void removeView(FrameLayout container) {
        super.removeView(container);
    }

    @Override
    protected void addView(FrameLayout container) {
        super.addView(container);
    }

    @Override
    protected void releaseResources() {
        removeAllMarkers();
    }

    /**
     * 添加marker
     */
    public boolean addMarkers(String configPath) {
        if (TraceLog.enabled) log("addMarkers " + configPath);

        boolean added = true;
        // A null path returns false without calling the tracker; any non-null path returns true
        // because the load result is not checked.
        if (configPath == null) {
            added = false;
        } else {
            ArManager.instance.addMarkerFromConfig(sessionId, configPath);
        }
        return added;
    }

    /**
     * 移除所有的
     */
    public void removeAllMarkers() {
        if (TraceLog.enabled) log("removeAllMarkers ");

        ArManager.instance.removeMarkers(sessionId);
    }

    @Override
    public void startPreview(int[] size, int w, int h, int fps, boolean face) {
        // Passes the rotation cached by CameraHost, so the tracker gets the rotation current at
        // session start.
        ArManager.instance.start(w, h, face, rotation, size, sessionId, markerCallback);
    }

    @Override
    public void onPreviewStopped() {
        if (TraceLog.enabled) log("onPreviewStop");

        ArManager.instance.stop(sessionId);
    }

    @Override
    public void onFrame(int[] size, int w, int h, int fps, boolean face, byte[] data) {
        ArManager.instance.processFrame(data);
    }

    /**
     * Relays tracker updates to onMarkers, which GlMarkerPreview overrides to feed its renderer.
     */
    private ArManager.ArCallback markerCallback = new ArManager.ArCallback() {
        @Override
        public void onMarkersUpdated(int[] viewport, float[] projection, HashMap<String, float[]> markers) {
            onMarkers(viewport,projection,markers);
        }
    };

    //override by subclass
    public void onMarkers(int[] viewport, float[] projection, HashMap<String, float[]> markers) {
    }

    protected String fetchResourcesPath() {
        return ArManager.getResourcesPath();
    }
}
