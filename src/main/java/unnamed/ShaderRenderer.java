/*
 * GLSurfaceView calls the Renderer methods on its GL thread. onSurfaceCreated builds the program
 * and two textures, and onDrawFrame renders the newest frame and draws it as one full-screen quad.
 * setFrame, reset, release and getBitmap take the same instance lock as the buffer work in
 * onDrawFrame, so the buffers are not swapped or cleared while they are being filled or read.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.tmall.wireless.magicmirror.render.ui.ShaderFragment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the beauty mirror. Each camera frame (NV21 at the camera's preview size, set by setFrame)
 * goes through the fragment's RenderState as event EVENT_KEY_RENDER, which fills the luma and chroma
 * buffers with the beauty engine's output; these are drawn as two textures that a shader turns into
 * RGB, turned upright (mirrored for the front camera, and mirrored again when flipped).
 */
public class ShaderRenderer implements GLSurfaceView.Renderer {
    private static final String VERTEX = "attribute vec4 pos; attribute vec2 tex; varying vec2 uv;"
            + " void main() { gl_Position = pos; uv = tex; }";
    /**
     * Luma comes from the red channel of texture y; the chroma pair comes from the r and a
     * channels of vu, centred by subtracting 0.5, which is 128 in texture units.
     */
    private static final String FRAGMENT = "precision mediump float; varying vec2 uv; uniform sampler2D y;"
            + " uniform sampler2D vu; void main() { float l = texture2D(y, uv).r; vec4 c = texture2D(vu, uv) - 0.5;"
            + " gl_FragColor = vec4(l + 1.402 * c.r, l - 0.344 * c.a - 0.714 * c.r, l + 1.772 * c.a, 1.0); }";
    /**
     * Corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
     */
    private static final float[] SQUARE = {-1, -1, 1, -1, -1, 1, 1, 1};
    /**
     * Texture coordinates per SQUARE corner, with screen x running along the texture's second
     * axis. FRONT gives each corner what BACK gives the corner above or below it.
     */
    private static final float[] BACK = {1, 1, 1, 0, 0, 1, 0, 0};
    private static final float[] FRONT = {0, 1, 0, 0, 1, 1, 1, 0};

    private final ShaderFragment fragment;
    private final int[] textures = new int[2];
    private int program;
    private byte[] frame;
    private byte[] output;
    /**
     * luma holds w*h bytes and chroma holds w*h/2 bytes of interleaved pairs, both filled by the
     * render event.
     */
    private ByteBuffer luma;
    private ByteBuffer chroma;
    /**
     * The size of the buffers last filled, so getBitmap decodes them at that size even after the
     * preview size changes.
     */
    private int width;
    private int height;
    private boolean flipped;

    public ShaderRenderer(Context context, ShaderFragment fragment) {
        this.fragment = fragment;
    }

    public synchronized void setFrame(byte[] frame) {
        this.frame = frame;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    /** Forgets the frame of the camera that was switched away from. */
    public synchronized void reset() {
        frame = null;
    }

    /**
     * With output null, the next drawn frame reallocates all buffers; until then getBitmap returns
     * null.
     */
    public synchronized void release() {
        frame = null;
        output = null;
        luma = null;
        chroma = null;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
        GLES20.glLinkProgram(program);
        GLES20.glGenTextures(2, textures, 0);
        // Rows are packed tightly; with the default 4-byte alignment, a width not divisible by 4
        // would be read with padding.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        int w = CameraManager.getInstance().previewWidth, h = CameraManager.getInstance().previewHeight;
        synchronized (this) {
            // At 640x480 a frame needs 640*480*3/2 = 460800 bytes; a missing or shorter frame is
            // skipped without drawing.
            if (frame == null || frame.length < w * h * 3 / 2) {
                return;
            }
            // Reallocates only when the size changes: at 640x480, luma gets 307200 bytes and
            // chroma 153600.
            if (output == null || output.length != w * h * 3 / 2) {
                output = new byte[w * h * 3 / 2];
                luma = ByteBuffer.allocateDirect(w * h);
                chroma = ByteBuffer.allocateDirect(w * h / 2);
            }
            width = w;
            height = h;
            fragment.mCurrentState.onEvent(ShaderFragment.EVENT_KEY_RENDER, w, h, frame, output, luma, chroma);
            texture(0, GLES20.GL_LUMINANCE, w, h, luma);
            // Chroma is half size in each direction with two bytes per texel: 320x240x2 = 153600
            // bytes.
            texture(1, GLES20.GL_LUMINANCE_ALPHA, w / 2, h / 2, chroma);
        }
        float[] texCoords = CameraManager.getInstance().isFrontFacing() ? FRONT : BACK;
        if (flipped) {
            // Swaps each left corner's coordinates with its right neighbour's, mirroring the image
            // across the screen.
            texCoords = new float[] {texCoords[2], texCoords[3], texCoords[0], texCoords[1],
                    texCoords[6], texCoords[7], texCoords[4], texCoords[5]};
        }
        GLES20.glUseProgram(program);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "y"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "vu"), 1);
        attribute("pos", SQUARE);
        attribute("tex", texCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /** The last drawn frame, as the camera gives it (not turned). */
    public synchronized Bitmap getBitmap() {
        if (luma == null) {
            return null;
        }
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            // Index of the V,U pair that each 2x2 block shares: with width 4, i = 10 (row 2,
            // column 2) gives 1*4 + 1*2 = 6.
            int c = i / width / 2 * width + i % width / 2 * 2;
            float l = luma.get(i) & 0xff, v = (chroma.get(c) & 0xff) - 128, u = (chroma.get(c + 1) & 0xff) - 128;
            colors[i] = Color.rgb(clamp(l + 1.402f * v), clamp(l - 0.344f * u - 0.714f * v), clamp(l + 1.772f * u));
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        // Truncates, then limits the value: 260.7 gives 255 and -3.2 gives 0.
        return Math.max(0, Math.min(255, (int) value));
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private void texture(int unit, int format, int w, int h, ByteBuffer pixels) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
        // Without mipmaps, the default minifying filter would leave the texture incomplete; linear
        // filtering and edge clamping also let OpenGL ES 2.0 sample non-power-of-two sizes.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, w, h, 0, format, GLES20.GL_UNSIGNED_BYTE, pixels);
    }

    private void attribute(String name, float[] values) {
        int location = GLES20.glGetAttribLocation(program, name);
        // Four bytes per float in native byte order; a new buffer is made on each call.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, buffer);
        GLES20.glEnableVertexAttribArray(location);
    }
}
