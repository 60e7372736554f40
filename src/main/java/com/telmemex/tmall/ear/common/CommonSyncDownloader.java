/*
 * Turns DownloadManager's callback-based download into a blocking call. A latch holds the caller
 * until the batch-end callback, and a flag set by the finish callback becomes the result.
 */
package com.telmemex.tmall.ear.common;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import unnamed.DownloadManager;

/**
 * Downloads on the calling thread: hands the transfer to DownloadManager and waits for its answer.
 */
public class CommonSyncDownloader {
    /** False when the download fails. */
    public boolean download(String url, File file) throws IOException {
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals. It is written on the download thread. countDown followed by await makes that
        // write visible to the caller.
        final boolean[] finished = new boolean[1];
        final CountDownLatch done = new CountDownLatch(1);
        DownloadManager.getInstance().download(url, file.getParent(), 0L, file.getName(), new DownloadManager.DownloadCallback() {
            @Override
            public void onDownloadProgress(int percent) {
            }

            @Override
            public void onDownloadError(String url, int errorCode, String msg) {
            }

            @Override
            public void onDownloadFinish(String url, String filePath) {
                finished[0] = true;
            }

            @Override
            public void onBatchFinish(boolean allSuccess) {
                // The only countDown. await has no timeout, so the caller stays blocked until
                // DownloadManager reports the batch end.
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // An interrupt while waiting is reported as an IOException. The download itself keeps
            // running on its own thread.
            throw new IOException(e);
        }
        return finished[0];
    }
}
