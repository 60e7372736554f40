package unnamed;

import android.content.Context;
import android.os.Environment;

/**
 * Where pictures for the gallery are written.
 */
public class StorageUtils {
    /** The shared Pictures folder (the writer creates it when missing). */
    public static String getPictureDir(Context context) {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
    }
}
