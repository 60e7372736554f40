/*
 * Makes a native library available and loads it. The sources are tried in turn: an
 * already-extracted file, a zip named by a "fileware" config entry, a bundled zip, and finally a
 * download. start tries the config path first and falls back to the bundled zip when tryLocalLoad
 * returns -1. When no zip exists, the listener is asked to confirm, and confirmDownload either
 * downloads and unzips or reports failure. UnzipTask extracts into ArFiles.arDir and checks the
 * result with FileVerifier against a code and version. The notify methods deliver every listener
 * callback on the main thread, and a successful result loads the library with System.load before
 * onLoaded.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.tmall.wireless.common.application.TMGlobals;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SoPrepareManager {
    /**
     * Held weakly, so each notify re-reads it and drops the event once the listener is collected.
     * setListener must run before start, since listenerRef is null until then and loadLocalZip
     * dereferences it.
     */
    private WeakReference<SoPrepareListener> listenerRef;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A successful download is unzipped and verified with the same fixed code and version 0 as the
     * bundled zip. Download errors go straight to a failed result carrying the message.
     */
    private ArLoadListener downloadCallback = new ArLoadListener() {
        @Override
        public void onSuccess(final String filePath) {
            SoPrepareManager.UnzipTask task = new SoPrepareManager.UnzipTask();
            String[] args = new String[]{ArFiles.arDir + File.separator, ArFiles.zipName, "f00e3bf8aa183b55d0c950c8ce9d584d569b52e3", "0"};
            task.execute(args);
        }

        @Override
        public void onError(String errMsg) {
            SoPrepareManager.this.notifyResult(false, errMsg);
        }
    };
    private DownloadConfirm downloadConfirm = new DownloadConfirm();

    public void setListener(SoPrepareManager.SoPrepareListener soPrepareListener) {
        this.listenerRef = new WeakReference<>(soPrepareListener);
    }

    public void start() {
        // Only -1 triggers the bundled-zip fallback. 0 means an UnzipTask was started and 1 means
        // the existing library was used; both report through notifyResult themselves.
        switch (this.tryLocalLoad()) {
            case -1:
                this.loadLocalZip();
                break;
            default:
                break;
        }

    }

    private int tryLocalLoad() {
        int result = 0;
        JSONObject config = this.findConfigEntry();
        if (config != null && config.length() != 0) {
            String zipPath = FileHelper.getFilePath(TMGlobals.getApplication(), "MisAR.zip");
            String code = config.optString("secureCode", "");
            int version = config.optInt("version", 0);
            // An entry with a version below 3 is treated as absent, so an old config entry falls
            // through to the bundled zip.
            if (version < 3) {
                zipPath = null;
            }

            if (zipPath == null) {
                result = -1;
            } else {
                String soPath = ArFiles.tidaSoPath;
                // The existing library is reused only when FileVerifier reports no mismatch for
                // this entry's code and version; otherwise it is extracted again from the config
                // zip.
                if (soPath != null && new File(soPath).exists() && !FileVerifier.isSecureMismatch(soPath, code, version)) {
                    this.notifyResult(true, null);
                    result = 1;
                } else {
                    File zipFile = new File(zipPath);
                    if (!zipFile.exists()) {
                        result = -1;
                    } else {
                        UnzipTask task = new UnzipTask();
                        String[] args = new String[4];
                        args[0] = zipFile.getParent();
                        args[1] = zipFile.getName();
                        args[2] = code;
                        args[3] = String.valueOf(version);
                        // Returns 0 here; the task reports success or failure later on the main
                        // thread.
                        task.execute(args);
                    }
                }
            }
        } else {
            result = -1;
        }

        return result;
    }

    private void loadLocalZip() {
        String zipPath = ArFiles.zipPath;
        // Fixed code and version 0 are used for the bundled archive, both here and after a
        // download.
        String code = "f00e3bf8aa183b55d0c950c8ce9d584d569b52e3";
        int version = 0;
        String soPath = ArFiles.tidaSoPath;
        if (soPath != null && new File(soPath).exists() && !FileVerifier.isSecureMismatch(soPath, code, version)) {
            this.notifyResult(true, null);
        } else {
            File zipFile = new File(zipPath);
            if (zipFile.exists()) {
                UnzipTask task = new UnzipTask();
                String[] args = new String[]{zipFile.getParent(), zipFile.getName(), code, String.valueOf(version)};
                task.execute(args);
            } else {
                SoPrepareListener prepareListener = this.listenerRef.get();
                if (prepareListener != null) {
                    // With no bundled zip, the user must confirm before startDownload runs;
                    // without a live listener nothing further happens.
                    this.notifyConfirm(this.downloadConfirm);
                }
            }
        }
    }

    public void startDownload() {
        // State 0 is sent before the old zip is deleted and the download begins; UnzipTask later
        // sends state 1.
        this.notifyState(0);
        ArFiles.deleteZip();
        ArFiles.downloadArchive("https://files.example/fileware/89271f89-091b-4212-b17a-cb01d37ff44f", this.downloadCallback);
    }

    private void notifyConfirm(final SoPrepareManager.DownloadConfirm confirm) {
        final SoPrepareManager.SoPrepareListener soPrepareListener = this.listenerRef.get();
        if (soPrepareListener != null) {
            // Already on the main thread the callback runs inline; otherwise it is posted to
            // mainHandler. notifyResult and notifyState follow the same rule.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                soPrepareListener.onConfirm(confirm);
            } else {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        soPrepareListener.onConfirm(confirm);
                    }
                });
            }
        }

    }

    public void notifyResult(final boolean success, final String msg) {
        final SoPrepareManager.SoPrepareListener soPrepareListener = this.listenerRef.get();
        if (soPrepareListener != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                this.dispatchResult(soPrepareListener, success, msg);
            } else {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SoPrepareManager.this.dispatchResult(soPrepareListener, success, msg);
                    }
                });
            }
        }

    }

    public void dispatchResult(SoPrepareListener soPrepareListener, boolean success, String msg) {
        // The library is loaded only on success. A failed System.load turns that success into
        // onError with msg, which is null on every success path here.
        if (success && this.loadLibrary(ArFiles.tidaSoPath)) {
            soPrepareListener.onLoaded();
        } else {
            soPrepareListener.onError(msg);
        }

    }

    public void notifyState(final int state) {
        final SoPrepareManager.SoPrepareListener soPrepareListener = this.listenerRef.get();
        if (soPrepareListener != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                soPrepareListener.onState(state);
            } else {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        soPrepareListener.onState(state);
                    }
                });
            }
        }

    }

    private boolean loadLibrary(String path) {
        boolean loaded = false;
        if (path != null) {
            try {
                // System.load needs an absolute path. UnsatisfiedLinkError is caught and reported
                // as false.
                System.load(path);
                loaded = true;
            } catch (UnsatisfiedLinkError e) {
            }
        }

        return loaded;
    }

    private JSONObject findConfigEntry() {
        // Scans the list in order and returns the first parseable entry whose name is MisAR.zip;
        // items that fail to parse are skipped.
        ArrayList<String> configData = ConfigCenter.getInstance().getConfigList("fileware");
        if (configData != null && configData.size() > 0) {
            int len = configData.size();

            for (int i = 0; i < len; ++i) {
                String item = configData.get(i);
                JSONObject jsonObject = null;

                try {
                    jsonObject = new JSONObject(item);
                } catch (JSONException e) {
                }

                if (jsonObject != null && "MisAR.zip".equals(jsonObject.optString("name", ""))) {
                    return jsonObject;
                }
            }
        }

        return null;
    }

    public interface SoPrepareListener {
        void onLoaded();

        void onState(int state);

        void onError(String msg);

        void onConfirm(SoPrepareManager.DownloadConfirm confirm);
    }

    /**
     * Handed to the listener through onConfirm. The listener answers with confirmDownload: true
     * starts the download, false reports failure with a null message.
     */
    public class DownloadConfirm {
        DownloadConfirm() {
        }

        public void confirmDownload(boolean confirmed) {
            if (confirmed) {
                SoPrepareManager.this.startDownload();
            } else {
                SoPrepareManager.this.notifyResult(false, null);
            }

        }
    }

    /**
     * Params are the archive's directory, its file name, the verification code and the version as
     * a string. doInBackground runs on a worker thread, so its state update is posted to the main
     * thread.
     */
    class UnzipTask extends AsyncTask<String, Integer, Boolean> {
        private UnzipTask() {
        }

        @Override
        protected Boolean doInBackground(String... params) {
            SoPrepareManager.this.notifyState(1);
            // The old library is deleted before extraction, so a failed unzip cannot leave an
            // earlier file for the next existence check in tryLocalLoad.
            ArFiles.deleteTidaSo();
            if (!ArFiles.unzipArchive(params[0] + File.separator, params[1], ArFiles.arDir + File.separator)) {
                return false;
            } else if (params[2] == null) {
                return true;
            } else {
                String soPath = ArFiles.tidaSoPath;
                // Every caller builds params[3] with String.valueOf of an int, so parseInt does
                // not fail here.
                boolean mismatch = FileVerifier.isSecureMismatch(soPath, params[2], Integer.parseInt(params[3]));
                return !mismatch;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, so notifyResult dispatches directly and loads
            // the library there.
            SoPrepareManager.this.notifyResult(result.booleanValue(), null);
        }
    }
}
