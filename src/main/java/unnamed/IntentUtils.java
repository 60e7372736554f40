package unnamed;

import android.content.Intent;
import android.net.Uri;

/**
 * Reads a screen's start parameters: an Intent extra, or else a query parameter of the Intent's data.
 */
public class IntentUtils {
    public static boolean hasParam(Intent intent, String name) {
        return getParam(intent, name) != null;
    }

    public static String getParam(Intent intent, String name) {
        String value = intent.getStringExtra(name);
        Uri data = intent.getData();
        return value != null || data == null || data.isOpaque() ? value : data.getQueryParameter(name);
    }
}
