/*
 * Turns an asynchronous download into a blocking wait. startDownload begins it, and waitForResult
 * blocks until the callback calls complete or the timeout passes; the public fields then hold the
 * outcome.
 */
package unnamed;

class DownloadWaiter {
  public boolean downloadSucceeded;

  public boolean timedOut;

  private final Object lock = new Object();

  private boolean done;

  public String filePath;

  void startDownload(String url, String path) {
    DownloadManager.getInstance().download(url, path, 0L, null, new DownloadManager.DownloadCallback() {
      @Override
      public void onDownloadProgress(int percent) {

      }

      @Override
      public void onDownloadError(String url, int errorCode, String msg) {
        complete(false);
      }

      @Override
      public void onDownloadFinish(String url, String filePath) {
        DownloadWaiter.this.filePath = filePath;
        complete(true);
      }

      @Override
      public void onBatchFinish(boolean allSuccess) {

      }
    });
  }

  public void complete(boolean downloadSuc) {
    synchronized (lock) {
      // A completion after waitForResult gave up is recorded as failure.
      downloadSucceeded = downloadSuc && !timedOut;
      done = true;
      lock.notifyAll();
    }
  }

  void waitForResult(long timeout) {
    synchronized (lock) {
      try {
        // A download that finished before the wait returns at once. A timeout of 0 waits with no
        // limit, per Object.wait.
        if (!done) {
          lock.wait(timeout);
        }
      } catch (Throwable e) {

      }
      timedOut = !done;
    }
  }
}
