/*
 * Checks three rules without a device. Url query parameters are split and percent-decoded into a
 * map. An intent's page flag is read only from its data URI's pageFlag parameter. A permission
 * request reports its answer through onGranted or onDenied only after the Activity is paused and
 * resumed, as happens when the system dialog closes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Url parameters, page flags and the permission answer. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    @Test
    public void urlParametersAreDecoded() {
        // The fragment after '#' does not join the last value, and %7B%22a%22%3A1%7D decodes to
        // {"a":1}.
        HashMap<String, String> p = UrlParser.parseParams("https://h.example/p?quality=8&cameraChange=true&t=%7B%22a%22%3A1%7D#x");
        assertEquals("8", p.get("quality"));
        assertEquals("true", p.get("cameraChange"));
        assertEquals("{\"a\":1}", p.get("t"));
        assertTrue(UrlParser.parseParams("https://h.example/p").isEmpty());
    }

    @Test
    public void pageFlagIsTheDataUrisPageFlagParameter() {
        Intent ar = new Intent(Intent.ACTION_VIEW, Uri.parse("tmall://page.tm/ar?pageFlag=ARSQ&url=https%3A%2F%2Fh.example%2Fp"));
        assertTrue(NavigationHelper.isPageFlagMatched(ar, "ARSQ"));
        assertFalse(NavigationHelper.isPageFlagMatched(ar, "AR"));
        assertFalse(NavigationHelper.isPageFlagMatched(new Intent(), "MisVR"));
        // A path segment equal to the flag does not count; only the query parameter does.
        assertFalse(NavigationHelper.isPageFlagMatched(new Intent(Intent.ACTION_VIEW, Uri.parse("tmall://page.tm/MisVR?url=x")), "MisVR"));
    }

    @Test
    public void permissionAnswerIsReadWhenTheActivityComesBack() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        final List<String> answers = new ArrayList<>();
        String[] camera = {Manifest.permission.CAMERA};
        PermissionRequest.request(controller.get(), camera).withRationale("why").onGranted(new Runnable() {
            public void run() {
                answers.add("granted");
            }
        }).onDenied(new Runnable() {
            public void run() {
                answers.add("denied");
            }
        }).start();
        assertEquals(Manifest.permission.CAMERA, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        // The answer is read on resume; the permission was still not granted, so the first request
        // runs onDenied.
        controller.pause().resume();
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PermissionRequest.request(controller.get(), camera).onGranted(new Runnable() {
            public void run() {
                answers.add("granted");
            }
        }).start();
        // The second request came after the grant, so its resume runs onGranted, giving one answer
        // per request.
        controller.pause().resume();
        assertEquals("[denied, granted]", answers.toString());
    }
}
