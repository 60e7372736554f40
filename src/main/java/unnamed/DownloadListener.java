package unnamed;

/**
 * What FileDownloader reports, on the main thread: start, progress, the saved file or the error,
 * then the end of the transfer.
 */
public interface DownloadListener {
    void onDownloadStart();

    void onProgress(ProgressSource.Progress event, Object extra);

    void onDownloadSuccess(String filePath);

    void onDownloadError(String msg);

    void onDownloadFinished(boolean downloadSuccess);
}
