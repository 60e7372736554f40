/*
 * Holds camera preview preferences with defaults of auto focus, 30, a 4:3 scale and a minimum
 * height of 400. Each setter replaces bad input with a default and raises the matching *Set flag,
 * so a reader can tell explicit values from defaults.
 */
package unnamed;

import android.hardware.Camera;

public class CameraConfig {
    public boolean focusModeSet = false;
    public boolean frameRateSet = false;
    public boolean sizeSet = false;

    public String focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
    public int frameRate = 30;
    public float scale = 4f / 3;
    public int minHeight = 400;


    public void setFocusMode(String focusMode) {
        String trimmedMode = focusMode.trim();
        // Only the two continuous focus modes are accepted. Any other value is ignored and leaves
        // focusModeSet false. A null argument throws at trim.
        if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(trimmedMode) || Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(trimmedMode)) {
            this.focusModeSet = true;
            this.focusMode = trimmedMode;
        }
    }

    public void setFrameRate(int frameRatePerSec) {
        int fps = frameRatePerSec < 1 ? 30 : frameRatePerSec;
        this.frameRateSet = true;
        // Stored in thousandths, e.g. 24 becomes 24000. Values below 1 fall back to 30, giving
        // 30000.
        this.frameRate = fps * 1000;
    }

    public void setScale(float scale, int minHeight) {
        // A negative scale falls back to 4/3 and a negative height to 400. Zero passes through
        // unchanged for both.
        float newScale = scale < 0.0f ? 4.0f / 3 : scale;
        int newMinHeight = minHeight < 0 ? 400 : minHeight;
        this.sizeSet = true;
        this.scale = newScale;
        this.minHeight = newMinHeight;
    }
}
