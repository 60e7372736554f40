package unnamed;

import android.net.Uri;

import com.tmall.wireless.common.application.TMGlobals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads files over HTTP on a background thread. A url is fetched from the server setting:
 * <server> followed by the url's path and query.
 */
public class DownloadManager {
    private static final DownloadManager INSTANCE = new DownloadManager();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    /** Called on the download thread. */
    public interface DownloadCallback {
        void onDownloadProgress(int percent);

        void onDownloadError(String url, int errorCode, String msg);

        void onDownloadFinish(String url, String filePath);

        void onBatchFinish(boolean allSuccess);
    }

    /**
     * Saves url into dir as fileName (null: the url's last path segment), which appears only once
     * complete. Progress is in percent of size (0: the length the server gives). The error code is
     * the HTTP status, or -1 when the transfer fails. The call is a batch of one: onBatchFinish
     * follows the finish or the error.
     */
    public void download(final String url, final String dir, final long size, final String fileName,
                         final DownloadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse(url);
                File file = new File(dir, fileName != null ? fileName : uri.getLastPathSegment());
                File part = new File(file.getPath() + ".part");
                try {
                    String query = uri.getEncodedQuery();
                    HttpURLConnection conn = (HttpURLConnection) new URL(TMGlobals.getServerUrl() + uri.getEncodedPath()
                            + (query == null ? "" : "?" + query)).openConnection();
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        callback.onDownloadError(url, conn.getResponseCode(), conn.getResponseMessage());
                        callback.onBatchFinish(false);
                        return;
                    }
                    long total = size > 0 ? size : conn.getContentLength();
                    file.getParentFile().mkdirs();
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(part);
                    byte[] buf = new byte[8192];
                    long done = 0;
                    int percent = -1;
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                        done += n;
                        if (total > 0 && done * 100 / total != percent) {
                            percent = (int) (done * 100 / total);
                            callback.onDownloadProgress(percent);
                        }
                    }
                    out.close();
                    in.close();
                    if (!part.renameTo(file)) {
                        throw new IOException("cannot write " + file);
                    }
                    callback.onDownloadFinish(url, file.getAbsolutePath());
                    callback.onBatchFinish(true);
                } catch (IOException e) {
                    part.delete();
                    callback.onDownloadError(url, -1, e.toString());
                    callback.onBatchFinish(false);
                }
            }
        }, "DownloadManager").start();
    }
}
