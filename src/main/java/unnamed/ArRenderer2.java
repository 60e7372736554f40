/*
 * Base GL renderer that stores the viewport, projection matrix and marker map handed to it for
 * each frame; subclasses supply the actual drawing callbacks.
 */
package unnamed;

import android.opengl.GLSurfaceView;

import java.util.HashMap;

public abstract class ArRenderer2 implements GLSurfaceView.Renderer {
    protected float[] projection;
    protected HashMap<String, float[]> markers;
    public int[] viewPort;

    void setFrameData(float[] projection, HashMap<String, float[]> markers) {
        this.projection = projection;
        this.markers = markers;
    }
}
