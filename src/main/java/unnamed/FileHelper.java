package unnamed;

import android.content.Context;

import java.io.File;

/**
 * Files named by the "fileware" config are kept in <files dir>/fileware/<name>
 * (FilewareManager of SoPrepareManager is this class).
 */
public class FileHelper {
    /** The local path of the configured file, or null while it is not there. */
    public static String getFilePath(Context context, String name) {
        File file = new File(new File(context.getFilesDir(), "fileware"), name);
        return file.exists() ? file.getAbsolutePath() : null;
    }
}
