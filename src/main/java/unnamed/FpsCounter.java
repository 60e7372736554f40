package unnamed;

/*
 * FPS counter used to short time performance measurements
 */
public class FpsCounter {
    private int frameCount;
    private long lastTimeMs;
    private float fps;

    // Constructor
    public FpsCounter() {
        reset();
    }

    // Resets all internal variables
    public void reset() {
        frameCount = 0;
        lastTimeMs = 0;
        fps = 0;
    }

    // Note of frame call.
    public boolean tick() {
        boolean updated = false;
        ++frameCount;
        long timeMs = System.currentTimeMillis();

        // If the last time hasn't been initialized, we initialize it.
        if (lastTimeMs <= 0) {
            lastTimeMs = timeMs;
        }

        long duration = timeMs - lastTimeMs;
        // update fps if time interval exceeded
        if (duration >= 1000) {
            // Frames per elapsed second, e.g. 45 frames over 1500 ms gives 30.0.
            this.fps = ((float) (frameCount * 1000) / duration);
            this.frameCount = 0;
            this.lastTimeMs = timeMs;
            updated = true;
        }

        return updated;
    }

    // Get last calculated fps
    public float getFps() {
        return fps;
    }

    // Get fps as formatted string
    @Override
    public String toString() {
        return "FPS: " + fps;
    }
}
