/*
 * Camera makeup screen that opens the front camera in onCreate. On view creation it builds a GLES
 * 2 GLSurfaceView driven by ShaderRenderer and starts the chosen RenderState. Each render event
 * reaches realCosmeticByVideo, which runs the native engine and fills the luma and chroma buffers
 * the renderer uploads. Callers use initMagicMirror before the view exists, then setAlgorithmsFile
 * to load the face model, then makeup to choose models. A camera failure shows a toast, finishes
 * the activity and sets mCameraError so later lifecycle steps skip camera and engine work.
 */
package com.tmall.wireless.magicmirror.render.ui;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.tmall.wireless.magicmirror.render.beautyengine.BeautifyEngine;
import com.tmall.wireless.ui.widget.TMToast;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

import unnamed.CameraManager;
import unnamed.ErrorListener;
import unnamed.MagicMirrorResource;
import unnamed.MakeupItem;
import unnamed.MakeupUtils;
import unnamed.ShaderRenderer;
import unnamed.SurfaceCallback;

public final class ShaderFragment extends Fragment{
	private static final String TAG = "ShaderFragment";
    /**
     * The category RenderState checks before forwarding a frame.
     */
    public static final int EVENT_KEY_RENDER = 2;

    private String mAlgorithmsFile;
    private List<MakeupItem> mMakeupModels;
    private ErrorListener mListener;
    private SurfaceView hole;
    private ShaderRenderer render;
	private GLSurfaceView surfaceView;
	private SurfaceHolder.Callback callback;
    /**
     * DYNAMIC unless initMagicMirror replaces it.
     */
    public RenderState mCurrentState = RenderState.DYNAMIC;
    private float[] mWeights;
    /**
     * Set by makeup and cleared after the next parameter upload on the render path.
     */
    private boolean mDirty = false;
    private boolean hasFaceModel = false;
    /**
     * True once the rotation has been sent for the current camera; changeCamera clears it so the
     * new facing gets its own rotation.
     */
    private boolean initMakeUp;
    /**
     * The first onResume follows onCreate, which already opened the camera, so only later resumes
     * rebuild the preview.
     */
    private boolean isFirstIn = true;
    private boolean mCameraError = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	if (!CameraManager.getInstance().openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)) {
    		mCameraError = true;
    		cameraSupportError();
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		ViewGroup mViewContainer = null;
		// With a camera error the view is null, since cameraSupportError has already asked the
		// activity to finish.
		if (!mCameraError) {
			mViewContainer = (ViewGroup) View.inflate(getActivity(), MagicMirrorResource.layout.magic_mirror_fragment_shader, null);
			final View view = View.inflate(getActivity(), MagicMirrorResource.layout.magic_mirror_fragment_shader_dynamic, null);

			surfaceView = ((GLSurfaceView)view.findViewById(MagicMirrorResource.id.glsv));
			surfaceView.setEGLContextClientVersion(2);

			render = new ShaderRenderer(getActivity(), this);
			surfaceView.setRenderer(render);
			// Frames are drawn only when onPreviewFrame calls requestRender, so one draw happens
			// per preview frame.
			surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

			callback = new SurfaceCallback(surfaceView , render);
			hole = (SurfaceView) view.findViewById(MagicMirrorResource.id.hole);
			hole.getHolder().addCallback(callback);

			mViewContainer.addView(view);

			// Runs after the views exist; set the mode through initMagicMirror before this point for it
			// to apply.
			mCurrentState.start(this);
		}
		return mViewContainer;
	}

    @Override
	public void onResume() {
		super.onResume();
		if (isFirstIn) {
			isFirstIn = false;
			return;
		}

		if (!CameraManager.getInstance().isAvailable()) {
			cameraSupportError();
		} else {
			// 后退重新出现时唤醒摄像头
			try {
				// onPause released the camera, so the preview display and callback are attached
				// again here.
				CameraManager.getInstance().camera.setPreviewDisplay(hole.getHolder());
				CameraManager.getInstance().startPreview(new Camera.PreviewCallback() {

		            @Override
		            public void onPreviewFrame(byte[] data, Camera camera) {
		            	// Each frame is converted, handed to the renderer, queued for one draw,
		            	// and then released back to CameraManager.
		            	render.setFrame(CameraManager.getInstance().toFrame(data));
		            	surfaceView.requestRender();
		            	CameraManager.getInstance().releaseFrame();
		            }

		        });
				render.setFlipped(false);
				CameraManager.getInstance().camera.startPreview();
			} catch (IOException e) {
				e.toString();
				cameraSupportError();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (!mCameraError) {
			if (CameraManager.getInstance().camera != null) {
				CameraManager.getInstance().camera.stopPreview();
				CameraManager.getInstance().camera.setPreviewCallback(null);
				// Releasing on pause lets other apps use the camera; the shared field is nulled so
				// later code sees no camera.
				CameraManager.getInstance().camera.release();
				CameraManager.getInstance().camera = null;
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (!mCameraError) {
			CameraManager.getInstance().releaseCamera();		
			if(render != null){
				render.release();
			}
			
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!mCameraError) {
			// Native teardown waits for onDestroy because the view may be recreated without the
			// fragment being destroyed.
			BeautifyEngine.release();
		}
	}

	/**
	 * The listener receives the errors from setAlgorithmsFile and from parameter upload, so set it
	 * before those calls or the errors are dropped.
	 */
	public void initMagicMirror(RenderState mode, ErrorListener listener) {
        mCurrentState = mode;
        mListener = listener;
    }

    /**
     * The path is stored on every call, but the model is loaded only once. After a success, later
     * calls do not reload it, and an empty path loads nothing.
     */
    public void setAlgorithmsFile(String filePath) {
        mAlgorithmsFile = filePath;
        
        if (!MakeupUtils.isPathEmpty(filePath)) {
			if(!hasFaceModel){
		        boolean success = initFaceModel(filePath, CameraManager.getInstance().previewWidth,
		        		CameraManager.getInstance().previewHeight);
		        if (!success) {
		            if (mListener != null) {
		                mListener.onError("error", "");
		            }
		        } else {
		            hasFaceModel = true;
		        }
			}
		}
    }

    public Bitmap getMakeupImage() {
    	return render.getBitmap();
	}



    /**
     * Only records the list; the native upload happens on the next render event in
     * realCosmeticByVideo.
     */
    public void makeup(List<MakeupItem> makeupModleList) {
        mMakeupModels = makeupModleList;
        mDirty = true;
	}

    public List<MakeupItem> getMakeupModels() {
		return mMakeupModels;
	}
    /**
     * Toggles between the two modes. end resets CameraManager before the other mode's start runs.
     */
    public void changeState(){
        mCurrentState.end();

        mCurrentState = mCurrentState == RenderState.STATIC ? RenderState.DYNAMIC : RenderState.STATIC;

        mCurrentState.start(this);
    }
	
	/**
	 * Unlike destory, this runs even after a camera error.
	 */
	public void destorySharer() {
		CameraManager.getInstance().releaseCamera();	
		BeautifyEngine.release();
	}

    /**
     * On success the preview is rebuilt like in onResume. Clearing initMakeUp makes the next
     * render event send the rotation for the new camera.
     */
    public void changeCamera() {
    	if (!CameraManager.getInstance().switchCamera()) {
    		cameraSupportError();
		} else {
			try {
				CameraManager.getInstance().camera.setPreviewDisplay(hole.getHolder());
				CameraManager.getInstance().startPreview(new Camera.PreviewCallback() {

		            @Override
		            public void onPreviewFrame(byte[] data, Camera camera) {
		            	render.setFrame(CameraManager.getInstance().toFrame(data));
		            	surfaceView.requestRender();
		            	CameraManager.getInstance().releaseFrame();
		            }

		        });
				render.reset();
				initMakeUp = false;
				render.setFlipped(false);
				CameraManager.getInstance().camera.startPreview();
				

			} catch (IOException e) {
				e.printStackTrace();
				cameraSupportError();
			}
		}
    	
	}
    
	/**
	 * Runs in three steps on each render event: send the rotation once, upload makeup parameters
	 * when dirty, then fill the buffers.
	 */
	public void realCosmeticByVideo(int width,
			int height, byte[] first, byte[] second,
			ByteBuffer luma, ByteBuffer chroma) {
		// Needs the face model from setAlgorithmsFile; until then frames pass through unchanged.
		if (!initMakeUp && hasFaceModel) {
        	initMakeUp();
        	initMakeUp = true;
       	
        }
		
		// The upload waits for initMakeUp so the rotation is set first.
		if (mDirty && initMakeUp) {
            final List<MakeupItem> models = getMakeupModels();
            mWeights = MakeupUtils.computeWeights(models);
            boolean success = BeautifyEngine.applyCosmeticParam(MakeupUtils.getModelPaths(models), models.size());
            if (!success && mListener != null) {
                mListener.onError("error", "");
            }
            // Cleared even when the upload failed, so a failing list is reported once rather than
            // on every frame.
            mDirty = false;
        }

		// 用于返回端上处理过的局部美颜的数据
        if (initMakeUp && mWeights != null) {
        	// mWeights stays null until the first dirty pass, so frames are copied unchanged
        	// before makeup is first called. The frame is a luma plane of width*height bytes
        	// followed by a chroma plane of half that; for 640x480 that is 307200 plus 153600
        	// bytes. After put advances each buffer, position(0) rewinds it for the reader.
        	// Calling position through Buffer keeps the call bound to Buffer.position(int).
        	BeautifyEngine.applyCosmeticToVideo(first, width,
    				height, mWeights, mWeights.length, second);
			((Buffer) luma.put(second, 0, width * height)).position(0);
        	((Buffer) chroma.put(second, width * height, width * height / 2)).position(0);
		} else {
			// 未美颜时直接拷贝原始数据
        	((Buffer) luma.put(first, 0, width * height)).position(0);
        	((Buffer) chroma.put(first, width * height, width * height / 2)).position(0);
		}
	}
	
	/**
	 * Combines the camera release of onDestroyView with the engine release of onDestroy and also
	 * frees CameraManager's buffers.
	 */
	public void destory() {
		if (!mCameraError) {
	        CameraManager.getInstance().releaseCamera();
	        CameraManager.getInstance().releaseBuffers();
	        BeautifyEngine.release();
		}
	}
	
	private void initMakeUp() {
    	// The front camera gets 90 and the back camera 270.
    	if (CameraManager.getInstance().isFrontFacing()) {
    		BeautifyEngine.setRotation(90);
		} else {
			BeautifyEngine.setRotation(270);
		}
    	
    }
	
	private boolean initFaceModel(final String fileFaceAllData, final int mPreviewWidth, final int mPreviewHeight) {
		return BeautifyEngine.loadFaceModel(fileFaceAllData, mPreviewWidth, mPreviewHeight);
	}

    private void cameraSupportError() {
    	// When the fragment is detached there is no activity, so neither the toast nor the finish
    	// happens.
    	if (getActivity() != null) {
			// The activity is closed after the message.
			TMToast.makeText(getActivity(), "摄像头打开失败\n请关闭可能占用摄像头的应用", Toast.LENGTH_SHORT).show();
			getActivity().finish();
		}
    }
    

}
