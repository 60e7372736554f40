/*
 * Shows the AR camera and render view. Camera frames come in through a 1x1 SurfaceView and are
 * passed to the native engine, while a full-screen GLSurfaceView draws with the renderer. Every
 * onResume builds a new camera surface but reuses the GL view if it still exists. pause removes
 * the camera surface and resets the shared CameraManager, and onStop drops the GL view so the next
 * resume creates a new one. A camera failure shows a toast and finishes the host activity.
 */
package com.tmall.wireless.misar.ui;

import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.tmall.wireless.misar.render.ARDrawEngine;
import com.tmall.wireless.misar.render.ARDrawResult;
import com.tmall.wireless.ui.widget.TMToast;

import unnamed.AppResourceIds;
import unnamed.ArRenderer;
import unnamed.CameraConfig;
import unnamed.CameraManager;
import unnamed.CameraSurfaceCallback;
import unnamed.Logger;

public class ARShaderFragment extends Fragment {

	private SurfaceView mCameraSurface;

	private FrameLayout mShaderWarpper;

	private GLSurfaceView mGLSurfaceView;

	private ArRenderer mGLRender;
	
	private CameraSurfaceCallback mCallback;

	private CameraConfig mCameraExtraData;

	private static final String TAG = "ShaderFragment";

	/**
	 * Set by an explicit pause() call and cleared in onResume, so a pause() followed by the system
	 * onPause tears things down only once.
	 */
	private boolean mCalledPause = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initCameraParam();
		mGLRender = new ArRenderer();
		mCallback = new CameraSurfaceCallback(getActivity().hashCode());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View shaderLayout = inflater.inflate(
				AppResourceIds.LayoutIds.misar_fragment_shader, null);
		mShaderWarpper = (FrameLayout) shaderLayout
				.findViewById(AppResourceIds.ViewIds.shader_warpper_layout);
		return shaderLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
		mCalledPause = false;
		try {
			// Clears the shared tracking result so data from before the pause is not carried into
			// the new session.
			ARDrawResult.getInstance().cleanContent();
			CameraManager.getInstance().setExtraData(mCameraExtraData);
			mCameraSurface = new SurfaceView(getActivity());
			mCameraSurface.getHolder().addCallback(mCallback);
			// The camera preview needs a surface to attach to. Keeping it at 1x1 leaves the
			// visible output to the full-size GL view.
			mShaderWarpper.addView(mCameraSurface, new ViewGroup.LayoutParams(1, 1));
			// The GL view is created only when absent. After pause() alone it is reused; after
			// onStop or releaseResource it is rebuilt here.
			if (mGLSurfaceView == null) {
				mGLSurfaceView = new GLSurfaceView(getActivity());
				mGLSurfaceView.setRenderer(mGLRender);
				mShaderWarpper.addView(mGLSurfaceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			mGLSurfaceView.onResume();

		} catch (final Exception e) {
			Logger
					.error(TAG, "View ADD Error !");
			cameraSupportError();
		}

	}

	/**
	 * Public so the host can pause before the system does. The GL thread is paused first, then the
	 * camera surface is detached and removed, then the camera manager is reset.
	 */
	public void pause() {
		mCalledPause = true;
		if (mGLSurfaceView != null) {
			mGLSurfaceView.onPause();
		}
		if (mCameraSurface != null) {
			mCameraSurface.getHolder().removeCallback(mCallback);
			mShaderWarpper.removeView(mCameraSurface);
			mCameraSurface = null;
		}
		CameraManager.getInstance().reset();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (!mCalledPause) {
			pause();
		}
	}

	/**
	 * Removing and nulling the GL view here makes the next onResume create a fresh one.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (mGLSurfaceView != null) {
			mShaderWarpper.removeView(mGLSurfaceView);
			mGLSurfaceView = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseResource();
	}

	private void initCameraParam() {
		mCameraExtraData = new CameraConfig();
		mCameraExtraData.setFrameRate(30);
		mCameraExtraData.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		mCameraExtraData.setScale(1.3333334F, 400);
	}

	@SuppressWarnings("deprecation")
	public void changeFace() {
		if (mGLSurfaceView != null) {
			mGLSurfaceView.onPause();
		} else {
			cameraSupportError();
		}
		CameraManager.getInstance().switchCamera();
		initCameraPreview();
		if (mGLSurfaceView != null) {
			mGLSurfaceView.onResume();
		} else {
			cameraSupportError();
		}
	}

	private void initCameraPreview() {
		// The mirror flag is true exactly when the back camera is not in use. A failed native init
		// reports the error, but the preview setup below is still attempted.
		if (!ARDrawEngine.nativeVideoInit(
				CameraManager.getInstance().previewWidth,
				CameraManager.getInstance().previewHeight,
				CameraManager.getInstance().selectedCamera,
				!CameraManager.getInstance().useBackCamera)) {
			Logger.error(TAG,
					"Init camera error");
			cameraSupportError();
		}
		try {
			CameraManager.getInstance().camera.setPreviewDisplay(mCameraSurface
					.getHolder());
			CameraManager.getInstance().startPreview(new Camera.PreviewCallback() {

				@Override
				public void onPreviewFrame(final byte[] data,
						final Camera camera) {
					ARDrawEngine.nativeVideoFrame(data);
					// Returns the frame buffer to the camera's callback-buffer queue so the camera
					// can fill it again.
					camera.addCallbackBuffer(data);
				}
			});
			CameraManager.getInstance().camera.startPreview();
		} catch (final Exception e) {
			cameraSupportError();
		}
	}
	@SuppressWarnings("deprecation")
	private void releaseResource() {
		if (mGLSurfaceView != null) {
			mGLSurfaceView.onPause();
			mShaderWarpper.removeView(mGLSurfaceView);
			mGLSurfaceView = null;
		}
		if (mCameraSurface != null) {
			mCameraSurface.getHolder().removeCallback(mCallback);
			mShaderWarpper.removeView(mCameraSurface);
			mCameraSurface = null;
		}
		mCameraExtraData = null;
		mCallback = null;
		mCameraSurface = null;
		mGLRender = null;
		mGLSurfaceView = null;
	}

	/**
	 * When the fragment is detached, getActivity is null, so only a log entry is written.
	 */
	private void cameraSupportError() {
		if (getActivity() != null) {
			TMToast.makeText(
					getActivity(),
					"摄像头打开失败\n"
							+ "请关闭可能占用摄像头的应用",
					Toast.LENGTH_SHORT).show();
			getActivity().finish();
		} else {
			Logger.error(TAG,
					"UNESCAPED ERROR ! cameraSupportError FAILED");
		}
	}
}
