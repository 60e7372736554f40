/*
 * Lays a GL overlay on top of the marker camera preview. Each resume builds a fresh translucent
 * GLSurfaceView with the supplied renderer, and each pause pauses and detaches it. Marker updates
 * are handed to the renderer and trigger a single on-demand render, so drawing happens only when
 * new marker data arrives.
 */
package unnamed;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.widget.FrameLayout;

import java.util.HashMap;

public class GlMarkerPreview extends MarkerPreview {
    private GLSurfaceView glView;
    private ArRenderer2 renderer;
    private int glVersion;

    public GlMarkerPreview(Activity activity, FrameLayout container, ArRenderer2 renderer, int glVersion) {
        super(activity, container);
        this.renderer = renderer;
        this.glVersion = glVersion;
    }

    @Override
    protected void addView(FrameLayout container) {
        super.addView(container);

        ViewUtils.detachFromParent(glView);
        glView = new GLSurfaceView(container.getContext());
        configureGl(glView, renderer);
        // Added after the capture container, which sits at index 0, so the overlay is drawn above
        // the camera view.
        container.addView(glView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void removeView(FrameLayout container) {
        super.removeView(container);

        if (glView != null) {
            // The surface's GL thread is paused before the view is dropped; a new view is created
            // on the next resume.
            glView.onPause();
        }

        ViewUtils.detachFromParent(glView);
        glView = null;
    }

    @Override
    public void onMarkers(int[] viewport, float[] projection, HashMap<String, float[]> markers) {
        // Updates arriving while paused, when glView is null, are dropped rather than stored in
        // the renderer.
        if (glView != null) {
            // The arrays and map are stored by reference, so the renderer sees later changes the
            // caller makes to them.
            renderer.viewPort = viewport;
            renderer.setFrameData(projection, markers);
            glView.requestRender();//renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY
        }
    }

    private void configureGl(GLSurfaceView glView, ArRenderer2 renderer) {
        //版本号须在setRenderer()前设置
        if (glVersion == 2) {

            //检测是否支持opengles 2.0
            if (!GlSupport.isGles2Supported(getAppContext())) {
                if (TraceLog.enabled) log("makeGlConfig: OpenGL ES 2.x is not supported, so use 1.x");

                glView.setEGLContextClientVersion(1);
            } else {
                glView.setEGLContextClientVersion(2);
            }
        } else {
            glView.setEGLContextClientVersion(1);
        }

        // 意思是红绿蓝各8bit，透明度8bit，depth 16bit,stencil 0bit
        glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        //半透明surface
        glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

        // setRenderMode needs the GL thread that setRenderer starts, so this order must be kept.
        glView.setRenderer(renderer);
        // 表示仅当调用requestRender()时才会请求重新渲染
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        //置于媒体Surface之上
        glView.setZOrderMediaOverlay(true);
    }
}
