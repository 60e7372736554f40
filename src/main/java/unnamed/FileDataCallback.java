package unnamed;

/**
 * Whether the algorithm file is ready: 3 ready, 4 not to be had (MagicMirrorDataManager).
 */
public interface FileDataCallback {
    void onResult(int resultCode);
}
