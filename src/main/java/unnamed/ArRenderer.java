/*
 * GL renderer that forwards surface creation, resizing and per-frame drawing to the native
 * ARDrawEngine on the GL thread. After each frame it reports to the ArTracker singleton: the
 * shared ARDrawResult when the native draw succeeds, or an alarm message when it returns false.
 */
package unnamed;

import android.opengl.GLSurfaceView;

import com.tmall.wireless.misar.render.ARDrawEngine;
import com.tmall.wireless.misar.render.ARDrawResult;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ArRenderer implements GLSurfaceView.Renderer {
    public ArRenderer() {
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        ARDrawEngine.nativeSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        ARDrawEngine.nativeSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // The same ARDrawResult singleton is filled by the native call and then passed on, so
        // listeners see the object that each later frame overwrites.
        if (!ARDrawEngine.nativeDrawFrame(ARDrawResult.getInstance())) {
            ArTracker.getInstance().notifyAlarm("喵～模型识别异常\n请重新加载");
        } else {
            ArTracker.getInstance().notifyResult(ARDrawResult.getInstance());
        }
    }
}
