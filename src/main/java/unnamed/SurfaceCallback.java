/*
 * All the work happens in surfaceChanged, so the camera is bound to the holder again whenever the
 * surface's format or size changes, while creation and destruction are ignored. The camera comes
 * from the shared CameraManager singleton, and the call returns without touching the surface when
 * none is open.
 */
package unnamed;

import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Starts the open camera's preview on the mirror's hole surface once it is there: each preview
 * frame goes to the renderer and asks the GL view to draw.
 */
public class SurfaceCallback implements SurfaceHolder.Callback {
    private final GLSurfaceView glView;
    private final ShaderRenderer renderer;

    public SurfaceCallback(GLSurfaceView glView, ShaderRenderer renderer) {
        this.glView = glView;
        this.renderer = renderer;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        final CameraManager manager = CameraManager.getInstance();
        if (manager.camera == null) {
            return;
        }
        // The display is set and the frame callback handed over before startPreview; an
        // IOException from setPreviewDisplay skips the start and is only logged.
        try {
            manager.camera.setPreviewDisplay(holder);
            manager.startPreview(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    renderer.setFrame(manager.toFrame(data));
                    glView.requestRender();
                    manager.releaseFrame();
                }
            });
            manager.camera.startPreview();
        } catch (IOException e) {
            Logger.error("SurfaceCallback", e.toString());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
