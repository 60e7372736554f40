/*
 * Runs the AR square screen as the host starts it and the page drives it. start builds the
 * deep-link intent and idles the main looper, and surfaces gives plain surface views a fake
 * surface. The tests then make their own ArRenderer, push camera frames through the camera shadow
 * and read back the scripts the web view evaluated. The first test follows a marker from startUp
 * through one frame per camera to pause and the back button; the second checks the plug-in's
 * answers in both call styles.
 */
package com.tmall.wireless.misar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.util.Base64;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.tmall.wireless.misar.render.ARDrawEngine;
import com.tmall.wireless.webview.deprecated.view.TMWebView;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import testsupport.Host;
import unnamed.AppResourceIds.ViewIds;
import unnamed.ArRenderer;
import unnamed.CameraManager;

/** The AR square screen and its plug-ins as the host starts and the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class ARSquareTest {
    /**
     * cameraChange=true makes the camera switch button visible.
     */
    static final String PAGE = "https://pages.example/ar/square.html?cameraChange=true";
    /**
     * 16 feature bytes that frame() copies into a camera frame for the engine to find.
     */
    static final byte[] SHOE = "shoe-features-16".getBytes();

    @Before
    public void device() throws Exception {
        Host.device();
    }

    static ActivityController<ARSquareActivity> start(String flag, String page) {
        // The page URL is encoded as one query value, so its own ?cameraChange stays out of the
        // outer query.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ARSquareActivity.class)
                .setData(Uri.parse("tmall://page.tm/ar?pageFlag=" + flag + "&url=" + Uri.encode(page)));
        ActivityController<ARSquareActivity> controller = Robolectric.buildActivity(ARSquareActivity.class, intent).setup();
        // Idling runs the work the screen posts during set-up.
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device creates the camera surface once it is laid out (the GL view's renderer is driven by the tests). */
    static void surfaces(View view) {
        // GL views are skipped because tests call ArRenderer directly. Other surface views get a
        // holder with a real Surface, are told it was created and changed to 1x1, and the walk
        // then recurses into every child.
        if (view instanceof SurfaceView && !(view instanceof GLSurfaceView)) {
            SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
                final Surface surface = new Surface(new SurfaceTexture(false));

                @Override
                public Surface getSurface() {
                    return surface;
                }
            };
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, 0, 1, 1);
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            surfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    static TMWebView web(ARSquareActivity activity) {
        // The web view is the first child of the interact_webview container.
        return (TMWebView) ((ViewGroup) activity.findViewById(ViewIds.interact_webview)).getChildAt(0);
    }

    static String markers(String name, byte[] features) throws Exception {
        // Packs one zip entry and Base64-encodes it without line breaks so it fits in a JSON
        // string argument.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(features);
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /** A camera frame (640x480 NV21) showing the features at column x, row y. */
    static byte[] frame(byte[] features, int x, int y) {
        // 640x480 luma plus half as much chroma is 460800 bytes. The features start at offset
        // 640*y+x, e.g. 640*120+152 = 76952.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        System.arraycopy(features, 0, frame, 640 * y + x, features.length);
        return frame;
    }

    static String lastScript(TMWebView web) {
        // Idles first so scripts posted to the main thread are evaluated before the last one is
        // read.
        idle();
        return web.evaluatedScripts.get(web.evaluatedScripts.size() - 1);
    }

    @Test
    public void screenTracksThePageMarkersInTheCameraFramesAndTellsThePage() throws Exception {
        Host.fileware("MisAR.so");
        ActivityController<ARSquareActivity> controller = start("ARSQ", PAGE);
        ARSquareActivity activity = controller.get();
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.mis_ar_camchange_btn).getVisibility());
        surfaces(activity.getWindow().getDecorView());
        TMWebView web = web(activity);
        assertEquals(PAGE, web.loadedUrls.get(0));
        // On load the page receives the app-active event.
        assertTrue(lastScript(web).contains("'arpluginappactive'"));

        assertEquals("[OK:]", web.callTMPlugin("ARPlugin", "startUp", "[\"" + markers("shoe.dat", SHOE) + "\"]").answers.toString());
        ArRenderer renderer = new ArRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 480, 640);
        // With the back camera, the marker at column 152, row 120 gives translation x -0.5, y 0.5,
        // z -2 in the model matrix.
        shadowOf(CameraManager.getInstance().camera).invokePreviewCallback(frame(SHOE, 152, 120));
        renderer.onDrawFrame(null);
        String update = lastScript(web);
        assertTrue(update, update.startsWith("window.WindVane && window.WindVane.fireEvent('arpluginupdate', '{\"models\":[{\"modelmatrix\":[1.0,0.0,0.0,0.0,0.0,1.0,0.0,0.0,0.0,0.0,1.0,0.0,-0.5,0.5,-2.0,1.0],\"name\":\"shoe\""));
        assertTrue(update, update.contains("\"viewport\":[0,0,480,640]"));

        // After switching to the front camera the same frame gives x 0.5; only x changes sign.
        activity.findViewById(ViewIds.mis_ar_camchange_btn).performClick();
        assertFalse(CameraManager.getInstance().useBackCamera);
        shadowOf(CameraManager.getInstance().camera).invokePreviewCallback(frame(SHOE, 152, 120));
        renderer.onDrawFrame(null);
        update = lastScript(web);
        assertTrue(update, update.contains("\"modelmatrix\":[1.0,0.0,0.0,0.0,0.0,1.0,0.0,0.0,0.0,0.0,1.0,0.0,0.5,0.5,-2.0,1.0]"));

        // Pausing sends the background event to the page, and the back button finishes the screen.
        controller.pause();
        assertTrue(lastScript(web).contains("'arpluginappbackground'"));
        activity.findViewById(ViewIds.mis_ar_back_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pluginsAnswerThePageAsItCallsThem() throws Exception {
        Host.fileware("MisAR.so");
        ARSquareActivity activity = start("ARSQ", PAGE).get();
        surfaces(activity.getWindow().getDecorView());
        TMWebView web = web(activity);
        String dat = markers("shoe.dat", SHOE);
        assertEquals("[OK:]", web.callTMPlugin("ARPlugin", "startUp", "[\"" + dat + "\"]").answers.toString());
        // The TM call style takes the dat as the first array element. An empty array answers ERROR
        // and an unknown action INVALID_ACTION.
        assertEquals("[ERROR:]", web.callTMPlugin("ARPlugin", "startUp", "[]").answers.toString());
        assertEquals("[INVALID_ACTION:]", web.callTMPlugin("ARPlugin", "stop", "[]").answers.toString());

        // The other call style takes a JSON object and answers with HY_ codes: a missing dat gives
        // HY_PARAM_ERR and an unknown method HY_NO_METHOD.
        assertEquals("[success:{\"ret\":\"HY_SUCCESS\"}]", web.callPlugin("ARPlugin", "startUp", "{\"dat\":\"" + dat + "\"}").answers.toString());
        assertEquals("[error:{\"ret\":\"HY_PARAM_ERR\"}]", web.callPlugin("ARPlugin", "startUp", "{}").answers.toString());
        // Disabling hardware acceleration puts the web view on a software layer, and enabling it
        // clears the layer type.
        assertEquals("[success:{\"ret\":\"HY_SUCCESS\"}]", web.callPlugin("ARPlugin", "setHardwareAccelerationEnable", "{\"enable\":false}").answers.toString());
        assertEquals(View.LAYER_TYPE_SOFTWARE, web.getLayerType());
        assertEquals("[success:{\"ret\":\"HY_SUCCESS\"}]", web.callPlugin("ARPlugin", "setHardwareAccelerationEnable", "{\"enable\":true}").answers.toString());
        assertEquals(View.LAYER_TYPE_NONE, web.getLayerType());
        assertEquals("[error:{\"ret\":\"HY_NO_METHOD\"}]", web.callPlugin("ARPlugin", "takePicture", "{}").answers.toString());
    }
}
