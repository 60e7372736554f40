package unnamed;

/**
 * Told when the render layer fails (ShaderFragment: method "error").
 */
public interface ErrorListener {
    void onError(String methodName, String jsonData);
}
