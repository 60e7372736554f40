/*
 * Prepares marker data on disk and hands the resulting markers.dat path to a subclass that does
 * the actual loading; it also passes camera facing, preview mode and web view layer settings
 * through to the subclass or the view. Marker data arrives either as a base64 zip, which
 * loadMarkers writes, checks and unpacks synchronously, or as a URL that MarkerDownloadTask
 * downloads and unpacks on a background runner. Both paths derive the same local directory from
 * workDir and the page url, wipe it, and first require camera permission. Subclasses implement the
 * three abstract hooks, and ArApiPlugin calls the final methods.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.taobao.windvane.jsbridge.WVResult;
import android.taobao.windvane.webview.IWVWebView;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;

import com.telmemex.tmall.ear.common.CommonSyncDownloader;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

abstract class ArMarkerExecutor {

    private Context context;
    /**
     * Root under which FileUtils.urlToLocalPath derives the marker directory.
     */
    private String workDir;
    /**
     * Page URL fixed at construction. It, not the download URL, chooses the local marker
     * directory, so every load for one page reuses and overwrites the same folder.
     */
    private String url;

    /**
     * Receives the full path of the unpacked markers.dat and returns whether loading worked;
     * callers turn that into SUCCESS or an error result.
     */
    abstract protected boolean loadMarkersFile(String datFile);

    abstract protected void setFrontCamera(boolean isFront);

    abstract protected void setQualityMode(boolean isQualityMode);

    ArMarkerExecutor(Context ctx, String url, String workDir) {
        this.context = ctx;
        this.workDir = workDir;
        this.url = url;
    }

    /**
     * Synchronous path: returns only after the archive is decoded, written, validated, unpacked
     * and loaded. Any exception before loading becomes DAT_INVALID.
     */
    final WVResult loadMarkers(String datB64) {
        if (TraceLog.enabled) {
            TraceLog.beginTrace("WVARExecutor", "startTracking");
        }

        String markerDir = FileUtils.urlToLocalPath(workDir, url);

        try {
            if (markerDir == null) {
                TraceLog.endTrace();
                return ArResults.errorResult("创建本地文件失败!");
            }
            if (!PermissionChecker.hasPermission(context, Manifest.permission.CAMERA)) {
                TraceLog.endTrace();
                return ArResults.errorResult("请授予应用相机权限！");
            }
            // Clearing first stops files from an earlier marker set from mixing with the new one.
            FileUtils.deleteRecursively(new File(markerDir));
            FileUtils.writeBytesToFile(Base64.decode(datB64, Base64.DEFAULT), markerDir, "markers.zip");
            // Validation runs before unzip, so an entry that resolves outside markerDir aborts
            // with an IOException and nothing is extracted.
            checkZipEntries(markerDir + File.separator + "markers.zip", markerDir);
            FileUtils.unzip(markerDir + File.separator + "markers.zip", markerDir);
        } catch (Exception e) {
            if (TraceLog.enabled) {
                TraceLog.logError("WVARExecutor", e.getMessage(), e);
            }
            TraceLog.endTrace();
            return ArResults.DAT_INVALID;
        }

        // The archive is expected to hold markers.dat at its top level.
        String datPath =  markerDir + File.separator + "markers.dat";
        if (TraceLog.enabled) {
            TraceLog.beginTrace("WVARExecutor", "doLoadMarkers");
        }
        WVResult result = loadMarkersFile(datPath) ? ArResults.SUCCESS : ArResults.errorResult("载入marker失败！");
        if (TraceLog.enabled) {
            TraceLog.endTrace();
        }

        // Closes the outer startTracking trace opened at the top of the method.
        if (TraceLog.enabled) {
            TraceLog.endTrace();
        }

        return result;
    }

    /**
     * Asynchronous path: returns SUCCESS as soon as the task is queued, so the caller learns only
     * that the download started. The task only logs download, unzip and load failures.
     */
    final WVResult loadMarkersRemote(String loadUrl) {
        if (TraceLog.enabled) {
            TraceLog.beginTrace("WVARExecutor", "startTrackingRemote");
        }
        // loadUrl is only the download source; the directory still comes from the constructor url.
        String markerDir = FileUtils.urlToLocalPath(workDir, url);

        if (markerDir == null) {
            TraceLog.endTrace();
            return ArResults.errorResult("创建本地文件失败!");
        }

        if (!PermissionChecker.hasPermission(context, Manifest.permission.CAMERA)) {
            TraceLog.endTrace();
            return ArResults.errorResult("请授予应用相机权限！");
        }

        BackgroundRunner.runInBackground(new MarkerDownloadTask(markerDir, loadUrl, this));
        if (TraceLog.enabled) {
            TraceLog.endTrace();
        }
        return ArResults.SUCCESS;
    }

    /**
     * Turning acceleration off forces a software layer on the web view. Turning it on clears the
     * layer type and, when the view's context is an Activity, also sets the window's
     * hardware-accelerated flag. Disabling leaves that window flag as it is.
     */
    final WVResult setHardwareAcceleration(boolean enable, IWVWebView webView) {
        View webViewObject = webView.getView();
        webViewObject.setLayerType(enable ? View.LAYER_TYPE_NONE : View.LAYER_TYPE_SOFTWARE, null);

        if (enable) {
            if (webViewObject.getContext() instanceof Activity) {
                Activity act = (Activity) webViewObject.getContext();
                act.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        }

        return ArResults.SUCCESS;
    }

    /**
     * Resolves each entry name against the canonical destDir and throws unless the result is
     * destDir itself or lies below it. For example, with base /data/m, entry ../x resolves to
     * /data/x and is rejected. The separator appended in the prefix test stops /data/m2 from
     * passing as a child of /data/m.
     */
    private static void checkZipEntries(String zipPath, String destDir) throws IOException {
        String base = new File(destDir).getCanonicalPath();
        ZipFile zip = new ZipFile(zipPath);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                String target = new File(base, name).getCanonicalPath();
                if (!target.equals(base) && !target.startsWith(base + File.separator)) {
                    throw new IOException("invalid zip entry: " + name);
                }
            }
        } finally {
            // Closed in finally so the archive handle is released even when an entry is rejected.
            zip.close();
        }
    }

    /**
     * Any value other than exactly front selects the back camera.
     */
    final WVResult setCameraType(String type) {
        setFrontCamera(StringUtils.isEqual(type, "front"));
        return ArResults.SUCCESS;
    }

    /**
     * Any value other than exactly quality selects the non-quality mode.
     */
    final WVResult setPreviewMode(String mode) {
        setQualityMode(StringUtils.isEqual(mode, "quality"));
        return ArResults.SUCCESS;
    }

    /**
     * Runs off the caller's thread. It holds the executor weakly so a pending download does not
     * keep it alive, and it skips loading once the executor has been collected.
     */
    static class MarkerDownloadTask implements Runnable {

        String dir, downloadUrl;
        WeakReference<ArMarkerExecutor> executorRef;

        public MarkerDownloadTask(String dir, String downloadUrl, ArMarkerExecutor executor) {
            this.dir = dir;
            this.downloadUrl = downloadUrl;
            this.executorRef = new WeakReference<>(executor);
        }

        @Override
        public void run() {
            FileUtils.deleteRecursively(new File(dir));
            // The download goes into the freshly cleared directory, under a name taken from the
            // current millisecond time, and is unpacked beside itself.
            File dst = new File(dir, String.valueOf(System.currentTimeMillis()));

            // Starts true and is cleared only by an exception or a false return from the
            // downloader; each later step runs only while it stays true.
            boolean success = true;
            String errorInfo = null;

            try {
                if (TraceLog.enabled) {
                    TraceLog.beginTrace("WVARExecutor", "download markers");
                }
                success = new CommonSyncDownloader().download(downloadUrl, dst);
            } catch (Exception e) {
                success = false;
                errorInfo = "AsyncLoadMarkersJob download failed," + e.getMessage();
            }
            finally {
                if (TraceLog.enabled) {
                    TraceLog.endTrace();
                }
            }

            if (success) {
                try {
                    if (TraceLog.enabled) {
                        TraceLog.beginTrace("WVARExecutor", "unzip markers");
                    }
                    checkZipEntries(dst.getAbsolutePath(), dir);
                    FileUtils.unzip(dst.getAbsolutePath(), dir);
                } catch (Exception e) {
                    success = false;
                    errorInfo = "AsyncLoadMarkersJob unzip failed," + e.getMessage();
                }
                finally {
                    if (TraceLog.enabled) {
                        TraceLog.endTrace();
                    }
                }
            }

            // Errors are only logged; nothing is reported back to the page.
            if (errorInfo != null && TraceLog.enabled) {
                TraceLog.log("WVARExecutor", errorInfo);
            }

            if (success) {
                if (TraceLog.enabled) {
                    TraceLog.beginTrace("WVARExecutor", "doLoadMarkers");
                }
                ArMarkerExecutor executor = executorRef.get();
                if (executor != null) {
                    // The load result is only logged here, because the plugin call already
                    // returned SUCCESS.
                    WVResult result = executor.loadMarkersFile(dir + File.separator + "markers.dat") ? ArResults.SUCCESS : ArResults.errorResult("载入marker失败！");
                    if (TraceLog.enabled) {
                        TraceLog.log("WVARExecutor", "doLoadMarkers end," + result.toJsonString());
                    }
                }
                if (TraceLog.enabled) {
                    TraceLog.endTrace();
                }

            }
        }
    }

}
