/*
 * Static Java bridge to a native face-makeup engine. loadLibraries must succeed before any other
 * method is called, because every other method ends in a native method bound from those libraries.
 * ShaderFragment calls them in this order: loadFaceModel with the model data and preview size,
 * then setRotation, then applyCosmeticParam, then applyCosmeticToVideo once per frame, and release
 * at teardown.
 */
package com.tmall.wireless.magicmirror.render.beautyengine;

import android.graphics.Bitmap;
import android.util.Log;

public class BeautifyEngine {

	/**
	 * Loads face_cosmetic before beautify and returns false with a log line instead of throwing.
	 * If only the second library fails, the first stays loaded.
	 */
	public static boolean loadLibraries() {
			boolean success = false;
            try {
            	System.loadLibrary("face_cosmetic");
                System.loadLibrary("beautify");
                success = true;
            } catch (UnsatisfiedLinkError error) {
            	Log.i("Test", "error is " + error.toString());
                Log.e("Test", "Failed to load libface_cosmetic.so and libbeautify.so");
            }
            return success;
	}

	private static boolean libraryLoaded = false;

	/**
	 * Every public entry point except loadLibraries is synchronized on the class, so calls from
	 * the UI thread and the render thread never overlap inside the native engine.
	 */
	public synchronized static void release(){
		destroy();
	}
	/**
	 * The preview size given here is the one ShaderFragment reads from CameraManager, so the
	 * camera must already be open.
	 */
	public synchronized static boolean loadFaceModel(String params,int camera_preview_width, int camera_preview_height) {
		return initFaceModel(params,camera_preview_width,  camera_preview_height);
	}

	/**
	 * paramsSize is the number of makeup models; ShaderFragment passes MakeupUtils' path string
	 * for the list and the list size.
	 */
	public synchronized static boolean applyCosmeticParam(String faceParams, int paramsSize) {
		return setCosmeticParam(faceParams, paramsSize);
	}

	/**
	 * The output goes into result, not a return value. The caller owns result, and ShaderFragment
	 * reads width*height*3/2 bytes back from it.
	 */
	public synchronized static void applyCosmeticToVideo(byte[] data, int camera_preview_width,
			int camera_preview_height, float[] faceParams, int paramsSize,byte[] result) {
		realCosmeticByVideo2(data, camera_preview_width,
				camera_preview_height, faceParams, paramsSize,result);
	}

	/**
	 * ShaderFragment passes 90 for the front camera and 270 for the back camera.
	 */
	public synchronized static void setRotation(int rotate){
	    setRotate(rotate);
	}

    private static native boolean initFaceModel(String faceAllData,int camera_preview_width, int camera_preview_height);
    private static native BeautifyResult staticCosmeticByImage(Bitmap bm,int camera_preview_width, int camera_preview_height, float[] faceParams,int paramsSize);
    private static native BeautifyResult realCosmeticByVideo(byte[] data,int camera_preview_width, int camera_preview_height, float[] faceParams,int paramsSize); 
    private static native void realCosmeticByVideo2(byte[] data,int camera_preview_width, int camera_preview_height, float[] faceParams,int paramsSize,byte[] result);
    private static native boolean setCosmeticParam(String path, int len);
    private static native void destroy();
    private static native boolean setRotate(int rotate);
}
