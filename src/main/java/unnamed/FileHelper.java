package unnamed;

import android.content.Context;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The files named by the "fileware" config (entries {name, url, version, secureCode, ...}) are
 * kept in <files dir>/fileware/<name>.
 */
public class FileHelper {
    /**
     * The local path of the configured file, or null while it is not there; then its entry's url is
     * fetched into place in the background for a later call.
     */
    public static String getFilePath(Context context, String name) {
        File dir = new File(context.getFilesDir(), "fileware");
        File file = new File(dir, name);
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        for (String entry : ConfigCenter.getInstance().getConfigList("fileware")) {
            try {
                JSONObject json = new JSONObject(entry);
                if (name.equals(json.optString("name")) && json.has("url")) {
                    DownloadManager.getInstance().download(json.getString("url"), dir.getPath(), 0L, name, LOG_ERRORS);
                }
            } catch (JSONException e) {
                Logger.warn("FileHelper", "bad fileware entry: " + entry);
            }
        }
        return null;
    }

    private static final DownloadManager.DownloadCallback LOG_ERRORS = new DownloadManager.DownloadCallback() {
        @Override
        public void onDownloadProgress(int percent) {
        }

        @Override
        public void onDownloadError(String url, int errorCode, String msg) {
            Logger.warn("FileHelper", "fileware download failed: " + url + " " + errorCode + " " + msg);
        }

        @Override
        public void onDownloadFinish(String url, String filePath) {
        }

        @Override
        public void onBatchFinish(boolean allSuccess) {
        }
    };
}
