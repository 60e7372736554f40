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
        String focusModel2 = focusMode.trim();
        if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(focusModel2) || Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(focusModel2)) {
            this.focusModeSet = true;
            this.focusMode = focusModel2;
        }
    }

    public void setFrameRate(int frameRatePerSec) {
        int frameRate2 = frameRatePerSec < 1 ? 30 : frameRatePerSec;
        this.frameRateSet = true;
        this.frameRate = frameRate2 * 1000;
    }

    public void setScale(float scale2, int minHeight2) {
        float scale3 = scale2 < 0.0f ? 4.0f / 3 : scale2;
        int minHeight3 = minHeight2 < 0 ? 400 : minHeight2;
        this.sizeSet = true;
        this.scale = scale3;
        this.minHeight = minHeight3;
    }
}
