/*
 * Holds camera settings plus fieldsSet, a bitmask of values set on purpose (1 type, 2 fps, 4 size,
 * 8 rotation). The Builder writes values together with their bits; applyChanges then copies only
 * flagged, differing values into another config and returns a mask of what changed, which
 * CameraManager2 uses to choose between reopening the camera and only restarting the preview.
 */
package unnamed;

import android.content.res.Configuration;
import android.util.Pair;
import android.view.Surface;

public class CameraConfig2 {
    private static final Pair<Integer , Integer> defaultSize = new Pair<>(640,480);

    public int type = 0;
    public int width = defaultSize.first;
    public int height = defaultSize.second;
    public int fps = 30;
    public int rotation = 0;
    public int fieldsSet = 0;

    private CameraConfig2() {

    }

    public int getFps() {
        return this.fps;
    }

    /**
     * Example: with 640x480 here and an incoming config that set only size to 1280x720, the result
     * is 4 and only width and height change; a null config returns 0.
     */
    public int applyChanges(CameraConfig2 config) {
        int changed = 0;
        if (config == null) {
            return changed;
        }
        int defined = config.fieldsSet;
        if ((defined & 1) != 0 && config.type != type) {
            changed |= 1;
            type = config.type;
        }
        if ((defined & 2) != 0 && config.getFps() != fps) {
            changed |= 2;
            fps = config.fps;
        }
        if ((defined & 4) != 0 && (config.width != width ||
                config.height != height)) {
            changed |= 4;
            width = config.width;
            height = config.height;
        }
        if ((defined & 8) != 0 && config.rotation != rotation) {
            changed |= 8;
            rotation = config.rotation;
        }
        return changed;
    }

    /**
     * fieldsSet is not copied, so the copy starts at 0 and applyChanges treats it as setting
     * nothing.
     */
    public CameraConfig2 copy() {
        CameraConfig2 copy = new CameraConfig2();
        copy.type = this.type;
        copy.fps = this.fps;
        copy.width = this.width;
        copy.height = this.height;
        copy.rotation = this.rotation;
        return copy;
    }

    /**
     * Landscape maps to ROTATION_90, every other value to ROTATION_0; only the rotation bit is
     * set.
     */
    public static CameraConfig2 fromOrientation(int orientation) {
        return new Builder().setRotation(orientation == Configuration.ORIENTATION_LANDSCAPE ? Surface.ROTATION_90 : Surface.ROTATION_0).build();
    }

    public static class Builder {
        private CameraConfig2 config ;

        public Builder() {
            config = new CameraConfig2();
        }

        /**
         * Works on the given config itself, so setters change that object in place.
         */
        public Builder(CameraConfig2 existing) {
            config = existing == null ? new CameraConfig2() : existing;
        }

        public Builder setType(int type) {
            config.type = type;
            config.fieldsSet |= 1;
            return this;
        }

        public Builder setSize(int w,int h) {
            config.width = w;
            config.height = h;
            config.fieldsSet |= 4;
            return this;
        }

        public Builder setRotation(int rotation) {
            config.rotation = rotation;
            config.fieldsSet |= 8;
            return this;
        }

        /**
         * Returns the same object the builder holds, so later setter calls still change it.
         */
        public CameraConfig2 build() {
            return config;
        }
    }
}
