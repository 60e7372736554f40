/*
 * Wraps the native AR interface in one lazily created instance. initialise must succeed once
 * before anything else acts: it needs the native libraries loaded, starts the native AR system,
 * stores the resources path, creates that directory if it is missing and points the native side at
 * it. Until then each query returns its default (null, -1 or false) and each command does nothing.
 * After success, further initialise calls return true without repeating the work.
 */
package unnamed;

import com.telmemex.tmall.ear.ar.NativeInterface;

import java.io.File;

class ArEngine {
    /**
     * Read once, when the class initialises and never reassigned, so the native libraries must
     * already be loaded when ArEngine is first touched.
     */
    private static boolean nativeLoaded = false;
    private static boolean initialised = false;
    private static ArEngine instance = null;

    private String resourcesPath;

    static {
        nativeLoaded = NativeInterface.isNativeLoaded();
    }

    private ArEngine() {

    }

    public static ArEngine getInstance() {
        if (instance == null) {
            instance = new ArEngine();
        }
        return instance;
    }

    public String getResourcesPath() {
        return initialised ? resourcesPath : null;
    }

    /**
     * Returns false if the libraries were not loaded or native start-up fails; initialised then
     * stays false, so a later call tries again.
     */
    public boolean initialise(String resourcesDirectoryPath) {
        boolean success = true;
        if(!initialised) {
            if(nativeLoaded) {
                if (NativeInterface.arwInitialiseAR()) {
                    String versionString = NativeInterface.arwGetARToolKitVersion();
                    new StringBuilder().append("initialiseNative(): ARToolKit version: ").append(versionString).toString();
                    resourcesPath = resourcesDirectoryPath;
                    File resourcesDirectory = new File(resourcesDirectoryPath);
                    if(!resourcesDirectory.exists()) {
                        resourcesDirectory.mkdirs();
                    }
                    // The directory is created before the native side is pointed at it.
                    NativeInterface.arwChangeToResourcesDir(resourcesPath);
                    initialised = true;
                } else {
                    success = false;
                }
            } else {
                success = false;
            }
        }
        return success;
    }

    public boolean startRunning(int videoWidth, int videoHeight,String cameraParaPath,int cameraIndex,boolean cameraIsFrontFacing) {
        // Returns false without calling native code until initialise has succeeded.
        return initialised && NativeInterface.arwStartRunning("-format=NV21",
                cameraParaPath,10.0f,1.0f * 10 *1000);
    }

    public float[] getProjectionMatrix() {
        return !initialised ? null : NativeInterface.arwGetProjectionMatrix();
    }

    public String getMarkerPath(int UID) {
        return !initialised ? null : NativeInterface.arwGetNFTMarkerPathname(UID);
    }

    public int[] addMarkers(String datPath) {
        return !initialised ? null :NativeInterface.arwAddMarkers(datPath);
    }

    public int addMarker(String cfg) {
        return !initialised ? -1 : NativeInterface.arwAddMarker(cfg);
    }

    public void removeMarker(int UID) {
        if (!initialised) {
            return;
        }
        NativeInterface.arwRemoveMarker(UID);
    }

    public boolean isMarkerVisible(int markerUID) {
        return !initialised ? false : NativeInterface.arwQueryMarkerVisibility(markerUID);
    }

    public float[] getMarkerTransform(int markerUID) {
        return !initialised ? null : NativeInterface.arwQueryMarkerTransformation(markerUID);
    }

    public boolean acceptFrame(int frameWidth, int frameHeight,int cameraIndex,boolean cameraIsFrontFacing,byte[] frame) {
        // The ternary binds loosest, so the whole conjunction is its condition: a null frame skips
        // every native call, and the AR update runs only after the image is accepted and captured,
        // its result being what the caller gets.
        return initialised && frame != null &&
                NativeInterface.arwAcceptVideoImage(frame, frameWidth, frameHeight, cameraIndex, cameraIsFrontFacing) &&
                NativeInterface.arwCapture() ?
                NativeInterface.arwUpdateAR() : false;
    }

    public void stopRunning() {
        if (!initialised) {
            return;
        }
        NativeInterface.arwStopRunning();
    }
}
