/*
 * Checks the rules the AR square screen follows around its paths. These cover how the engine
 * library is found, checked by digest and rejected, and how its download depends on the network.
 * They also cover camera permission coming first, how the page flag and URL pick the screen, how
 * marker data is unpacked, how engine events reach the page, and how rotation and frame rate set
 * the projection and camera. The helpers reuse ARSquareTest's start, idle and page helpers. They
 * read the KeyValueStore record kept under FileDownloadCheck, which the tests expect to be the
 * served digest plus "3", with "Error" added after a failed check.
 */
package com.tmall.wireless.misar;

import static com.tmall.wireless.misar.ARSquareTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.util.Base64;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tmall.wireless.misar.model.ARRealizeModel;
import com.tmall.wireless.misar.render.ARDrawEngine;
import com.tmall.wireless.misar.render.ARDrawResult;
import com.tmall.wireless.module.TMActivity;
import com.tmall.wireless.webview.deprecated.view.TMWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import testsupport.Host;
import unnamed.AppResourceIds.ViewIds;
import unnamed.ArFiles;
import unnamed.ArRenderer;
import unnamed.ArTracker;
import unnamed.CameraConfig;
import unnamed.CameraManager;
import unnamed.FileVerifier;
import unnamed.KeyValueStore;

/** The rules the AR square's paths rest on. */
@RunWith(RobolectricTestRunner.class)
public class ARSquareRulesTest {
    /**
     * Group of the KeyValueStore records, keyed by library path, that the library check writes.
     */
    static final String CHECK = "FileDownloadCheck";

    static String configured() {
        // Where the configured engine library is placed, under the app's files dir.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "fileware/MisAR.so").getPath();
    }

    static boolean started(ARSquareActivity activity) {
        // Counts a screen as started when it is still open and has built its web view container.
        return !activity.isFinishing() && activity.findViewById(ViewIds.interact_webview) != null;
    }

    static boolean loading(ARSquareActivity activity) {
        // True while the download's loading view is shown.
        return activity.findViewById(ViewIds.tm_ar_so_loading).getVisibility() == View.VISIBLE;
    }

    /** The SHA-1 of the library the server stand-in serves, which its file config publishes. */
    static String served() throws Exception {
        return StubServer.sha1(new File("stubs/data/fileware/MisAR.so"));
    }

    /** Closes the screen and gives the record of the check it then makes of the configured library. */
    static String closed(ActivityController<ARSquareActivity> screen) throws InterruptedException {
        screen.pause().stop().destroy();
        // The check runs in the background after destroy, so the record is polled up to 50 times
        // 100 ms (5 s); an empty string comes back if it never appears.
        for (int i = 0; i < 50 && KeyValueStore.get(CHECK, configured(), "").isEmpty(); i++) Thread.sleep(100);
        return KeyValueStore.get(CHECK, configured(), "");
    }

