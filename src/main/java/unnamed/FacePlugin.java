package unnamed;

import android.app.Activity;
import android.hardware.Camera;
import android.taobao.windvane.jsbridge.WVApiPlugin;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.taobao.windvane.jsbridge.WVResult;
import android.taobao.windvane.webview.IWVWebView;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.tmall.wireless.face.FaceDetectView;
import com.tmall.wireless.face.FaceJni;
import com.tmall.wireless.face.camera.CCPreview;
import com.tmall.wireless.face.camera.CContainer;

import java.util.Arrays;
import java.util.Collections;

/**
 * The page's FacePlugin. "start" lays the face detection overlay over the page (the front camera's
 * preview, the rects and landmarks FaceJni finds on each frame) and sends each frame's faces to the
 * page as the event "FacePlugin.faces", {"faces":[[x,y,w,h],...]} in view pixels; "stop" removes
 * it. The models are the configured files (FileHelper) face_detect.model,
 * face_landmark_normal.model, face_landmark_yaw.model and face_classifier.model: while one is
 * missing, "start" fails.
 */
public class FacePlugin extends WVApiPlugin implements ArSessionListener {
    static {
        System.loadLibrary("FaceJni");
    }

    private IWVWebView webView;
    private CContainer container;
    private CCPreview preview;
    private FaceDetectView detectView;

    @Override
    public boolean execute(String action, String params, WVCallBackContext callback) {
        if ("start".equals(action)) {
            stop();
            Activity activity = (Activity) callback.webview.getContext();
            if (FaceJni.initInstance(FileHelper.getFilePath(activity, "face_detect.model"),
                    FileHelper.getFilePath(activity, "face_landmark_normal.model"),
                    FileHelper.getFilePath(activity, "face_landmark_yaw.model"),
                    FileHelper.getFilePath(activity, "face_classifier.model")) == null) {
                WVResult result = new WVResult("HY_FAILED");
                result.addData("msg", "face models missing");
                callback.error(result);
                return false;
            }
            webView = callback.webview;
            container = new CContainer(activity);
            detectView = new FaceDetectView(activity);
            container.addView(detectView);
            activity.addContentView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            preview = new CCPreview(activity, this, new CameraConfig2.Builder().setType(Camera.CameraInfo.CAMERA_FACING_FRONT)
                    .setRotation(activity.getWindowManager().getDefaultDisplay().getRotation()).build());
            container.addCaptureView(preview);
        } else if ("stop".equals(action)) {
            stop();
        } else {
            callback.error(WVResult.RET_NO_METHOD);
            return false;
        }
        callback.success();
        return true;
    }

    private void stop() {
        if (container != null) {
            container.removeCaptureView(preview);
            ViewUtils.detachFromParent(container);
            container = null;
            FaceJni.releaseInstance();
        }
    }

    @Override
    public void onSessionStarted(int[] viewPort, int width, int height, int rotation, boolean frontFacing) {
    }

    @Override
    public void onSessionStopped() {
    }

    /** Runs on the camera's thread; the detection view and the page are updated on the UI thread. */
    @Override
    public void onFrame(final int[] viewPort, int width, int height, int rotation, boolean frontFacing, byte[] data) {
        int[] rects;
        float[] marks;
        final int n;
        synchronized (FaceJni.class) {
            FaceJni jni = FaceJni.instance;
            if (jni == null) {
                return;
            }
            rects = new int[jni.getSupportMaxFaceNum() * 4];
            marks = new float[jni.getSupportMaxFaceNum() * jni.getSupportMaxFeatureNum() * 2];
            n = jni.detectFaceAndLandmark(width, height, rotation, frontFacing, data, rects, marks, viewPort[2], viewPort[3]);
        }
        final int[][] faceRects = new int[n][];
        final float[][] faceMarks = new float[n][];
        for (int i = 0, perFace = marks.length / rects.length * 4; i < n; i++) {
            faceRects[i] = Arrays.copyOfRange(rects, i * 4, i * 4 + 4);
            faceMarks[i] = Arrays.copyOfRange(marks, i * perFace, i * perFace + perFace);
        }
        detectView.post(new Runnable() {
            @Override
            public void run() {
                // the view covers the container; the preview, and so the faces' coordinates, start at the viewport
                detectView.setTranslationX(viewPort[0]);
                detectView.setTranslationY(viewPort[1]);
                detectView.setFaceKeyPoint(faceRects, faceMarks, n, false);
                detectView.invalidate();
                webView.evaluateJavascript("window.WindVane && window.WindVane.fireEvent('FacePlugin.faces', '"
                        + JSON.toJSONString(Collections.singletonMap("faces", faceRects)) + "', null);");
            }
        });
    }
}
