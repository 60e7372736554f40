/*
 * Drives the magic mirror's web plug-in as a page would. Each test starts the mirror through
 * MirrorRun, accepts its first question and waits for the face model and surface, then sends
 * makeup or isSupport calls. It checks the answers, the resolved makeup models and the colour of a
 * drawn grey frame.
 */
package com.tmall.wireless.magicmirror;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.tmall.wireless.magicmirror.MirrorRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.taobao.windvane.jsbridge.WVCallBackContext;

import com.tmall.wireless.magicmirror.data.MagicMirrorDataManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import testsupport.Host;
import unnamed.MagicMirrorEngine;

@RunWith(RobolectricTestRunner.class)
public class TMMagicMirrorPluginTest {
    /**
     * Makeup items in the page's JSON form; the tests look models up by cspuid and version, and
     * files by url and version.
     */
    private static final String LIP = "{\"cspuid\":\"1001\",\"version\":\"1\",\"url\":\"/mirror/makeup/lip_red.dat\",\"weight\":0.8}";
    private static final String BLUSH = "{\"cspuid\":\"1002\",\"version\":\"1\",\"url\":\"/mirror/makeup/blush_pink.dat\",\"weight\":0.4}";

    @Before
    public void device() {
        Host.device();
        // Resets the shared data manager before each test so one test's lookups don't see the
        // models another test filled.
        MagicMirrorDataManager.getInstance().destroy();
    }

    private static MirrorRun readyScreen() {
        MirrorRun run = new MirrorRun();
        MirrorRun.answer(BUTTON_POSITIVE);
        return run.ready();
    }

    private static WVCallBackContext call(MirrorRun run, String action, String makeup) throws Exception {
        // Wraps makeup as a one-string argument array holding a JSON list: LIP gives ['[{…}]'], an
        // empty string gives ['[]'] (no makeup) and null gives [] (no argument).
        return run.web().callTMPlugin("magicmirror", action, makeup == null ? "[]" : "['[" + makeup + "]']");
    }

    /** The page's calls on the web layer: makeup on the live preview, isSupport, anything else. */
    @Test
    public void pageMakesUpTheLivePreviewAndAsksForSupport() throws Exception {
        MirrorRun run = readyScreen();
        // The call answers OK at once while the models arrive later, hence the wait before
        // drawing.
        assertEquals("[OK:]", call(run, "makeup", LIP).answers.toString());
        waitFor(() -> run.fragment().getMakeupModels() != null);
        // Grey 100 is 0x64; with the lip at weight 0.8 the corner pixel reads 0xa2 (162).
        assertEquals(0xffa2a2a2, run.draw(100).getPixel(0, 0));
        WVCallBackContext support = call(run, "isSupport", null);
        waitFor(() -> !support.answers.isEmpty());
        assertEquals("[OK:{\"result\":\"true\"}]", support.answers.toString());
        assertEquals("[INVALID_ACTION:]", call(run, "photo", null).answers.toString());
    }

    @Test
    public void makeupModelsAreResolvedFromTheMapsOrFetchedAndRecorded() throws Exception {
        MirrorRun run = readyScreen();
        call(run, "makeup", LIP + "," + BLUSH);
        waitFor(() -> run.fragment().getMakeupModels() != null);
        assertEquals(2, run.fragment().getMakeupModels().size());
        MagicMirrorDataManager data = MagicMirrorDataManager.getInstance();
        // The fetched lip file is on disk, and the model map (by cspuid) and the file map (by url)
        // give the same path.
        String lip = data.getModelMap("1001", "1").magicMirrorModleFileData.sdCardPath;
        assertTrue(new File(lip).isFile());
        assertEquals(lip, data.getModelFileMap("/mirror/makeup/lip_red.dat", "1").sdCardPath);

        // A new cspuid with a known url resolves straight away, without waiting, to the lip file
        // already fetched, and is recorded under 1003.
        call(run, "makeup", LIP.replace("1001", "1003").replace("0.8", "0.2"));
        assertEquals(lip, run.fragment().getMakeupModels().get(0).path);
        assertNotNull(data.getModelMap("1003", "1"));
        assertEquals(0xff737373, run.draw(100).getPixel(0, 0));

        // An empty list removes the makeup, so the pixel is the input grey 0x64 again.
        call(run, "makeup", "");
        assertEquals(0xff646464, run.draw(100).getPixel(0, 0));
        call(run, "makeup", LIP.replace("1001", "1003"));
        // Deleting the file behind a recorded model makes the next draw show the init-failure
        // toast.
        assertTrue(new File(lip).delete());
        run.draw(100);
        assertEquals("亲，初始化失败了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void isSupportFollowsTheConfigAndMakeupNeedsTheScreen() throws Exception {
        MagicMirrorEngine.getInstance().detach();
        assertEquals("ERROR", new TMMagicMirrorPlugin().getMakeup("[]").getStatus().name());
        ShadowBuild.setModel("GT-I9000");
        WVCallBackContext unsupported = new TMMagicMirrorPlugin().call(null, "isSupport", "[]");
        waitFor(() -> !unsupported.answers.isEmpty());
        assertEquals("[OK:{\"result\":\"false\"}]", unsupported.answers.toString());
        // The model set above and this server URL stay for the rest of the test; the unreachable
        // address makes isSupport answer ERROR with the ConnectException.
        System.setProperty("tm.server.url", "http://127.0.0.1:1");
        WVCallBackContext failed = new TMMagicMirrorPlugin().call(null, "isSupport", "[]");
        waitFor(() -> !failed.answers.isEmpty());
        assertTrue(failed.answers.get(0).startsWith("ERROR:java.net.ConnectException"));
    }
}
