/*
 * Serves two web-view actions: taking a photo from the live camera feed and saving an image to the
 * device gallery. handleAction starts a background TMAsyncTask for either action and returns true
 * at once, so the result reaches JavaScript later through the WVCallBackContext. takePicture grabs
 * a frame through a FrameSnapshot wired to the shared ListenerHub and returns it either as a CDN
 * URL or as a Base64 JPEG. saveImage writes a Base64 image or a downloaded one into the picture
 * directory and registers it with the gallery. Every response is a WVResult from buildResult with
 * an HY_SUCCESS or HY_FAILED code and optional error fields.
 */
package unnamed;

import android.content.Context;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.taobao.windvane.jsbridge.WVResult;
import android.util.Base64;

import com.tmall.wireless.executor.task.TMAsyncTask;

import java.io.File;

import org.json.JSONObject;

public class PictureBridge {
    private Context context;
    private ListenerHub listenerHub;

    public PictureBridge(Context context, ListenerHub hub) {
        this.listenerHub = hub;
        // Holding the application context keeps the background tasks from retaining the context
        // that was passed in, such as an Activity.
        this.context = context.getApplicationContext();
    }

    public boolean handleAction(String action, String params, WVCallBackContext callbackContext) {
        boolean handled = false;
        // Any other action returns false without using the callback.
        switch (action) {
            case "takeCameraPicture":
            case "saveImageToAlbum":
                // The anonymous task captures action, params and callbackContext, and the inner
                // switch chooses the work again on the background thread.
                TMAsyncTask<Void, Void, Void> task = new TMAsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... aVoid) {
                        switch (action) {
                            case "takeCameraPicture":
                                PictureBridge.this.takePicture(params, callbackContext);
                                break;
                            case "saveImageToAlbum":
                                PictureBridge.this.saveImage(params, callbackContext);
                                break;
                            default:
                        }

                        return null;
                    }
                };
                // Running on the task keeps the blocking frame wait and download wait off the
                // calling thread.
                task.execute();
                handled = true;
                break;
            default:
        }

        return handled;
    }

    public void takePicture(String params, WVCallBackContext callback) {
        boolean uploadToCdn = false;
        // -1 is kept when maxWH is absent or the params fail to parse, and it is passed to the
        // snapshot unchanged.
        int maxWH = -1;

        try {
            JSONObject jsonObject = new JSONObject(params);
            uploadToCdn = jsonObject.optBoolean("uploadToCdn", false);
            maxWH = jsonObject.optInt("maxWH", -1);
        } catch (Exception ignored) {
        }

        // A new snapshot is made for each call. waitForFrame blocks this background thread with
        // 800 as its bound, and timedOut is read only after it returns.
        FrameSnapshot snapshot = new FrameSnapshot(this.context, this.listenerHub);
        snapshot.start();
        snapshot.waitForFrame(800L);
        if (snapshot.timedOut) {
            callback.error(this.buildResult(false, "CAMERA_NOT_READY", "相机没有准备好"));
        } else if (uploadToCdn) {
            // The CDN branch returns only the URL string; a null URL is the upload failure case.
            String url = snapshot.captureToFile(maxWH, null);
            if (url == null) {
                callback.error(this.buildResult(false, "UOLOAD_CDN_FAILED", "cdn上传失败"));
            } else {
                WVResult success = this.buildResult(true, null, null);
                success.addData("result", url);
                callback.success(success);
            }
        } else {
            byte[] jpeg = snapshot.captureJpeg(maxWH, null);
            // A null or empty JPEG and an empty Base64 string both map to the generic OTHER_ERROR.
            if (jpeg == null || jpeg.length == 0) {
                callback.error(this.buildResult(false, "OTHER_ERROR", "其他错误"));
                return;
            }

            String base64 = null;

            try {
                // Base64.DEFAULT wraps output every 76 characters, so the returned string contains
                // newlines.
                base64 = Base64.encodeToString(jpeg, Base64.DEFAULT);
            } catch (Throwable e) {
            }

            if (base64 == null || base64.length() == 0) {
                callback.error(this.buildResult(false, "OTHER_ERROR", "其他错误"));
            } else {
                WVResult success = this.buildResult(true, null, null);
                success.addData("result", base64);
                callback.success(success);
            }
        }

    }

    public void saveImage(String params, WVCallBackContext callback) {
        boolean isCdnImage = false;
        String img = null;

        try {
            JSONObject jsonObject = new JSONObject(params);
            isCdnImage = jsonObject.optBoolean("isCdnImage", false);
            img = jsonObject.optString("img", null);
        } catch (Exception ignored) {
        }

        // A missing, empty or unparsable img fails with PARAM_INVALIDATE before any file is
        // touched.
        if (img != null && img.length() != 0) {
            // The file name is the current time in milliseconds with no extension. Both branches
            // below write to this same path, which is then added to the gallery.
            String path = StorageUtils.getPictureDir(this.context) + File.separator + System.currentTimeMillis();
            WVResult wvResult;
            if (isCdnImage) {
                // getExternalCacheDir returns null when external storage is unavailable, so the
                // internal cache is used instead.
                File cacheDir = this.context.getExternalCacheDir();
                if (cacheDir == null) {
                    cacheDir = this.context.getCacheDir();
                }

                String downloadPath = cacheDir.getAbsolutePath() + File.separator + System.currentTimeMillis();
                // Both helpers return null on success and a ready error WVResult on failure, so
                // the check below only tests for null.
                wvResult = this.downloadImage(img, downloadPath, path);
            } else {
                wvResult = this.decodeBase64ToFile(img, path);
            }

            if (wvResult != null) {
                callback.error(wvResult);
            } else if (ImageUtils.addImageToGallery(this.context, path)) {
                WVResult success = this.buildResult(true, null, null);
                callback.success(success);
            } else {
                wvResult = this.buildResult(false, "OTHER_ERROR", "其他错误");
                callback.error(wvResult);
            }
        } else {
            callback.error(this.buildResult(false, "PARAM_INVALIDATE", "参数无效"));
        }
    }

    private WVResult decodeBase64ToFile(String img, String path) {
        WVResult result;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which the catch
            // below turns into OTHER_ERROR.
            byte[] data = Base64.decode(img, Base64.DEFAULT);
            boolean written = FileUtils.writeBytes(data, new File(path));
            if (!written) {
                result = this.buildResult(false, "OTHER_ERROR", "其他错误");
            } else {
                result = null;
            }
        } catch (Exception e) {
            result = this.buildResult(false, "OTHER_ERROR", "其他错误");
        }

        return result;
    }

    private WVResult downloadImage(String url, String downloadPath, String targetPath) {
        // The image is fetched into the cache path and then copied to targetPath. The copy is
        // skipped when the downloader reports the target path itself.
        DownloadWaiter taskDownload = new DownloadWaiter();
        taskDownload.startDownload(url, downloadPath);
        // Blocks with 30000 as its bound. downloadSucceeded and filePath are read only after the
        // wait returns, and a missing path counts as failure.
        taskDownload.waitForResult(30000L);
        String downPath = taskDownload.filePath;
        WVResult result;
        if (taskDownload.downloadSucceeded && downPath != null) {
            if (!targetPath.equals(downPath)) {
                try {
                    FileUtils.copyFile(new File(downPath), new File(targetPath));
                } catch (Exception e) {
                    result = this.buildResult(false, "OTHER_ERROR", "其他错误");
                    return result;
                }
            }

            result = null;
        } else {
            result = this.buildResult(false, "OTHER_ERROR", "其他错误");
        }

        return result;
    }

    /**
     * Error fields are added only when non-null, so success results built with nulls carry no
     * error keys.
     */
    private WVResult buildResult(boolean status, String errorCode, String errorMessage) {
        WVResult wvResult = new WVResult(status ? "HY_SUCCESS" : "HY_FAILED");
        if (errorCode != null) {
            wvResult.addData("errorCode", errorCode);
        }

        if (errorMessage != null) {
            wvResult.addData("errorMessage", errorMessage);
        }

        return wvResult;
    }

}
