package com.telmemex.tmall.ear.example;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.widget.FrameLayout;

import com.telmemex.tmall.ear.GLARActivity;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import unnamed.ArRenderer2;

/**
 * Example of the AR SDK's GLARActivity: a full-screen container and a renderer that marks each tracked marker;
 * the markers are those of the markers.dat named by the Intent's data (file://...).
 */
public class GlArExample extends GLARActivity {

    private FrameLayout container;

    @Override
    protected void beforeOnCreate() {
        TidaArLibrary.load(this);
        container = new FrameLayout(this);
        setContentView(container);
    }

    @Override
    protected FrameLayout supplyARContainer() {
        return container;
    }

    @Override
    protected ArRenderer2 supplyARRender() {
        return new MarkerRenderer();
    }

    @Override
    protected int supplyOpenGLVersion() {
        return 2;
    }

    @Override
    protected void afterOnCreate() {
        // The caller's part: the markers.dat path as the Intent's data (file://...).
        if (getIntent().getData() != null) {
            getGlARContent().addMarkers(getIntent().getData().getPath());
        }
    }

    /**
     * Clears a green square at the screen position of each marker's origin; uses only calls that GL ES 1 shares with 2.
     */
    public static class MarkerRenderer extends ArRenderer2 {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            if (markers == null) return;
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            GLES20.glClearColor(0, 1, 0, 1);
            for (float[] model : markers.values()) {
                float[] mvp = new float[16], p = new float[4];
                Matrix.multiplyMM(mvp, 0, projection, 0, model, 0);
                Matrix.multiplyMV(p, 0, mvp, 0, new float[]{0, 0, 0, 1}, 0);
                int x = viewPort[0] + (int) ((p[0] / p[3] + 1) / 2 * viewPort[2]);
                int y = viewPort[1] + (int) ((p[1] / p[3] + 1) / 2 * viewPort[3]);
                GLES20.glScissor(x - 16, y - 16, 32, 32);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        }
    }
}
