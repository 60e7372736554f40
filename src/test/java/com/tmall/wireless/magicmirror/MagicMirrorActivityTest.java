/*
 * Runs the mirror screen from the host's launch through a MirrorRun helper. The tests cover the
 * rendered preview and its controls, the defaults for bad parameters, the ways the screen ends
 * early, and the choice of algorithm file. State is shared across tests: the data manager
 * singleton is reset before each one, and the CacheManager entry under ALGORITHMS_INFO decides
 * which algorithm dialog, if any, appears.
 */
package com.tmall.wireless.magicmirror;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.tmall.wireless.magicmirror.MirrorRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.tmall.wireless.magicmirror.data.MagicMirrorDataManager;
import com.tmall.wireless.magicmirror.data.file.AlgorithmsFileData;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;
import testsupport.Host;
import unnamed.CacheManager;
import unnamed.CameraManager;
import unnamed.LoadingDialog;
import unnamed.MagicMirrorResource;

@RunWith(RobolectricTestRunner.class)
public class MagicMirrorActivityTest {
    @Before
    public void device() {
        // The data manager is destroyed before each test, so no earlier run's data carries over.
        Host.device();
        MagicMirrorDataManager.getInstance().destroy();
    }

    /** From the host's Intent to the rendered preview, then the controls. */
    @Test
    public void startsToTheRenderedPreview() {
        String page = Host.server() + "/mirror/page.html";
        MirrorRun run = new MirrorRun("magicMirror", "1", "mode", "1", "url", page, "height", "0.5");
        MagicMirrorActivity activity = run.activity;
        waitFor(() -> activity.findViewById(MagicMirrorResource.id.magic_mirror_btn_group).isShown());
        // The first dialog asks to download the algorithms; answering positive lets the run reach
        // ready.
        assertEquals(activity.getString(MagicMirrorResource.string.magic_mirror_algorithms_download), MirrorRun.answer(BUTTON_POSITIVE));
        run.ready();
        // The loading dialog reports full progress once the run is ready.
        assertEquals(100, ((LoadingDialog) ShadowDialog.getLatestDialog()).getProgress());
        assertEquals(0xff646464, run.draw(100).getPixel(0, 0));
        // The web view loads the url extra and carries the mirror plug-in under the name
        // magicmirror.
        assertEquals(page, shadowOf(run.web()).getLastLoadedUrl());
        assertTrue(run.web().plugins.get("magicmirror") instanceof TMMagicMirrorPlugin);

        // The front camera is used first; the camera button switches to the back one.
        assertTrue(CameraManager.getInstance().isFrontFacing());
        activity.findViewById(MagicMirrorResource.id.magic_mirror_camera_btn).performClick();
        assertFalse(CameraManager.getInstance().isFrontFacing());
        View zoom = activity.findViewById(MagicMirrorResource.id.magic_mirror_webviewzoom_btn);
        View web = activity.findViewById(MagicMirrorResource.id.magic_mirror_webview);
        // The zoom button toggles the web view between gone and shown with a positive height.
        zoom.performClick();
        assertEquals(View.GONE, web.getVisibility());
        zoom.performClick();
        assertTrue(web.isShown() && web.getLayoutParams().height > 0);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingModeAndMalformedHeightKeepTheDefaults() {
        MagicMirrorActivity activity = new MirrorRun("magicMirror", "1", "height", "half").activity;
        // Example: a 1280-pixel-high display gives half = 640 and a web view height of (int) (640
        // * 0.6) = 384.
        int half = activity.getResources().getDisplayMetrics().heightPixels / 2;
        assertEquals((int) (half * 0.6), activity.findViewById(MagicMirrorResource.id.magic_mirror_webview).getLayoutParams().height);
    }

    @Test
    public void unsupportedDeviceOrFailedConfigRequestEndsTheScreen() {
        // An unsupported model finishes the screen with a toast.
        ShadowBuild.setModel("GT-I9000");
        MagicMirrorActivity unsupported = new MirrorRun().activity;
        waitFor(unsupported::isFinishing);
        assertEquals("亲,您的机型暂不支持此功能", ShadowToast.getTextOfLatestToast());

        // A server url on port 1 of the local machine makes the config request fail, which also
        // ends the screen, with its own toast.
        System.setProperty("tm.server.url", "http://127.0.0.1:1");
        MagicMirrorActivity failed = new MirrorRun().activity;
        waitFor(failed::isFinishing);
        assertEquals("网络请求失败,请检查您的网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void algorithmFileIsUpgradedOrTakenFromTheCacheOrEndsTheScreen() throws Exception {
        // A cached version 1.0 pointing at an existing file brings up the upgrade dialog;
        // declining it keeps the cached file as the fragment's mAlgorithmsFile.
        File old = new File(RuntimeEnvironment.getApplication().getFilesDir(), "face_model_1.0.dat");
        Files.write(old.toPath(), "face model 1.0".getBytes());
        AlgorithmsFileData cached = new AlgorithmsFileData();
        cached.version = "1.0";
        cached.sdCardPath = old.getPath();
        CacheManager.getInstance().put("ALGORITHMS_INFO", cached, 60);
        MirrorRun upgrade = new MirrorRun();
        assertEquals(upgrade.activity.getString(MagicMirrorResource.string.magic_mirror_algorithms_updata), MirrorRun.answer(BUTTON_NEGATIVE));
        upgrade.ready();
        assertEquals(old.getPath(), ReflectionHelpers.getField(upgrade.fragment(), "mAlgorithmsFile"));

        ShadowAlertDialog.reset();
        // With the cache at version 1.1 no alert dialog appears; reset() above keeps the first
        // run's dialog from counting.
        cached.version = "1.1";
        CacheManager.getInstance().put("ALGORITHMS_INFO", cached, 60);
        new MirrorRun().ready();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With a lifetime of 0 and the data manager destroyed, declining the dialog that follows
        // ends the screen.
        CacheManager.getInstance().put("ALGORITHMS_INFO", cached, 0);
        MagicMirrorDataManager.getInstance().destroy();
        MagicMirrorActivity declined = new MirrorRun().activity;
        MirrorRun.answer(BUTTON_NEGATIVE);
        waitFor(declined::isFinishing);
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast());

        // The stub server then serves a copy holding only mirror/config.json, so any other file
        // the screen asks for is missing, and it ends with the same toast.
        File data = Files.createTempDirectory("mirror").toFile();
        new File(data, "mirror").mkdir();
        Files.copy(new File(System.getProperty("stubs.data"), "mirror/config.json").toPath(), new File(data, "mirror/config.json").toPath());
        StubServer.start(data);
        MagicMirrorActivity failed = new MirrorRun().activity;
        waitFor(failed::isFinishing);
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
    }
}
