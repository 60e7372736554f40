/*
 * Camera preview surface that sizes itself from the camera's output size and the display rotation.
 * The constructor picks a preview size from the config and ties the surface lifecycle to a
 * CameraManager2: creating the surface attaches it and starts preview, and destroying it closes
 * the camera. The manager's callbacks pass frames and session start and stop to the
 * ArSessionListener, together with viewPort, the on-screen rectangle worked out in onMeasure.
 * updateConfig and setWindowRotation change the stored size and request a new layout through
 * requestLayoutAsync.
 */
package com.tmall.wireless.face.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Arrays;

import unnamed.ArSessionListener;
import unnamed.CameraConfig2;
import unnamed.CameraManager2;
import unnamed.CameraUtils;
import unnamed.RequestLayoutTask;

@SuppressLint("ViewConstructor")
public class CCPreview extends SurfaceView {

    public CameraManager2 CSMachine;
    public SurfaceHolder surfaceHolder;
    private CameraConfig2 config;

    private int rotation;
    private int viewW, viewH;
    private int fixedW, fixedH;
    /**
     * On-screen preview rectangle {left, top, width, height}; the listener receives this same
     * array, so it sees later onMeasure updates.
     */
    public int[] viewPort = new int[4];

    public CCPreview(Context context, final ArSessionListener eventListener, CameraConfig2 cameraConfig) {
        super(context);

        this.config = cameraConfig;
        // Rotation must be set before setViewSize below, because setViewSize decides whether to
        // swap width and height from it.
        setWindowRotation(cameraConfig.rotation);

        CameraUtils.init();
        //根据用户配置选取相机预览的输出尺寸
        Camera.Size size = CameraUtils.findPreviewSize(cameraConfig.type == Camera.CameraInfo.CAMERA_FACING_FRONT, cameraConfig.width, cameraConfig.height);
        if (size != null) {
            //根据相机预览输出尺寸设置显示尺寸
            setViewSize(size.width, size.height);
        }

        //添加view生命周期回调，此处只监听view创建与销毁
        getHolder().addCallback(new SurfaceHolder.Callback() {

            @SuppressLint("NewApi")
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                CSMachine.setPreviewDisplay(holder);
                CSMachine.startPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
                CSMachine.closeCamera();
            }
        });

        //相机状态机
        CSMachine = new CameraManager2(new CameraManager2.CameraListener() {
            int vWidth;
            int vHeight;
            int faceType;
            // Rotation captured at camera start; onFrame keeps reporting this value until the
            // camera starts again.
            int cRotation;

            //相机回调图像数据
            @Override
            public void onFrame(byte[] data) {
                //数据交由算法层处理
                eventListener.onFrame(viewPort, vWidth, vHeight, cRotation,
                        faceType == Camera.CameraInfo.CAMERA_FACING_FRONT, data);
            }

            //记录当前相机配置的状态
            @Override
            public void onCameraStarted(int viewW, int viewH, int cameraId, int fps) {
                vWidth = viewW;
                vHeight = viewH;
                faceType = cameraId;
                cRotation = rotation;
                eventListener.onSessionStarted(CCPreview.this.viewPort, vWidth, vHeight, cRotation, faceType == Camera.CameraInfo.CAMERA_FACING_FRONT);
            }

            @Override
            public void onCameraStopped() {
                eventListener.onSessionStopped();
            }

        }, cameraConfig.copy());
    }

    public void updateConfig(CameraConfig2 newConfig) {
        int changedFields = config.applyChanges(newConfig);
        if (changedFields == 0) {
            return;
        }
        // applyChanges returns a bitmask of changed fields; bits 1 and 4 re-pick the preview size
        // and bit 8 updates the rotation.
        if ((changedFields & 4) != 0 || (changedFields & 1) != 0) {
            // 根据相机（可用）预览输出尺寸设置显示尺寸
            Camera.Size size = CameraUtils.findPreviewSize(config.type == Camera.CameraInfo.CAMERA_FACING_FRONT, config.width, config.height);
            if (size != null) {
                setViewSize(size.width, size.height);
            }
        }
        // Runs after setViewSize, which used the old rotation, so a parity change swaps the
        // result: 1280x720 set under rotation 0 gives 720x1280, and a move to 1 swaps it back to
        // 1280x720, as ROTATION_90 would.
        if ((changedFields & 8) != 0) {
            setWindowRotation(config.rotation);
        }
        CSMachine.updateConfig(newConfig);
    }

    public void open() {
        CSMachine.startPreview();
        CSMachine.updateConfig(config);
        // surfaceHolder is non-null only between surfaceCreated and surfaceDestroyed.
        CSMachine.setPreviewDisplay(surfaceHolder);
    }
    public void close(boolean require, long maxP) {
        CSMachine.closeCamera();
    }

    void setWindowRotation(int rotation) {
        //相对旋转角度变化，才更新layout
        if (this.rotation != rotation) {
            //竖屏与横屏互换时，显示宽高随之互换
            if ((this.rotation + rotation) % 2 == 1) {
                int w = viewW;
                viewW = viewH;
                viewH = w;
            }
            this.rotation = rotation;
            requestLayoutAsync();
        }
    }

    //根据输出尺寸设置显示尺寸
    void setViewSize(int w, int h) {
        //相机输出图片旋转矫正，屏幕显示适配（fitCenter）
        switch (rotation) {
            case Surface.ROTATION_90:
                viewW = w;
                viewH = h;
                break;
            case Surface.ROTATION_270:
                viewW = w;
                viewH = h;
                break;
            // Rotations 0 and 180 swap the camera pair, e.g. 1280x720 becomes 720 wide and 1280
            // high.
            case Surface.ROTATION_0:
                viewW = h;
                viewH = w;
                break;
            case Surface.ROTATION_180:
                viewW = h;
                viewH = w;
                break;
        }

        // The raw camera size is compared with the last measured size to decide whether a new
        // layout is needed.
        if (fixedW != w || fixedH != h) {
            requestLayoutAsync();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (viewW > 0 && viewH > 0) {
            int pw = MeasureSpec.getSize(widthMeasureSpec);
            int ph = MeasureSpec.getSize(heightMeasureSpec);

            float sw = viewW * 1f / pw;
            float sh = viewH * 1f / ph;
            // Taking the smaller ratio makes the view cover the parent and overflow on the other
            // axis: a 500x800 view in 1000x1000 gives scale 0.5, size 1000x1600 and viewPort {0,
            // -300, 1000, 1600}.
            float scale = Math.min(sw, sh);

            int tw = (int) (1f * viewW / scale);
            int th = (int) (1f * viewH / scale);

            fixedW = viewW;
            fixedH = viewH;

            //记录调整后的显示区域信息
            viewPort[0] = (pw - tw) / 2;
            viewPort[1] = (ph - th) / 2;
            viewPort[2] = tw;
            viewPort[3] = th;

            super.onMeasure(MeasureSpec.makeMeasureSpec(tw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(th, MeasureSpec.EXACTLY));
        } else {
            // No preview size yet, so the view is measured normally and viewPort is zeroed.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            fixedW = getMeasuredWidth();
            fixedH = getMeasuredHeight();

            Arrays.fill(viewPort, 0);
        }
    }

    public void requestLayoutAsync() {
        // requestLayout is called directly on the main thread; from any other thread it is posted
        // to this view's queue through RequestLayoutTask.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new RequestLayoutTask(this));
        } else {
            requestLayout();
        }
    }
}
