/*
 * Callbacks for session stop, session start with view geometry, and each camera frame.
 */
package unnamed;

public interface ArSessionListener {
    void onSessionStopped();
    void onSessionStarted(int[] viewPort, int width, int height, int rotation, boolean frontFacing);
    void onFrame(int[] viewPort, int width, int height, int rotation, boolean frontFacing, byte[] data);
}
