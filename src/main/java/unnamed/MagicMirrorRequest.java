package unnamed;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tmall.wireless.common.application.TMGlobals;
import com.tmall.wireless.magicmirror.network.MagicMirrorResponse;

import java.net.URL;
import java.util.Scanner;

/**
 * Asks the app's API gateway for the beauty mirror's config (or another mirror API, named by the requester):
 * GET &lt;server&gt;/mirror/&lt;apiName&gt;.json on a thread of its own; the callback runs on the main thread.
 */
public class MagicMirrorRequest {
    protected final com.tmall.wireless.magicmirror.network.MagicMirrorRequest request
            = new com.tmall.wireless.magicmirror.network.MagicMirrorRequest();

    public MagicMirrorRequest() {
        this("config");
    }

    protected MagicMirrorRequest(String apiName) {
        request.apiName = apiName;
        request.url = TMGlobals.getServerUrl() + "/mirror/" + apiName + ".json";
    }

    public void send(final MagicMirrorCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final MagicMirrorResponse content = new MagicMirrorResponse();
            try (Scanner in = new Scanner(new URL(request.url).openStream(), "UTF-8")) {
                JSONObject answer = JSON.parseObject(in.useDelimiter("\\A").next());
                content.errorCode = answer.getString("errorCode");
                content.errorMsg = answer.getString("errorMsg");
                content.data = answer.getJSONObject("data");
                main.post(() -> callback.onSuccess(request.requestType, content));
            } catch (Exception e) {
                content.errorMsg = e.toString();
                main.post(() -> callback.onFailure(request.requestType, content));
            }
        }, request.apiName).start();
    }

    /**
     * The config ({"unsupportedModels":[...]}) supports every device whose model it does not list.
     */
    public static boolean isSupported(MagicMirrorResponse response) {
        return !response.data.getJSONArray("unsupportedModels").contains(Build.MODEL);
    }
}
