package unnamed;

/**
 * Receives the render layer's events (ShaderFragment.EVENT_KEY_RENDER with its parameters).
 */
public interface RenderEventListener {
    void onEvent(int category, Object... params);
}