    static void waitFor(ARSquareActivity activity) throws InterruptedException {
        // Polls up to 100 times 100 ms (10 s), idling the main looper each round so posted work
        // runs, until the activity finishes; it returns without failing if it never does, so
        // callers assert afterwards.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            idle();
        }
    }

    @Test
    public void engineLibraryIsFoundVerifiedOrRejected() throws Exception {
        Host.device();
        // a file that is no library
        File file = new File(configured());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "not a library".getBytes());
        // Bytes that are no library make the screen finish at once with the init-error toast.
        assertTrue(start("ARSQ", PAGE).get().isFinishing());
        assertEquals("亲,数据初始化异常", ShadowToast.getTextOfLatestToast());
        // the configured library is used and checked when the screen closes: it is the served file the config's
        // digest is of, so it opens again
        Files.delete(file.toPath());
        Host.fileware("MisAR.so");
        ActivityController<ARSquareActivity> first = start("ARSQ", PAGE);
        assertTrue(started(first.get()));
        // A clean close records the served digest plus "3", and with that record the next start
        // opens.
        assertEquals(served() + "3", closed(first));
        assertTrue(started(start("ARSQ", PAGE).get()));
        // placed anew (its record cleared) and changed once loaded (one loaded copy per JVM): it fails the check,
        // then the cached library is taken instead
        FileVerifier.clearRecord(configured());
        ActivityController<ARSquareActivity> changed = start("ARSQ", PAGE);
        // Resolving the real path and deleting the configured file before writing keeps the
        // original bytes at library even when the configured file is a link. The new file is one
        // zero byte longer, so its digest no longer matches.
        Path library = file.toPath().toRealPath();
        Files.delete(file.toPath());
        Files.write(file.toPath(), Arrays.copyOf(Files.readAllBytes(library), (int) Files.size(library) + 1));
        // The changed file fails the check at close, so "Error" is added to the record.
        assertEquals(served() + "3Error", closed(changed));
        new File(ArFiles.misSoPath).getParentFile().mkdirs();
        // A link to the original bytes stands in as the cached library; the screen starts from it
        // and keeps it.
        Files.createSymbolicLink(new File(ArFiles.misSoPath).toPath(), library);
        assertTrue(started(start("ARSQ", PAGE).get()));
        assertTrue(new File(ArFiles.misSoPath).exists());
        // a cached library recorded as failed is deleted and the library downloaded
        KeyValueStore.put(CHECK, ArFiles.misSoPath, "223a215f8dfec0313d1fc8e049bf9be7df6333c90Error");
        ARSquareActivity rejected = start("ARSQ", PAGE).get();
        assertFalse(new File(ArFiles.misSoPath).exists());
        assertTrue(loading(rejected));
        waitFor(rejected); // its download lands within this test, not in the next one's set-up
    }

    @Test
    public void withoutTheLibraryTheDownloadDependsOnTheNetwork() throws Exception {
        Host.device();
        // With the configured library recorded as failed and no cached copy, the screen on wifi
        // goes straight to loading, downloads the zip and ends with the success toast.
        KeyValueStore.put(CHECK, configured(), served() + "3Error");
        ARSquareActivity wifi = start("ARSQ", PAGE).get();
        assertTrue(loading(wifi));
        waitFor(wifi);
        assertEquals("资源准备成功,请重新打开进入", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(ArFiles.zipPath).exists());

        // On mobile data a question comes first: declining shows the not-loaded toast, accepting
        // starts the loading view.
        Host.network("mobile");
        start("ARSQ", PAGE);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("首次进入需加载少量资源,您当前处于非Wifi环境,确定进入么?", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("资源未加载", ShadowToast.getTextOfLatestToast());
        ARSquareActivity mobile = start("ARSQ", PAGE).get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(loading(mobile));

        Host.network("none");
        // With no network the retry view shows the network-error text. Once wifi returns, a click
        // hides it and the finished download closes the screen.
        ARSquareActivity offline = start("ARSQ", PAGE).get();
        View retry = offline.findViewById(ViewIds.tm_empty_view_btn_action);
        assertEquals("网络异常,请确保网络畅通后重试", ((TextView) ((ViewGroup) retry.getParent()).getChildAt(0)).getText());
        Host.network("wifi");
        retry.performClick();
        assertEquals(View.GONE, retry.getVisibility());
        waitFor(offline);
        assertTrue(offline.isFinishing());
    }

    @Test
    public void permissionsAreAskedBeforeAnythingElse() {
        Host.cameras();
        Host.server();
        ActivityController<ARSquareActivity> controller = start("ARSQ", PAGE);
        // Until the grant no web view is built, and the camera is the first permission requested.
        assertNull(controller.get().findViewById(ViewIds.interact_webview));
        assertEquals(Manifest.permission.CAMERA, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        Host.grantPermissions();
        // Resuming after the grant shows the granted toast and finishes the screen.
        controller.pause().resume();
        assertEquals("权限获取成功", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void pageFlagAndUrlDecideTheScreen() throws Exception {
        Host.device();
        Host.fileware("MisAR.so");
        // Flag AR with quality=8 sets the feature count to 8, and without cameraChange=true the
        // camera switch stays hidden. Flag MisVR is rejected with the invalid-link toast.
        ARSquareActivity ar = start("AR", "https://pages.example/ar/square.html?quality=8").get();
        assertTrue(started(ar));
        assertEquals(8, ARRealizeModel.FEATURE_NUM);
        assertEquals(View.GONE, ar.findViewById(ViewIds.mis_ar_camchange_btn).getVisibility());
        assertTrue(start("MisVR", PAGE).get().isFinishing());
        assertEquals("亲,您的跳转链接非法,请使用合法跳转链接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void markerDataIsDecodedUnzippedAndLoadedElseThePageIsAlarmed() throws Exception {
        Host.device();
        Host.fileware("MisAR.so");
        ARSquareActivity activity = start("ARSQ", PAGE).get();
        surfaces(activity.getWindow().getDecorView());
        TMWebView web = web(activity);
        View page = (View) web.getParent().getParent();
        // A malformed dat answers ERROR and, once idle, puts the init-error text on the page's
        // reload view.
        assertEquals("[ERROR:]", web.callTMPlugin("ARPlugin", "startUp", "[\"x\"]").answers.toString());
        idle();
        assertEquals("喵～数据初始化异常\n请重新加载本页面", ((TextView) page.findViewById(ViewIds.mis_ar_reload_text)).getText());
        // A second bad dat answers ERROR too, but shows the text for damaged model data.
        assertEquals("[ERROR:]", web.callTMPlugin("ARPlugin", "startUp", "[\"bm90IGEgemlw\"]").answers.toString());
        idle();
        assertEquals("喵～模型数据被损坏\n请重新加载本页面", ((TextView) page.findViewById(ViewIds.mis_ar_reload_text)).getText());
        assertEquals("[OK:]", web.callTMPlugin("ARPlugin", "startUp", "[\"" + markers("shoe.dat", SHOE) + "\"]").answers.toString());
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "Markers/shoe.dat").exists());
        ByteArrayOutputStream folder = new ByteArrayOutputStream(); // a folder as zip tools write it: its entry, then its files
        try (ZipOutputStream zip = new ZipOutputStream(folder)) {
            zip.putNextEntry(new ZipEntry("shoe.dat"));
            zip.write(SHOE);
            zip.putNextEntry(new ZipEntry("notes/"));
            zip.putNextEntry(new ZipEntry("notes/a.txt"));
        }
        // A folder entry becomes a directory and its files are unpacked beneath Markers, so
        // notes/a.txt lands in the cache.
        assertEquals("[OK:]", web.callTMPlugin("ARPlugin", "startUp", "[\"" + Base64.encodeToString(folder.toByteArray(), Base64.NO_WRAP) + "\"]").answers.toString());
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "Markers/notes/a.txt").exists());
        ArRenderer renderer = new ArRenderer();
        renderer.onSurfaceChanged(null, 480, 640);
        // A frame with 16 zero bytes at the corner shows no marker, so the update lists no models
        // but still carries the 480x640 viewport.
        shadowOf(CameraManager.getInstance().camera).invokePreviewCallback(frame(new byte[16], 0, 0));
        renderer.onDrawFrame(null);
        assertTrue(lastScript(web).contains("{\"models\":[],\"viewport\":[0,0,480,640]}"));
    }

    @Test
    public void engineEventsReachTheScreenAndThePage() throws Exception {
        Host.device();
        Host.fileware("MisAR.so");
        ARSquareActivity activity = start("ARSQ", PAGE).get();
        TMWebView web = web(activity);
        // A second start notice loads nothing more; the page stays loaded once.
        ArTracker.getInstance().notifyStart();
        ArTracker.getInstance().notifyStart();
        assertEquals(1, web.loadedUrls.size());
        // The screen's model sits in TMActivity's private field and is read by reflection to fire
        // trigger 701, which reloads the web view once.
        java.lang.reflect.Field model = TMActivity.class.getDeclaredField("model");
        model.setAccessible(true);
        ((ARRealizeModel) model.get(activity)).onTrigger(701, null);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // An alarm shows the network reload text, and its button loads the page a second time.
        ArTracker.getInstance().notifyAlarm(null);
        idle();
        View page = (View) web.getParent().getParent();
        assertEquals("喵呜～网络不给力啊,\n刷新下试试吧", ((TextView) page.findViewById(ViewIds.mis_ar_reload_text)).getText());
        page.findViewById(ViewIds.mis_ar_reload_button).performClick();
        assertEquals(2, web.loadedUrls.size());
        ARDrawResult result = ARDrawResult.getInstance();
        // A result with viewport 0,0,4,4 and no models reaches the page as an arpluginupdate
        // event.
        result.setCommonParam(new int[]{0, 0, 4, 4}, new float[16]);
        ArTracker.getInstance().notifyResult(result);
        assertTrue(lastScript(web).contains("'arpluginupdate', '{\"models\":[],\"viewport\":[0,0,4,4]}'"));
        // An engine error shows its message as a toast and finishes the screen.
        ArTracker.getInstance().notifyError("x");
        assertEquals("x", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void displayRotationTurnsTheEngineProjection() throws Exception {
        Host.device();
        Host.fileware("MisAR.so");
        ARSquareActivity activity = start("ARSQ", PAGE).get();
        // After a turn to 90 degrees, entry 0 of the projection is 0 and entry 1 is about
        // 1.7320509.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        activity.onConfigurationChanged(new Configuration());
        ArRenderer renderer = new ArRenderer();
        renderer.onSurfaceChanged(null, 480, 640);
        assertTrue(ARDrawEngine.nativeDrawFrame(ARDrawResult.getInstance()));
        float[] projection = ARDrawResult.getInstance().mProjectMatrix;
        assertEquals(0, projection[0], 1e-5);
        assertEquals(1.7320509, projection[1], 1e-5);
    }

    @Test
    public void cameraRunsInTheSupportedRangeOfTheFrameRateThirtyByDefault() {
        Host.device();
        CameraConfig config = new CameraConfig();
        // Frame rate 0 gives the default of 30. Android gives the range in thousandths of a frame
        // per second, so {10000, 30000} is 10 to 30 fps. The camera is reset before the assert so
        // a failure doesn't leave it open.
        config.setFrameRate(0);
        CameraManager.getInstance().setExtraData(config);
        assertTrue(CameraManager.getInstance().openCamera(true));
        int[] fps = new int[2];
        CameraManager.getInstance().camera.getParameters().getPreviewFpsRange(fps);
        CameraManager.getInstance().reset();
        assertArrayEquals(new int[]{10000, 30000}, fps);
    }
}
