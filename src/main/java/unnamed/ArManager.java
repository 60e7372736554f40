/*
 * Runs AR sessions, each named by a gid, on one serial state machine: public methods pack
 * arguments into pooled messages, start and stop go through postLatest to handleSyncMessage,
 * frames and marker changes go through post to handleAsyncMessage, and each message is recycled
 * after handling. Markers are kept per gid in markerMap; a marker holds an engine uid (>= 0) only
 * while its gid is current, otherwise uid -1 so checkMarkers can load it later. Per frame the
 * engine gets the image, and visible markers of the current gid are reported to the callback with
 * a rotation-adjusted projection matrix.
 */
package unnamed;

import android.opengl.Matrix;
import android.os.Bundle;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ArManager {
    /**
     * Built eagerly with the class, so the engine is initialised with CachePath.path the first
     * time ArManager is used.
     */
    public static ArManager instance = new ArManager();

    private int rotation;
    private int[] viewPort;
    private String gid;
    private ArCallback callback;
    /**
     * Set on every start and close; while it is true dispatchMarkers reports nothing, and only
     * updateProjectionMatrix clears it, once the engine returns a projection matrix.
     */
    private boolean projectionDirty;
    /**
     * Cached answer to whether any marker of any gid holds an engine uid; doProcessFrame skips the
     * engine entirely while it is false.
     */
    private volatile boolean hasMarkers;
    /**
     * View size from the last start, passed to the engine as the size of every incoming frame.
     */
    private int width = -1;
    private int height = -1;
    /**
     * Both listener methods recycle the message once the handler returns, so no handler may keep a
     * reference to it.
     */
    private SerialHandler<PooledMessage> stateMachine = new SerialHandler<>("ARStateMachine", android.os.Process.THREAD_PRIORITY_DISPLAY, new SerialHandler.Listener<PooledMessage>() {
        @Override
        public void onLatest(PooledMessage msg) {
            handleSyncMessage(msg);
            msg.recycle();
        }

        @Override
        public void onPost(PooledMessage msg) {
            handleAsyncMessage(msg);
            msg.recycle();
        }
    });
    /**
     * Marker records per gid; a list outlives its sessions until doRemoveMarkers drops it.
     */
    private HashMap<String, List<Marker>> markerMap = new HashMap<>(2);

    /**
     * Column-major 4x4 as android.opengl.Matrix reads it: the x axis maps onto -y and the y axis
     * onto x, a quarter turn in the view plane.
     */
    private float[] rotate90Matrix = new float[]{0.0f, -1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f};
    /**
     * Buffers reused on every projection update; finalMatrix is the very array handed to every
     * callback.
     */
    private float[] contentMatrix = new float[16];
    private float[] finalMatrix = new float[16];
    private boolean frontFacing = false;

    private ArManager() {
        ArEngine.getInstance().initialise(CachePath.path);
    }

    /**
     * One marker known for a gid: equality and hash use only path, name is the key reported to the
     * callback, and uid is the engine id or -1 while unregistered.
     */
    static class Marker {
        int uid = -1;
        String path;
        String name;

        Marker(String name, String path, int uid) {
            this.path = path;
            this.name = name;
            this.uid = uid;
        }

        public int hashCode() {
            return this.path.hashCode();
        }

        public boolean equals(Object obj) {
            return obj instanceof Marker && this.path.equals(((Marker) obj).path);
        }
    }

    /**
     * Packs the geometry and gid under one-letter keys that doStart reads back; the callback rides
     * along as obj2.
     */
    public void start(int viewWidth, int viewHeight, boolean frontFacing, int rotation, int[] viewPort, String gid, ArCallback callback) {
        Bundle bundle = new Bundle(5);
        bundle.putInt("w", viewWidth);
        bundle.putInt("h", viewHeight);
        bundle.putInt("r",rotation);
        bundle.putBoolean("f", frontFacing);
        bundle.putIntArray("v", viewPort);
        bundle.putString("g",gid);
        stateMachine.postLatest(PooledMessage.obtainWithObj2(1, bundle,callback));
    }

    /**
     * Takes effect only if gid is still the current session when doClose runs.
     */
    public void stop(String gid) {
        stateMachine.postLatest(PooledMessage.obtain(2,gid));
    }

    /**
     * The array itself travels in the message, not a copy.
     */
    public void processFrame(byte[] data) {
        stateMachine.post(PooledMessage.obtain(1000, data));
    }

    public void addMarkerFromConfig(String gId, String config) {
        stateMachine.post(PooledMessage.obtainWithObj2(1004, gId, config));
    }

    public void removeMarkers(String gId) {
        stateMachine.post(PooledMessage.obtain(1003, gId));
    }

    public void handleSyncMessage(PooledMessage msg) {
        switch (msg.what) {
            case 1:
                doStart((Bundle) msg.obj, (ArCallback) msg.obj2);
                break;
            case 2:
                doClose((String) msg.obj);
                break;
        }
    }

    /**
     * 1001 and 1002 carry gid in obj and a marker path in obj2; 1004 carries gid and a config
     * path.
     */
    public void handleAsyncMessage(PooledMessage msg) {
        switch (msg.what) {
            case 1000:
                doProcessFrame((byte[]) msg.obj);
                break;
            case 1001:
                doAddMarker((String) msg.obj,(String)msg.obj2);
                break;
            case 1002:
                doRemoveMarker((String) msg.obj,(String)msg.obj2);
                break;
            case 1003:
                doRemoveMarkers((String) msg.obj);
                break;
            case 1004:
                doAddMarkerFromConfig((String)msg.obj,(String)msg.obj2);
                break;
        }
    }

    /**
     * Closes the current gid before starting, so one session runs at a time. Example: with A
     * current, start of B stops the engine, clears A's callback and unloads every marker, then
     * starts the engine, installs B and loads B's markers through setCallback.
     */
    private void doStart(Bundle bundle,ArCallback callback) {
        String gid = bundle.getString("g");
        this.frontFacing = bundle.getBoolean("f");
        this.width = bundle.getInt("w");
        this.height = bundle.getInt("h");
        this.rotation = bundle.getInt("r");
        this.viewPort = bundle.getIntArray("v");
        if (TraceLog.enabled) {
            TraceLog.log("ARM","doStart , " + gid);
        }
        doClose(this.gid);
        ArEngine.getInstance().startRunning(this.width,this.height,null,0,this.frontFacing);
        this.projectionDirty = true;
        setCallback(gid,callback);
    }

    /**
     * Ignored unless gid is current and a session is running; after start A then start B, stop A
     * does nothing because B is current.
     */
    private void doClose(String gid) {
        if (isCurrentGid(gid) &&  isStarted()) {
            if (TraceLog.enabled) {
                TraceLog.log("ARM","doClose , " + gid);
            }
            ArEngine.getInstance().stopRunning();
            this.projectionDirty = true;
            clearCallback(gid);
        }
    }

    /**
     * Records the marker under gid even when gid is not current (uid -1), so checkMarkers can
     * register it once that gid starts; a path already listed is left untouched. The engine string
     * is the relative path prefixed with "nft;", the same form doLoadMarkers sends.
     */
    private void doAddMarker(String gid,String markerPath) {
        String relPath = FileUtils.buildRelativePath(CachePath.path, markerPath);
        if (TraceLog.enabled) {
            TraceLog.log("ARM","doAddMarker , g " + gid + " p " + relPath);
        }
        List<Marker> markers = this.markerMap.get(gid);
        if (markers == null) {
            markers = new ArrayList<>(5);
            this.markerMap.put(gid,markers);
        }
        Marker m = findMarker(markers,relPath);
        if (m == null) {
            int id = -1;
            if (isCurrentGid(gid)) {
                id = ArEngine.getInstance().addMarker("nft;" + relPath);
            }
            // name keeps the path as passed in and becomes the key in the callback's map, while
            // path holds the relative form used for matching.
            markers.add(new Marker(markerPath,relPath,id));
            this.hasMarkers = hasAnyLoadedMarker();
        }
    }

    /**
     * The engine loads every marker of the config at once; each returned uid is matched to a
     * record by the engine's pathname for it, so an already known marker just takes the new uid.
     */
    private void doAddMarkerFromConfig(String gid,String configPath) {
        if (gid == null || configPath == null) {
            return;
        }
        String relPath = FileUtils.buildRelativePath(CachePath.path,configPath);
        if (TraceLog.enabled) {
            TraceLog.log("ARM","doAddMarkerFromConfig , g " + gid + " c " + relPath);
        }
        // A null result (engine not initialised) or an empty one returns before anything is
        // recorded.
        int[] UIDs = ArEngine.getInstance().addMarkers(relPath);
        if (UIDs == null || UIDs.length == 0) {
            return;
        }
        List<Marker> markers = this.markerMap.get(gid);
        if (markers == null) {
            markers = new ArrayList<>(5);
            this.markerMap.put(gid,markers);
        }
        for (int UID : UIDs) {
            String path = ArEngine.getInstance().getMarkerPath(UID);
            Marker m = findMarker(markers,path);
            if (m == null) {
                m = new Marker(FileUtils.getRelativeSubPath(relPath,path),path,UID);
                markers.add(m);
            } else {
                m.uid = UID;
            }
            // For a gid that is not current, each freshly loaded marker is removed from the engine
            // again and kept with uid -1, so only the current gid's markers stay registered.
            if (!isCurrentGid(gid)) {
                ArEngine.getInstance().removeMarker(UID);
                m.uid = -1;
            }
        }
        this.hasMarkers = hasAnyLoadedMarker();
    }

    /**
     * Drops the record, then releases its engine id if it had one; hasMarkers is recomputed from
     * this gid's list alone.
     */
    private void doRemoveMarker(String gid,String markerPath) {
        String relPath = FileUtils.buildRelativePath(CachePath.path,markerPath);
        if (TraceLog.enabled) {
            TraceLog.log("ARM","doRemoveMarker , g " + gid + " mp " + relPath);
        }
        List<Marker> markers = this.markerMap.get(gid);
        if (markers == null || markers.size() == 0) {
            return;
        }
        Marker m = findMarker(markers,relPath);
        if (m != null) {
            markers.remove(m);
            if (m.uid >= 0) {
                ArEngine.getInstance().removeMarker(m.uid);
                m.uid = -1;
            }
        }
        this.hasMarkers = hasLoadedMarker(markers);
    }

    /**
     * Unloading must come first: once the list is removed its uids can no longer be found to
     * release.
     */
    private void doRemoveMarkers(String gid) {
        if (TraceLog.enabled) {
            TraceLog.log("ARM","doRemoveMarkers , g " + gid);
        }
        doUnloadMarkers(gid);
        markerMap.remove(gid);
    }

    private void doUnloadAllMarkers() {
        if (TraceLog.enabled) {
            TraceLog.log("ARM","doUnLoadAllMarkers  ");
        }
        Set<String> keys = markerMap.keySet();
        // doUnloadMarkers changes only uid fields, never the map's keys, so iterating the key set
        // while it runs is allowed.
        for (String gid : keys) {
            doUnloadMarkers(gid);
        }
        this.hasMarkers = false;
    }

    private void doUnloadMarkers(String gid) {
        if (TraceLog.enabled) {
            TraceLog.log("ARM","doUnLoadMarkers, g  " + gid);
        }
        List<Marker> markers = this.markerMap.get(gid);
        if (markers == null || markers.size() == 0) {
            return;
        }
        for(Marker m : markers) {
            if (m.uid >= 0) {
                ArEngine.getInstance().removeMarker(m.uid);
                m.uid = -1;
            }
        }
        this.hasMarkers = hasAnyLoadedMarker();
    }

    /**
     * Registers only markers with uid < 0, so a repeated call adds no duplicates; a failed add
     * leaves uid at -1, which the engine also returns when not initialised.
     */
    private void doLoadMarkers(String gid) {
        if (TraceLog.enabled) {
            TraceLog.log("ARM","doLoadMarkers, g  " + gid);
        }
        List<Marker> markers = this.markerMap.get(gid);
        if (markers == null || markers.size() == 0) {
            return;
        }
        for(Marker m : markers) {
            if (m.uid < 0) {
                m.uid = ArEngine.getInstance().addMarker("nft;" + m.path);
            }
        }
        this.hasMarkers = hasAnyLoadedMarker();
    }

    /**
     * Restores the marker rule after the gid or callback changes: with no session every marker is
     * unloaded, otherwise only the current gid's markers remain registered.
     */
    private void checkMarkers() {
        if (TraceLog.enabled) {
            TraceLog.log("ARM","checkMarkers ");
        }
        if (!isStarted()) {
            doUnloadAllMarkers();
        } else {
            Set<String> keys = this.markerMap.keySet();
            for(String gid : keys) {
                if (isCurrentGid(gid)) {
                    doLoadMarkers(gid);
                } else  {
                    doUnloadMarkers(gid);
                }
            }
        }
    }

    private Marker findMarker(List<Marker> markers, String path) {
        if (path == null || markers == null) {
            return null;
        }
        for(Marker m : markers) {
            if (StringUtils.isEqual(m.path,path)) {
                return m;
            }
        }
        return null;
    }

    private boolean hasAnyLoadedMarker() {
        Collection<List<Marker>> markerLists = this.markerMap.values();
        for (List<Marker> markers : markerLists) {
            if (hasLoadedMarker(markers)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A marker counts as loaded when uid >= 0; a null list counts as none.
     */
    private boolean hasLoadedMarker(List<Marker> markers) {
        boolean found = false;
        if (markers != null) {
            for (Marker m : markers) {
                if (m.uid >= 0) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Running means both callback and gid are set; setCallback and clearCallback change the two
     * together.
     */
    private boolean isStarted() {
        return this.callback != null && this.gid != null;
    }

    /**
     * A null gid never matches, so the doClose(this.gid) in the first doStart does nothing.
     */
    private boolean isCurrentGid(String gid) {
        return gid != null && StringUtils.isEqual(this.gid,gid);
    }

    private void setCallback(String gid,ArCallback callback) {
        if (TraceLog.enabled) {
            TraceLog.log("ARM","setCallback, gid " + gid);
        }
        this.callback = callback;
        this.gid = gid;
        checkMarkers();
    }

    private void clearCallback(String gid) {
        if (isCurrentGid(gid)) {
            if (TraceLog.enabled) {
                TraceLog.log("ARM","clearCallback, gid " + gid);
            }
            this.callback = null;
            this.gid = null;
            checkMarkers();
        }
    }

    private void notifyCallback(String gid,int[] viewPort,float[] projectMatrix,HashMap<String,float[]> markersTransformationMap) {
        if (isCurrentGid(gid) && this.callback != null) {
            this.callback.onMarkersUpdated(viewPort,projectMatrix,markersTransformationMap);
        }
    }


    /**
     * The projection is updated first so that dispatchMarkers, which bails while projectionDirty
     * is set, can report on this same frame; without a session or a loaded marker the frame never
     * reaches the engine.
     */
    private void doProcessFrame(byte[] data) {
        updateProjectionMatrix();
        // Process frame.
        if (isStarted() && this.hasMarkers) {
            if (ArEngine.getInstance().acceptFrame(this.width, this.height, 0,this.frontFacing,data)) {
                dispatchMarkers(this.viewPort);
            }
        }
    }

    /**
     * Only loaded, visible markers of the current gid get an entry, keyed by Marker.name; an empty
     * map is still sent.
     */
    private void dispatchMarkers(int[] viewPort) {
        if (this.projectionDirty) {
            return;
        }
        List<Marker> markers = this.markerMap.get(this.gid);
        if (markers == null) {
            return;
        }
        HashMap<String,float[]> markersTransformationMap = new HashMap<> (5);
        for (Marker m : markers) {
            if (m.uid >= 0 && ArEngine.getInstance().isMarkerVisible(m.uid)) {
                markersTransformationMap.put(m.name,ArEngine.getInstance().getMarkerTransform(m.uid));
            }
        }
        notifyCallback(this.gid,viewPort,this.finalMatrix,markersTransformationMap);
    }


    /**
     * Returns with the flag still set when the engine has no projection yet, so the next frame
     * retries. Otherwise finalMatrix = content × projection, content being rotate90Matrix or
     * identity, scaled by -1 on flipped axes. Example: ROTATION_180 with a back camera sets
     * rotate, flipV and flipH, so content is rotate90Matrix scaled by (-1, -1, 1).
     */
    private void updateProjectionMatrix() {
        if (projectionDirty) {
            float[] arProjectMatrix = ArEngine.getInstance().getProjectionMatrix();
            if (arProjectMatrix == null) {
                return;
            }
            boolean gContentRotate90;
            boolean gContentFlipV;
            boolean gContentFlipH;
            // Apply the device orientation and camera mirroring settings to the
            // GL view frustum, so that everything is drawn right way up.
            if (rotation == Surface.ROTATION_0) {
                gContentRotate90 = true;
                gContentFlipV = false;
                gContentFlipH = frontFacing;
            } else if (rotation == Surface.ROTATION_90) {
                gContentRotate90 = false;
                gContentFlipV = false;
                gContentFlipH = frontFacing;
            } else if (rotation == Surface.ROTATION_180) {
                gContentRotate90 = true;
                gContentFlipV = true;
                gContentFlipH = frontFacing ? false : true;
            } else if (rotation == Surface.ROTATION_270) {
                gContentRotate90 = false;
                gContentFlipV = true;
                gContentFlipH = frontFacing ? false : true;
            } else {
                gContentFlipH = false;
                gContentFlipV = false;
                gContentRotate90 = false;
            }
            // Build the content model matrix.
            // Incorporate gContentRotate90, gContentFlipV, and gContentFlipH.
            float[] t = contentMatrix;
            if (gContentRotate90) {
                System.arraycopy(this.rotate90Matrix, 0, t, 0, 16);
            } else {
                Matrix.setIdentityM(t, 0);
            }
            if (gContentFlipH || gContentFlipV) {
                Matrix.scaleM(t, 0, gContentFlipH ? -1 : 1, gContentFlipV ? -1 : 1, 1);
            }
            Matrix.multiplyMM(this.finalMatrix, 0, t, 0, arProjectMatrix, 0);
            projectionDirty = false;
        }
    }

    /**
     * Null until the engine's initialise has succeeded.
     */
    public static String getResourcesPath() {
        return ArEngine.getInstance().getResourcesPath();
    }

    /**
     * Called from dispatchMarkers with the stored viewport, the shared finalMatrix array and a
     * fresh map of marker name to engine transform.
     */
    public interface ArCallback {
        void onMarkersUpdated(int[] viewPort,float[] projectMatrix, HashMap<String,float[]> markersTransformationMap);
    }
}
