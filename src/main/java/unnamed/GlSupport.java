package unnamed;

import android.app.ActivityManager;
import android.content.Context;

public class GlSupport {

    /**
     * Whether the device reports OpenGL ES 2.0 or later.
     */
    public static boolean isGles2Supported(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }
}
