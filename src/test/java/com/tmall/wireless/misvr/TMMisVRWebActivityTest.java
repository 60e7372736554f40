/*
 * Drives the VR web Activity under Robolectric, with a view intent whose data URI carries a
 * pageFlag and an encoded page url, on Wi-Fi at launch. The tests cover four cases: the page loads
 * full-screen in the decor view, and its back button finishes the Activity; an intent missing
 * either parameter is rejected; a page reported as finished within 30 seconds is kept; and a page
 * never reported is destroyed, leaving a reload button that works only while the network is up.
 */
package com.tmall.wireless.misvr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import com.alibaba.argo.webview.ArgoWebviewWarpper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import testsupport.Host;
import unnamed.AppResourceIds;

@RunWith(RobolectricTestRunner.class)
public class TMMisVRWebActivityTest {
    static final String URL = "http://127.0.0.1/vr.html";

    static TMMisVRWebActivity start(String data) {
        Host.network("wifi");
        // setup() takes the Activity through create, start and resume and makes it visible, so
        // each test begins where a user would after launch.
        return Robolectric.buildActivity(TMMisVRWebActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(data))).setup().get();
    }

    static TMMisVRWebActivity startVR() {
        // Uri.encode keeps the inner url's ':' and '/' from being read as parts of the outer URI,
        // and the first test expects the plain URL back, so the Activity must decode it.
        return start("tmall://page.tm/vr?pageFlag=MisVR&url=" + Uri.encode(URL));
    }

    static void wait30s() {
        // Advances the paused main looper's clock by 30 seconds and runs every task due in that
        // span, which reaches the page timeout without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    @Test
    public void showsThePageFullScreenAndBackFinishes() {
        TMMisVRWebActivity a = startVR();
        ArgoWebviewWarpper argo = a.mArgoView;
        assertEquals(URL, shadowOf(argo).getLastLoadedUrl());
        assertSame(a.getWindow().getDecorView(), argo.getParent());
        assertTrue((a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        a.findViewById(AppResourceIds.ViewIds.mis_vr_back_btn).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void badIntentToastsAndFinishes() {
        // Each data URI lacks one parameter, the first the pageFlag and the second the url, and
        // either must end in the parameter toast with no web view created.
        for (String data : new String[] {"tmall://page.tm/vr?url=" + URL, "tmall://page.tm/vr?pageFlag=MisVR"}) {
            TMMisVRWebActivity a = start(data);
            assertEquals(TMMisVRWebActivity.PARAM_ERROR, ShadowToast.getTextOfLatestToast());
            assertTrue(a.isFinishing());
            assertNull(a.mArgoView);
        }
    }

    @Test
    public void visiblePageStaysAndItsCloseFinishes() {
        TMMisVRWebActivity a = startVR();
        ArgoWebviewWarpper argo = a.mArgoView;
        // Reporting the page as finished before the 30 seconds pass is what keeps the same web
        // view alive and the reload button hidden.
        shadowOf(argo).getWebViewClient().onPageFinished(argo, URL);
        wait30s();
        assertSame(argo, a.mArgoView);
        assertEquals(View.GONE, a.mReloadBtn.getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(argo).getWebChromeClient().onCloseWindow(argo);
        assertTrue(a.isFinishing());
    }

    @Test
    public void neverVisibleThenReloadOfflineAndOnline() {
        TMMisVRWebActivity a = startVR();
        ArgoWebviewWarpper argo = a.mArgoView;
        wait30s();
        assertTrue(shadowOf(argo).wasDestroyCalled());
        assertNull(a.mArgoView);
        assertEquals(TMMisVRWebActivity.LOAD_ERROR, ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.mReloadBtn.getVisibility());
        Host.network("none");
        a.mReloadBtn.performClick();
        assertEquals("当前网络不可用,请检查您的网络设置", ShadowToast.getTextOfLatestToast());
        assertNull(a.mArgoView);
        Host.network("wifi");
        a.mReloadBtn.performClick();
        assertEquals(View.GONE, a.mReloadBtn.getVisibility());
        assertEquals(URL, shadowOf(a.mArgoView).getLastLoadedUrl());
    }
}
