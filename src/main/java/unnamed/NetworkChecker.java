package unnamed;

import android.content.Context;

import com.tmall.wireless.common.util.TMNetworkUtil;

/** Whether the device has a connected network, as the host's network helper tells. */
public class NetworkChecker {
    public static boolean isConnected(Context context) {
        return TMNetworkUtil.isNetworkConnected(context);
    }
}
