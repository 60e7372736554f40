/*
 * Wraps DownloadManager so that each of its four callbacks is reposted to the main looper, letting
 * the listener touch views; only onDownloadStart runs directly on whatever thread called download.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.tmall.wireless.common.application.TMGlobals;

/**
 * Fetches the mirror's files from the app's servers into the app's files folder (magicmirror/)
 * through DownloadManager, reporting to a DownloadListener on the main thread.
 */
public class FileDownloader {
    private static final FileDownloader INSTANCE = new FileDownloader();

    public static FileDownloader getInstance() {
        return INSTANCE;
    }

    public void download(String url, final DownloadListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        // Fires synchronously, before the download is handed to DownloadManager.
        listener.onDownloadStart();
        String dir = TMGlobals.getApplication().getFilesDir() + "/magicmirror";
        DownloadManager.getInstance().download(url, dir, 0L, null, new DownloadManager.DownloadCallback() {
            @Override
            public void onDownloadProgress(final int percent) {
                // Each percent becomes a Progress built with the fixed extra arguments 1 and 100,
                // so 40 gives Progress(40, 1, 100).
                main.post(() -> listener.onProgress(new ProgressSource.Progress(percent, 1, 100), null));
            }

            @Override
            public void onDownloadError(String url, int errorCode, final String msg) {
                // Only the message reaches the listener; the url and error code are dropped.
                main.post(() -> listener.onDownloadError(msg));
            }

            @Override
            public void onDownloadFinish(String url, final String filePath) {
                main.post(() -> listener.onDownloadSuccess(filePath));
            }

            @Override
            public void onBatchFinish(final boolean allSuccess) {
                main.post(() -> listener.onDownloadFinished(allSuccess));
            }
        });
    }
}
