/*
 * Starts the AR SDK's two example Activities on the usual test device, with the AR library already
 * fetched. Camera frames are fed into each example's preview until markers are tracked, and the
 * test checks what reaches the GL renderer or the web page's plug-in callback. Helpers in
 * TidaArScreenTest create the preview surface, push frames and poll conditions. Each example's
 * required-argument check is read from the RuntimeException its creation throws, and the GL ES
 * version choice is checked against faked device configurations.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.taobao.windvane.webview.WVWebView;
import android.widget.FrameLayout;
import com.telmemex.tmall.ear.example.GlArExample;
import com.telmemex.tmall.ear.example.WvArExample;
import com.tmall.wireless.face.camera.CCPreview;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import testsupport.Host;

/** The AR SDK's template Activities through their examples, started as the host starts them. */
@RunWith(RobolectricTestRunner.class)
public class ArSdkTest {

    /** Starts the example with the TidaAR library fetched by the app; the device then creates its camera preview's surface. */
    static <T extends Activity> T start(Class<T> cls, String url) throws Exception {
        Host.device();
        Host.fileware("MisAR.zip");
        // The device then reports the example as the top of its running task while it starts, as
        // when the host launches it.
        Host.runningTask(cls);
        // A null url gives an intent without data; the GL example starts that way in the version
        // test.
        T a = Robolectric.buildActivity(cls, new Intent(Intent.ACTION_VIEW, url == null ? null : Uri.parse(url))).setup().get();
        // Frames only flow once the preview's surface exists, so it is created here as the device
        // would after layout.
        TidaArScreenTest.surface(preview(a), true);
        return a;
    }

    static CCPreview preview(Activity a) {
        return TidaArScreenTest.find(a.getWindow().getDecorView(), CCPreview.class);
    }

    static void aborts(Class<? extends Activity> cls, String message) {
        try {
            Robolectric.buildActivity(cls).create();
            // Reached only if create() returned normally, meaning the required argument went
            // unchecked.
            fail();
        } catch (RuntimeException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void glExampleHandsTrackedMarkersToItsRenderer() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sdk");
        // The marker archive is unpacked so the GL example can be pointed at its markers.dat
        // through a file URL.
        FileUtils.unzip(TidaArScreenTest.MARKERS.getPath(), dir.getPath());
        GlArExample a = start(GlArExample.class, "file://" + dir + "/markers.dat");
        ArRenderer2 renderer = ReflectionHelpers.getField(a.getGlARContent(), "renderer");
        // Polls until the renderer holds a hiro marker, pushing a preview frame on each try so
        // tracking has input.
        TidaArScreenTest.waitFor(() -> renderer.markers != null && renderer.markers.containsKey("hiro"), () -> TidaArScreenTest.frame(preview(a)));
        renderer.onDrawFrame(null);
        // 16 entries for a 4x4 projection matrix and 4 for the viewport, set once a frame has been
        // drawn.
        assertEquals(16, renderer.projection.length);
        assertEquals(4, renderer.viewPort.length);
        aborts(NoRenderer.class, "Render must be supplied!");
    }

    @Test
    public void wvExampleLoadsItsPageAndAnswersTheArPlugin() throws Exception {
        String page = Host.server() + "/tidaar/page.html";
        WvArExample a = start(WvArExample.class, page);
        WVWebView web = (WVWebView) a.getWVARContent().webView;
        assertEquals(page, web.loadedUrls.get(0));
        WVCallBackContext answer = web.callPlugin("ARPlugin", "startUp", "{\"url\":\"" + Host.server() + "/tidaar/markers.zip\"}");
        TidaArScreenTest.waitFor(() -> web.evaluatedScripts.toString().contains("\"name\":\"hiro\""), () -> TidaArScreenTest.frame(preview(a)));
        assertEquals("[success:{\"ret\":\"HY_SUCCESS\"}]", answer.answers.toString());
        aborts(WvArExample.class, "Url must be supplied!");
        // With the web SDK marked uninitialised, building the plug-in view must throw.
        WindVaneInit.initialized = false;
        try {
            new ArPluginView(a, new FrameLayout(a), page);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Please init WindVaneSDK", e.getMessage());
        }
    }

    /** Version 2 where the device has GL ES 2 or later, else 1; version 1 stays 1. */
    @Test
    public void glVersionFallsBackToEs1WithoutEs2() throws Exception {
        Activity a = start(GlArExample.class, null);
        // Each row is {reqGlEsVersion, requested version, expected context version}, where 0x20000
        // is ES 2.0. ES 2 or 3 keeps a request for 2, ES 1 (0x10000) drops it to 1, and a request
        // for 1 stays 1.
        int[][] cases = {{0x20000, 2, 2}, {0x30000, 2, 2}, {0x10000, 2, 1}, {0x30000, 1, 1}};
        for (int[] c : cases) {
            ConfigurationInfo info = new ConfigurationInfo();
            info.reqGlEsVersion = c[0];
            shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
            FrameLayout container = new FrameLayout(a);
            new GlMarkerPreview(a, container, new GlArExample.MarkerRenderer(), c[1]).resume();
            // The preview adds its GLSurfaceView last, so the newest child is the one to inspect.
            GLSurfaceView gl = (GLSurfaceView) container.getChildAt(container.getChildCount() - 1);
            assertEquals(c[2], (int) ReflectionHelpers.getField(gl, "mEGLContextClientVersion"));
        }
    }

    public static class NoRenderer extends GlArExample {
        @Override
        protected ArRenderer2 supplyARRender() {
            // A null renderer is what makes the GL example abort with its message.
            return null;
        }
    }
}
