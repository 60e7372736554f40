package unnamed;

import com.tmall.wireless.magicmirror.data.file.AlgorithmsFileData;
import com.tmall.wireless.magicmirror.network.MagicMirrorResponse;

/**
 * Asks the API gateway which algorithm file (the beauty engine's face model) goes with the app's
 * algorithm version: GET &lt;server&gt;/mirror/algorithms/&lt;version&gt;.json, data {"version":..., "downloadUrl":...}.
 */
public class AlgorithmsRequester {
    public void request(String version, MagicMirrorCallback callback) {
        new MagicMirrorRequest("algorithms/" + version).send(callback);
    }

    /** null when the answer has no data. */
    public static AlgorithmsFileData parse(MagicMirrorResponse response) {
        return response.data == null ? null : response.data.toJavaObject(AlgorithmsFileData.class);
    }
}
