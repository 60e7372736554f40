/*
 * Drives the AR screen end to end under Robolectric. start opens it from a deep link that carries
 * the page url, waits for the preview view, fires its surface callbacks and waits until the
 * fragment reports previewing. call invokes an ARPlugin action through the web view and keeps
 * feeding NV21 frames holding the marker bytes until the first answer arrives. track feeds frames
 * until the page is sent an arpluginupdate, then checks the matrices in it. Every wait goes
 * through waitFor, which idles the main looper between polls, so main-thread posts and background
 * work can both finish.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Looper;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.taobao.windvane.webview.WVWebView;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tmall.wireless.face.camera.CCPreview;
import com.tmall.wireless.misar.ARRealizeActivity;
import com.tmall.wireless.tidaar.ui.ARFragment;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import testsupport.Host;

/** The TidaAR screen and its ARPlugin, started as the host starts them. */
@RunWith(RobolectricTestRunner.class)
public class TidaArScreenTest {
    /**
     * Zip of marker data, read whole and sent Base64-encoded as the dat parameter of startUp.
     */
    static final File MARKERS = new File("stubs/data/tidaar/markers.zip");

    /** Up to 70 s: longer than the plug-in's upload and download waits (60 s, 30 s) for a slow answer. */
    static void waitFor(Callable<Boolean> done, Runnable each) throws Exception {
        // Each turn runs each, drains queued main-looper tasks and sleeps 25 ms so work on other
        // threads can progress.
        for (long end = System.currentTimeMillis() + 70000; System.currentTimeMillis() < end && !done.call(); ) {
            each.run();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Checked once more after the loop, so a timeout fails the test instead of returning
        // silently.
        assertTrue(done.call());
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        waitFor(done, () -> { });
    }

    /**
     * Depth-first search of the view tree, root included, that returns the first view of the given
     * type or null if there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static ARFragment fragment(ARRealizeActivity activity) {
        // The fragment is looked up by the id of the layout it was added under.
        return (ARFragment) activity.getSupportFragmentManager().findFragmentById(AppResourceIds.ViewIds.mis_ar_main_layout);
    }

    /** Gives the camera a preview frame (NV21) with the marker's bytes at row 100, column 200. */
    static void frame(CCPreview preview) {
        Camera camera = preview.CSMachine.holder.camera;
        // Nothing can be fed until the preview's holder has opened a camera.
        if (camera == null) {
            return;
        }
        int width = camera.getParameters().getPreviewSize().width;
        // NV21 is a full-size luma plane plus a half-size chroma plane, so a 1280x720 preview
        // needs 1280*720*3/2 = 1,382,400 bytes.
        byte[] frame = new byte[width * camera.getParameters().getPreviewSize().height * 3 / 2];
        byte[] marker = "TIDAAR-HIRO-MARKER".getBytes();
        // The offset is row times width plus column, so with width 1280 the marker starts at
        // 100*1280+200 = 128,200.
        System.arraycopy(marker, 0, frame, 100 * width + 200, marker.length);
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /**
     * Stands in for the device creating or destroying the preview's surface: each registered
     * SurfaceHolder callback gets the fake holder.
     */
    static void surface(CCPreview preview, boolean created) {
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    /** Starts the screen with the library downloaded over Wi-Fi; the device then creates the preview's surface. */
    static ActivityController<ARRealizeActivity> start(String query) throws Exception {
        Host.device();
        Host.runningTask(ARRealizeActivity.class);
        // Removing any stored library means the screen does not find it on disk and has to fetch
        // it.
        new File(ArFiles.tidaSoPath).delete();
        // query is appended after cameraChange=true, and the whole page url is encoded into the
        // url parameter of the tmall deep link.
        String page = Host.server() + "/tidaar/page.html?cameraChange=true" + query;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tmall://page.tm/ar?pageFlag=AR&url=" + Uri.encode(page)));
        ActivityController<ARRealizeActivity> controller = Robolectric.buildActivity(ARRealizeActivity.class, intent).setup();
        ARRealizeActivity activity = controller.get();
        // The preview view may appear only after setup returns, and the surface callback must
        // reach it before previewing can start.
        waitFor(() -> find(activity.getWindow().getDecorView(), CCPreview.class) != null);
        surface(find(activity.getWindow().getDecorView(), CCPreview.class), true);
        waitFor(() -> fragment(activity).isPreviewing);
        return controller;
    }

    /** Frames until the page got the marker "hiro" tracked, its mvprojection the projection times its model matrix (column-major). */
    static void track(ARRealizeActivity activity) throws Exception {
        CCPreview preview = find(activity.getWindow().getDecorView(), CCPreview.class);
        WVWebView web = (WVWebView) fragment(activity).wvarContent.webView;
        // Cleared first so that an update from an earlier tracking round cannot satisfy the wait.
        web.evaluatedScripts.clear();
        waitFor(() -> web.evaluatedScripts.toString().contains("arpluginupdate"),
                () -> frame(preview));
        String update = web.evaluatedScripts.stream().filter(s -> s.contains("arpluginupdate")).findFirst().get();
        // The payload is cut from the first '{' to the last '}' of the script, and the first entry
        // of its models array is checked.
        JSONObject hiro = JSON.parseObject(update.substring(update.indexOf('{'), update.lastIndexOf('}') + 1)).getJSONArray("models").getJSONObject(0);
        assertEquals("hiro", hiro.getString("name"));
        float[] mvp = new float[16];
        // multiplyMM takes column-major float[16] arrays and computes projection times model
        // matrix; the page's value must match within 0.01.
        Matrix.multiplyMM(mvp, 0, hiro.getObject("projection", float[].class), 0, hiro.getObject("modelmatrix", float[].class), 0);
        assertArrayEquals(mvp, hiro.getObject("mvprojection", float[].class), 0.01f);
    }

    static String call(ARRealizeActivity activity, String action, String params) throws Exception {
        // The answer may come later from another thread, so frames keep flowing during the wait in
        // case the action needs them.
        WVCallBackContext answer = ((WVWebView) fragment(activity).wvarContent.webView).callPlugin("ARPlugin", action, params);
        CCPreview preview = find(activity.getWindow().getDecorView(), CCPreview.class);
        waitFor(() -> !answer.answers.isEmpty(), () -> frame(preview));
        // Only the first answer is returned, as "success:<json>" or "error:<json>".
        return answer.answers.get(0);
    }

    @Test
    public void screenTracksMarkersSwitchesCameraAndFinishesOncePreviewStops() throws Exception {
        ActivityController<ARRealizeActivity> controller = start("");
        ARRealizeActivity activity = controller.get();
        ARFragment fragment = fragment(activity);
        WVWebView web = (WVWebView) fragment.wvarContent.webView;
        assertTrue(web.loadedUrls.get(0).endsWith("/tidaar/page.html?cameraChange=true"));
        // This script has already reached the page during start.
        assertTrue(web.evaluatedScripts.toString().contains("arpluginappactive"));
        String dat = Base64.encodeToString(Files.readAllBytes(MARKERS.toPath()), Base64.NO_WRAP);
        assertTrue(call(activity, "startUp", "{\"dat\":\"" + dat + "\"}").startsWith("success"));
        track(activity);

        // The camera button switches to the front camera; the switch completes later, hence the
        // wait.
        activity.findViewById(AppResourceIds.ViewIds.mis_ar_camchange_btn).performClick();
        waitFor(() -> fragment.wvarContent.frontFacing);

        // A load error reported to the web view's client shows the reload layout, and the reload
        // button hides it again.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "http://a.example/p");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, fragment.mReloadLayout.getVisibility());
        activity.findViewById(AppResourceIds.ViewIds.mis_ar_reload_button).performClick();
        assertEquals(View.GONE, fragment.mReloadLayout.getVisibility());

        CCPreview preview = find(activity.getWindow().getDecorView(), CCPreview.class);
        // Back alone does not finish the activity; it finishes only once the surface is destroyed,
        // previewing has stopped and the looper has run 150 ms more.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        surface(preview, false);
        waitFor(() -> !fragment.isPreviewing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Destroying the activity destroys the web view, which clears its isAlive flag.
        assertFalse(web.isAlive);
    }

    @Test
    public void pluginLoadsMarkersChangesCameraTakesAndSavesPictures() throws Exception {
        // tidaAR carries a JSON config; previewMode quality gives the 1280-wide preview asserted
        // next.
        ARRealizeActivity activity = start("&tidaAR=" + Uri.encode("{\"previewMode\":\"quality\"}")).get();
        ARFragment fragment = fragment(activity);
        CCPreview preview = find(activity.getWindow().getDecorView(), CCPreview.class);
        assertEquals(1280, preview.CSMachine.holder.camera.getParameters().getPreviewSize().width);
        // Markers are loaded this time by url from the test server instead of inline.
        assertTrue(call(activity, "startUp", "{\"url\":\"" + Host.server() + "/tidaar/markers.zip\"}").startsWith("success"));
        track(activity);
        // Tracking is checked again after updateConfig moves to the front camera.
        assertTrue(call(activity, "updateConfig", "{\"cameraType\":\"front\",\"previewMode\":\"normal\"}").startsWith("success"));
        waitFor(() -> fragment.wvarContent.frontFacing);
        track(activity);
        // Turning hardware acceleration off moves the web view to a software layer.
        assertTrue(call(activity, "setHardwareAccelerationEnable", "{\"enable\":false}").startsWith("success"));
        assertEquals(View.LAYER_TYPE_SOFTWARE, ((View) fragment.wvarContent.webView).getLayerType());
        // scan answers with an API_INVALIDATE status instead of success.
        assertTrue(call(activity, "scan", "{}").contains("API_INVALIDATE"));

        String picture = call(activity, "takeCameraPicture", "{}");
        // substring(8) drops the "success:" prefix, leaving JSON whose result holds the Base64
        // JPEG.
        String jpeg = com.alibaba.fastjson.JSON.parseObject(picture.substring(8)).getString("result");
        assertTrue(BitmapFactory.decodeByteArray(Base64.decode(jpeg, 0), 0, Base64.decode(jpeg, 0).length).getWidth() > 0);
        // With uploadToCdn the result is an url under the server's /uploads/ path instead of image
        // data.
        String cdn = com.alibaba.fastjson.JSON.parseObject(call(activity, "takeCameraPicture", "{\"uploadToCdn\":true}").substring(8)).getString("result");
        assertTrue(cdn.startsWith(Host.server() + "/uploads/"));
        // Line breaks in the Base64 text are removed so it can sit inside a JSON string literal.
        assertTrue(call(activity, "saveImageToAlbum", "{\"img\":\"" + jpeg.replace("\n", "") + "\"}").startsWith("success"));
        assertTrue(call(activity, "saveImageToAlbum", "{\"isCdnImage\":true,\"img\":\"" + cdn + "\"}").startsWith("success"));

        // An invalid dat answers DAT_IS_INVALIDATE, after which the screen shows the reload
        // layout, finishes and shows a toast.
        assertTrue(call(activity, "startUp", "{\"dat\":\"bm90IGEgemlw\"}").contains("DAT_IS_INVALIDATE"));
        waitFor(() -> fragment.mReloadLayout.getVisibility() == View.VISIBLE && activity.isFinishing());
        assertEquals("亲,数据初始化异常", ShadowToast.getTextOfLatestToast());
    }
}
