/*
 * Holds the absolute path of a fixed subfolder under the app cache directory; path stays null
 * until init runs.
 */
package unnamed;

import android.content.Context;

import java.io.File;

public class CachePath {
    public static String path;

    public static void init(Context appContext) {
        path = appContext.getCacheDir().getAbsolutePath() + File.separator + "TidaAR";
    }
}
