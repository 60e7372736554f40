package unnamed;

import com.tmall.wireless.magicmirror.network.MagicMirrorResponse;

/**
 * The answer to a MagicMirrorRequest, on the main thread: onSuccess with the server's answer (whatever
 * its error code), onFailure when none came (its message says why).
 */
public interface MagicMirrorCallback {
    void onSuccess(int requestType, MagicMirrorResponse content);

    void onFailure(int requestType, MagicMirrorResponse content);
}
