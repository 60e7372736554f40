/*
 * Shadows YuvImage.compressToJpeg so camera frames can be encoded on the JVM. Each pixel of the
 * requested rectangle is converted from NV21 to ARGB, and the pixel array is then handed to
 * Bitmap's JPEG encoder at the given quality.
 */
package testsupport;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import java.io.OutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** The device's JPEG encoder of camera frames (YuvImage.compressToJpeg, NV21), which the host lacks: NV21 to RGB, then the Bitmap encoder. */
@Implements(YuvImage.class)
public class YuvImageShadow {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        int w = image.getWidth(), h = image.getHeight();
        byte[] yuv = image.getYuvData();
        int[] argb = new int[rect.width() * rect.height()];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                // NV21 stores the full Y plane first, then one interleaved V,U pair per 2x2 block;
                // for x=5, y=3 in a 640-wide frame the pair starts at 640*h + 1*640 + 4.
                int lum = yuv[y * w + x] & 0xff, uv = w * h + (y / 2) * w + (x & ~1);
                int v = (yuv[uv] & 0xff) - 128, u = (yuv[uv + 1] & 0xff) - 128;
                int r = clamp(lum + 1.402f * v), g = clamp(lum - 0.344f * u - 0.714f * v), b = clamp(lum + 1.772f * u);
                argb[(y - rect.top) * rect.width() + x - rect.left] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        return Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    /**
     * The cast truncates toward zero before clamping, so 255.9 gives 255 and -3.2 gives 0.
     */
    private static int clamp(float value) {
        return Math.max(0, Math.min(255, (int) value));
    }
}
