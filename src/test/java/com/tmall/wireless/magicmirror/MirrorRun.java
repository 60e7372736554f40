package com.tmall.wireless.magicmirror;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tmall.wireless.magicmirror.render.ui.ShaderFragment;
import com.tmall.wireless.magicmirror.view.MagicMirrorWebViewFragment;
import com.tmall.wireless.webview.deprecated.view.TMWebView;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import unnamed.CameraManager;
import unnamed.MagicMirrorResource;
import unnamed.ShaderRenderer;

/** The beauty mirror started from an Intent as the host does, with the device's part played: dialogs, surface, camera frames, GL thread. */
final class MirrorRun {
    final MagicMirrorActivity activity;

    /** Extras as name, value pairs; Host's device must be set up. */
    MirrorRun(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MagicMirrorActivity.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        activity = Robolectric.buildActivity(MagicMirrorActivity.class, intent).setup().get();
    }

    /** Lets the background work and the main looper run until done (10 s at most). */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** Clicks a button (AlertDialog.BUTTON_*) of the question that shows up and gives its message. */
    static String answer(int button) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        return shadowOf(dialog).getMessage().toString();
    }

    ShaderFragment fragment() {
        return ReflectionHelpers.getField(activity, "mShaderFragment");
    }

    TMWebView web() {
        return (TMWebView) ((MagicMirrorWebViewFragment) ReflectionHelpers.getField(activity, "mWebViewFragment")).getWebView();
    }

    /** Waits for the face model, then gives the hole its surface, which starts the camera preview. */
    MirrorRun ready() {
        waitFor(() -> ReflectionHelpers.<Boolean>getField(fragment(), "hasFaceModel"));
        SurfaceView hole = activity.findViewById(MagicMirrorResource.id.hole);
        for (SurfaceHolder.Callback callback : shadowOf(hole).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(hole.getHolder(), 0, 1, 1);
        }
        return this;
    }

    /** A grey camera frame (NV21, neutral chroma) through the renderer, as the GL thread draws it. */
    Bitmap draw(int grey) {
        int size = CameraManager.getInstance().previewWidth * CameraManager.getInstance().previewHeight;
        byte[] frame = new byte[size * 3 / 2];
        Arrays.fill(frame, 0, size, (byte) grey);
        Arrays.fill(frame, size, frame.length, (byte) 128);
        shadowOf(CameraManager.getInstance().camera).invokePreviewCallback(frame);
        ShaderRenderer renderer = ReflectionHelpers.getField(fragment(), "render");
        renderer.onDrawFrame(null);
        return renderer.getBitmap();
    }
}
