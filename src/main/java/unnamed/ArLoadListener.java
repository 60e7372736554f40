/*
 * Receives an AR archive load result: local file path, or error message.
 */
package unnamed;

public interface ArLoadListener {

    public void onSuccess(String file);

    public void onError(String error);
}
