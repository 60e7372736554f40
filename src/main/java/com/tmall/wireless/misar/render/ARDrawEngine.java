/*
 * Exposes the native AR drawing engine as static JNI methods, plus a helper that loads the native
 * library from a file path. loadSo must succeed before any native method is called; until the
 * library is linked, each call throws UnsatisfiedLinkError.
 */
package com.tmall.wireless.misar.render;

import android.content.Context;

/**
 * Native entry points of the AR drawing engine.
 */
public class ARDrawEngine {

    /**
     * Returns true only when System.load completes. A link failure is swallowed and reported as
     * false, so callers must check the result. A SecurityException, or a NullPointerException for
     * a null path, is not caught and propagates.
     */
    public static boolean loadSo(String path) {
        boolean loadSo = false;
        try {
            System.load(path);
            loadSo = true;
        } catch (UnsatisfiedLinkError ignore) {
        }
        return loadSo;
    }

    public static native void nativeSurfaceCreated();

    public static native void nativeSurfaceChanged(final int w, final int h);

    public static native boolean nativeDrawFrame(ARDrawResult drawResult);

    public static native boolean nativeBackPressed();

    public static native boolean nativeDestroy();

    public static native boolean nativeVideoInit(int videoWidth,
                                                 int videoHeight, int cameraFacing, boolean mirror);

    public static native void nativeVideoFrame(byte[] frameData);

    public static native boolean nativeResume(boolean watermarkOnly);

    public static native boolean nativePause();

    public static native boolean nativeCreate(Context context);

    public static native void nativeDisplayParametersChanged(int orientation,
                                                             int dpi);

    public static native boolean nativeLoadMarkers(int showMode);

}
