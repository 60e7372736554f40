/*
 * Declares the AR engine's native entry points. Any of them throws UnsatisfiedLinkError until
 * loadNativeLibraries has loaded the library at ArFiles.tidaSoPath. Callers can check
 * isNativeLoaded first to avoid that.
 */
package com.telmemex.tmall.ear.ar;

import unnamed.ArFiles;

/**
 * The ARToolKit wrapper of libTidaAR.so, which SoPrepareManager unzips from MisAR.zip.
 */
public class NativeInterface {
    /**
     * Starts false. Only a successful System.load sets it to true.
     */
    private static boolean loaded = false;

    /** Loads the unzipped library by its path; a missing library leaves the natives unloaded. */
    public static void loadNativeLibraries() {
        try {
            System.load(ArFiles.tidaSoPath);
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            // A failed load also resets the flag after an earlier success, so the flag reflects
            // only the most recent attempt.
            loaded = false;
        }
    }

    public static boolean isNativeLoaded() {
        return loaded;
    }

    public static native boolean arwInitialiseAR();

    public static native String arwGetARToolKitVersion();

    public static native boolean arwChangeToResourcesDir(String resourcesDirectoryPath);

    public static native boolean arwStartRunning(String vconf, String cparaName, float nearPlane, float farPlane);

    public static native boolean arwStopRunning();

    public static native float[] arwGetProjectionMatrix();

    public static native int[] arwAddMarkers(String datPath);

    public static native int arwAddMarker(String cfg);

    public static native boolean arwRemoveMarker(int markerUID);

    public static native String arwGetNFTMarkerPathname(int markerUID);

    public static native boolean arwQueryMarkerVisibility(int markerUID);

    public static native float[] arwQueryMarkerTransformation(int markerUID);

    public static native boolean arwAcceptVideoImage(byte[] image, int width, int height, int cameraIndex, boolean cameraIsFrontFacing);

    public static native boolean arwCapture();

    public static native boolean arwUpdateAR();
}
