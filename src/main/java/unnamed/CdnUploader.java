/*
 * Uploads a local file through the upload library's UploadManager singleton and blocks the calling
 * thread until the listener reports a URL or an error, or until 60 seconds pass. UploadWaiter
 * holds the shared state under its lock: listener callbacks fill in done and either the URL or the
 * error fields and then notify, while upload waits on that lock and reads the outcome afterwards.
 * Once await has marked a timeout, later callbacks are dropped. A timeout or an error is logged
 * and yields null.
 */
package unnamed;

import android.os.Handler;

import mtopsdk.mtop.upload.FileUploadBaseListener;
import mtopsdk.mtop.upload.UploadFileInfo;
import mtopsdk.mtop.upload.UploadManager;

public class CdnUploader {
    
    public class UploadWaiter {
        final Object lock = new Object();
        /**
         * Set by either callback, so it also marks failure; hasResult must additionally check url.
         */
        boolean done;
        String url;
        public String errorMessage;
        public String errorCode;
        /**
         * Written only inside await while holding the lock, so a callback that takes the lock
         * later sees it and returns without changing anything.
         */
        public boolean timedOut;

        private UploadWaiter() {
        }

        void await() {
            synchronized(lock) {
                try {
                    // Waits once, for at most 60,000 ms, unless a result arrived before the wait
                    // began. An interrupt or early wakeup without a result counts as a timeout.
                    if (!done) {
                        lock.wait(1*60*1000);
                    }
                } catch (Exception e) {
                }
                if (!done) {
                    timedOut = true;
                }
            }
        }

        /**
         * A success callback that delivers a null URL makes this false, so upload then takes the
         * error branch with both error fields still null.
         */
        boolean hasResult() {
            return done && url != null;
        }
        public void onResult(String url) {
            synchronized(lock) {
                if (timedOut) {
                    return;
                } 
                done = true;
                this.url = url;
                lock.notifyAll();
            }
        } 
        public void onError(String code, String message) {
            synchronized(lock) {
                if (timedOut) {
                    return;
                }
                
                done = true;
                errorCode = code;
                errorMessage = message;
                lock.notifyAll();
            }
        }
        
        String getUrl() {
            return url;
        }
    }

    public String upload(String bizCode, String fileName, String mime, Handler handler) {
        final UploadWaiter controller = new UploadWaiter();
        UploadFileInfo uploadFileInfo = new UploadFileInfo();
        uploadFileInfo.setFilePath(fileName);
        uploadFileInfo.setBizCode(bizCode);
        // Only the four-argument-style onFinish and the three-argument onError forward to the
        // waiter; the other overloads and progress are ignored, so a result must arrive through
        // those two.
        FileUploadBaseListener listener = new FileUploadBaseListener() {

            @Override
            public void onError(String errorType, String errorCode, String errorMessage) {
                controller.onError(errorCode, errorMessage);
 

            }

            @Override
            public void onStart() {
            }


            @Override
            public void onProgress(int percentage) {

            }

            @Override
            public void onFinish(UploadFileInfo fileInfo, String url) {
                controller.onResult(url);
 
            }


            @Override
            public void onFinish(String url) {

            }

            @Override
            public void onError(String errorCode, String errorMessage) {

            }

        };
        UploadManager uploadManager = UploadManager.getInstance();
        uploadManager.upload(uploadFileInfo, listener, false);
        // A callback may fire before this call; await checks done first, so such an early result
        // is not lost.
        controller.await();
        // The timeout is checked before hasResult because a timed-out waiter has done false and
        // its error fields unset.
        if (controller.timedOut) {
            TraceLog.logInfo("UploadCDN", "upload timeout ");
            return null;
        } else if (controller.hasResult()) {
            return controller.getUrl();
        } else {
            TraceLog.logInfo("UploadCDN", "upload error, code " + controller.errorCode + " info " + controller.errorMessage);
            return null;
        }
    }
}
