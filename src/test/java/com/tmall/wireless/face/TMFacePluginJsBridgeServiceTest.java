/*
 * Drives the face plug-in through the example host's WindVane page, calling it as a page would.
 * The first test starts detection, feeds the fake front camera one synthetic frame until the faces
 * event reaches the page, checks what FaceDetectView draws, then stops; the second covers an
 * unknown action and missing face models. page() builds the activity, so model files must be
 * delivered through Host.fileware before it runs.
 */
package com.tmall.wireless.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.taobao.windvane.webview.WVWebView;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.tmall.wireless.face.camera.CCPreview;
import com.tmall.wireless.face.camera.CContainer;
import com.tmall.wireless.face.example.FaceBridgeExample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class TMFacePluginJsBridgeServiceTest {

    /** The example host's page (a WindVane web view with the plug-in the service gives); models: the host's file config has delivered the face models. */
    private WVWebView page(boolean models) throws Exception {
        if (models) {
            Host.fileware("face_detect.model", "face_landmark_normal.model", "face_landmark_yaw.model", "face_classifier.model");
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaceBridgeExample.class).setData(Uri.parse("https://page.example/face.html"));
        Activity activity = Robolectric.buildActivity(FaceBridgeExample.class, intent).setup().get();
        // The web view is the content view's first child; start later adds the camera container
        // after it.
        return (WVWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startDetectsFacesOnFramesAndStops() throws Exception {
        Host.cameras();
        // No bridge class is given for the name ARPlugin.
        assertNull(new TMFacePluginJsBridgeService().getBridgeClass("ARPlugin"));
        WVWebView webView = page(true);
        ViewGroup content = webView.getRootView().findViewById(android.R.id.content);

        assertEquals("[success:{\"ret\":\"HY_SUCCESS\"}]", webView.callPlugin("FacePlugin", "start", "{}").answers.toString());
        shadowOf(Looper.getMainLooper()).idle();
        // Content now holds a second child, the camera container, with the preview first and the
        // detect view second.
        CContainer container = (CContainer) content.getChildAt(1);
        CCPreview preview = (CCPreview) container.getChildAt(0);
        FaceDetectView detectView = (FaceDetectView) container.getChildAt(1);
        // Only surfaceCreated is delivered here, on the preview's own holder; the loop below feeds
        // frames only once the camera is previewing.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // a 640x480 NV21 frame, bright in columns 80-239 and rows 60-179 (front camera, portrait)
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int y = 60; y < 180; y++) {
            Arrays.fill(frame, y * 640 + 80, y * 640 + 240, (byte) 220);
        }
        // the preview (a 320x426 viewport) shows frame point (u, v) mirrored and turned, at (1 - v, 1 - u): lower right
        String event = "window.WindVane && window.WindVane.fireEvent('FacePlugin.faces', '{\"faces\":[[200,266,80,106]]}', null);";
        // Feeds the frame and idles the main looper every 20 ms until the page gets exactly this
        // script, failing after 5 s with the scripts seen so far.
        for (long end = System.currentTimeMillis() + 5000; !webView.evaluatedScripts.contains(event); Thread.sleep(20)) {
            assertTrue(webView.evaluatedScripts.toString(), System.currentTimeMillis() < end);
            Camera camera = preview.CSMachine.holder.camera;
            if (camera != null && shadowOf(camera).isPreviewing()) {
                shadowOf(camera).invokePreviewCallback(frame);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }

        final List<String> drawn = new ArrayList<>();
        // A recording Canvas: each rect is logged with its corners truncated to int, each circle
        // only as point.
        detectView.draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                drawn.add("rect " + (int) left + "," + (int) top + "," + (int) right + "," + (int) bottom);
            }

            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                drawn.add("point");
            }
        });
        assertEquals(69, drawn.size());
        // The first call is the face box in view pixels, with the same 200,266 origin and 80x106
        // size as the event.
        assertEquals("rect 200,266,280,372", drawn.get(0));

        assertEquals("[success:{\"ret\":\"HY_SUCCESS\"}]", webView.callPlugin("FacePlugin", "stop", "{}").answers.toString());
        // stop removes the container, leaving only the web view, and clears FaceJni.instance.
        assertEquals(1, content.getChildCount());
        assertNull(FaceJni.instance);
    }

    @Test
    public void unknownActionAndMissingModelsFail() throws Exception {
        WVWebView webView = page(false);
        // An action the plug-in lacks gets HY_NO_METHOD.
        assertEquals("[error:{\"ret\":\"HY_NO_METHOD\"}]", webView.callPlugin("FacePlugin", "detect", "{}").answers.toString());
        WVCallBackContext start = webView.callPlugin("FacePlugin", "start", "{}");
        // Without the models start fails with a message and adds nothing to the content view.
        assertEquals("[error:{\"ret\":\"HY_FAILED\",\"msg\":\"face models missing\"}]", start.answers.toString());
        assertEquals(1, ((ViewGroup) webView.getRootView().findViewById(android.R.id.content)).getChildCount());
    }
}
