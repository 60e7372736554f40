/*
 * Keeps the current algorithm file descriptor and two LRU maps of model data and model files in
 * static fields, restores them from CacheManager and writes them back. initMagicMirrorFileData
 * restores the cached state, then asks AlgorithmsRequester for the server's algorithm file. The
 * response handler compares that answer with the local file and either reports 3 (a usable file is
 * on disk) or 4 (none) to the FileDataCallback, or shows a MagicDialog. Confirming the dialog
 * starts AlgorithmsDownloader, which drives a LoadingDialog on the UI thread and publishes the
 * downloaded descriptor into the shared static field and the cache. Model map keys include the
 * current algorithm version, so mAlgorithmsFileData must be set before addModelMap or getModelMap
 * is called.
 */
package com.tmall.wireless.magicmirror.data;

import android.text.TextUtils;
import android.util.Log;

import com.tmall.wireless.magicmirror.MagicMirrorActivity;
import com.tmall.wireless.magicmirror.data.file.AlgorithmsFileData;
import com.tmall.wireless.magicmirror.data.file.MagicMirrorModelFileData;
import com.tmall.wireless.magicmirror.network.MagicMirrorResponse;

import java.io.Serializable;

import unnamed.AlgorithmsRequester;
import unnamed.CacheManager;
import unnamed.DialogCallback;
import unnamed.DownloadListener;
import unnamed.FileDataCallback;
import unnamed.FileDownloader;
import unnamed.LoadingDialog;
import unnamed.MagicDialog;
import unnamed.MagicMirrorCallback;
import unnamed.MagicMirrorResource;
import unnamed.ProgressSource;
import unnamed.VersionUtils;

public class MagicMirrorDataManager implements Serializable {
    /**
     * Keys under which the algorithm descriptor, the model map and the model file map are stored
     * in CacheManager.
     */
    private final static String ALGORITHMS_INFO = "ALGORITHMS_INFO";
    private final static String MODEL_INFO = "MODEL_INFO";
    private final static String TEMPLATE_INFO = "TEMPLATE_INFO";
    private final static long serialVersionUID = 7632974689743899769L;

    /**
     * Sent as the base version with every algorithm request issued by initAlgorithmsData.
     */
    public static String baseAlgorithmsFileVersion;

    /**
     * Keys have the form downloadUrl_version; the whole map is replaced by the restored copy in
     * initModelData.
     */
    private static MagicMirrorLRUCache<String, MagicMirrorModelFileData> mModelFileMap
            = new MagicMirrorLRUCache<String, MagicMirrorModelFileData>(200);
    /**
     * Keys have the form cspuid_cspuVersion_algorithmVersion, so entries saved under one algorithm
     * version are not found after the algorithm version changes.
     */
    public static MagicMirrorLRUCache<String, MagicMirrorModelData> mModelMap
            = new MagicMirrorLRUCache<String, MagicMirrorModelData>(200);
    /**
     * Shared by the response handler and the downloader; null until restored from the cache or
     * downloaded, and reset to null by destroy.
     */
    public static AlgorithmsFileData mAlgorithmsFileData;
    public static Boolean mIsMakeUp = null;

    /**
     * Holds the download URL while a download started from the dialog runs; every downloader
     * outcome resets it to empty.
     */
    public String mDownloadAlgorithmPath = "";

    /**
     * The instance is created when SingletonHolder is first initialised, which the language delays
     * until this first access.
     */
    public static MagicMirrorDataManager getInstance() {
        return SingletonHolder.instance;
    }

    public void initMagicMirrorFileData(MagicMirrorActivity magicMirrorActivity, FileDataCallback listener) {
        initAlgorithmsData(magicMirrorActivity, listener);
        initModelData();
    }

    /**
     * The cached descriptor is restored first so the handler can compare the server version
     * against it; the request is issued whether or not the cache held one.
     */
    private void initAlgorithmsData(MagicMirrorActivity magicMirrorActivity, FileDataCallback listener) {
        Object cachedAlgorithms = CacheManager.getInstance().get(ALGORITHMS_INFO);
        if (cachedAlgorithms != null && cachedAlgorithms instanceof AlgorithmsFileData) {
            mAlgorithmsFileData = (AlgorithmsFileData) cachedAlgorithms;
            Log.i("Test", "the algorthms Data is cached");
        }
        AlgorithmsRequester algorithmsRequester = new AlgorithmsRequester();
        algorithmsRequester.request(baseAlgorithmsFileVersion, new AlgorithmsResponseHandler(magicMirrorActivity, listener));
    }

    private void initModelData() {
        Object modelObj = CacheManager.getInstance().get(MODEL_INFO);
        // The instanceof check skips a missing or differently typed value; the cast cannot verify
        // the type arguments because of erasure.
        if (modelObj != null && modelObj instanceof MagicMirrorLRUCache) {
            mModelMap = (MagicMirrorLRUCache<String, MagicMirrorModelData>) modelObj;
        }
        Object fileObj = CacheManager.getInstance().get(TEMPLATE_INFO);
        if (fileObj != null && fileObj instanceof MagicMirrorLRUCache) {
            mModelFileMap = (MagicMirrorLRUCache<String, MagicMirrorModelFileData>) fileObj;
        }
    }

    public MagicMirrorModelFileData getModelFileMap(String objectId, String objectVersion) {
        // Example: objectId "42" and objectVersion "1.0" look up the key "42_1.0".
        return mModelFileMap.get(objectId + "_" + objectVersion);
    }

    public void addModelFileMap(MagicMirrorModelFileData modelFileData) {
        mModelFileMap.put(modelFileData.downloadUrl + "_" + modelFileData.version, modelFileData);
    }

    public MagicMirrorModelData getModelMap(String cspuid, String version) {
        // Example: cspuid "A", version "2" and algorithm version "3" give "A_2_3"; a null
        // mAlgorithmsFileData throws NullPointerException here.
        return mModelMap.get(cspuid + "_" + version + "_" + mAlgorithmsFileData.version);
    }

    public void addModelMap(MagicMirrorModelData modelData) {
        // Uses the same key scheme as getModelMap, so a lookup matches only entries stored under
        // the same algorithm version.
        mModelMap.put(modelData.cspuid + "_" + modelData.cspuVersion + "_" + mAlgorithmsFileData.version, modelData);
    }

    public void saveMagicMirrorData() {
        // Both maps are stored with the same lifetime value used for the algorithm descriptor;
        // initModelData reads them back.
        CacheManager.getInstance().put(MODEL_INFO, mModelMap, 315360000L);
        CacheManager.getInstance().put(TEMPLATE_INFO, mModelFileMap, 315360000L);
    }

    /**
     * Clears only the in-memory state; copies already written to CacheManager are left as they
     * are.
     */
    public void destroy() {
        mModelFileMap.clear();
        mModelMap.clear();
        mAlgorithmsFileData = null;
    }

    /**
     * Created per confirmed dialog; owns the progress dialog for that single download.
     */
    class AlgorithmsDownloader {
        private LoadingDialog loadingDialog;

        public AlgorithmsDownloader(MagicMirrorActivity context) {
            loadingDialog = new LoadingDialog(context);
        }

        public void startDownload(final MagicMirrorActivity context, final AlgorithmsFileData data,
                                  final FileDataCallback listener) {
            FileDownloader.getInstance().download(data.downloadUrl, new DownloadListener() {
                // Set at the end of onDownloadFinished, so a success callback arriving after that
                // is ignored.
                private boolean downloadDone = false;

                @Override
                public void onProgress(ProgressSource.Progress event, Object extra) {
                    // Multiplication is done in long; example: index 3, size 1024, total 10240
                    // gives 3*1024*100/10240 = 30, and values above 100 are clamped before
                    // display.
                    final int progress = (int) ((long) event.getIndex() * event.getSize() * 100 / event.getTotal());
                    // Every dialog change is posted through runOnUiThread so the dialog is only
                    // touched on the UI thread.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.setProgress(progress <= 100 ? progress : 100);
                        }
                    });
                }

                @Override
                public void onDownloadStart() {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.show();
                        }
                    });
                }

                @Override
                public void onDownloadSuccess(String filePath) {
                    if (!downloadDone) {
                        // The path is stored on the descriptor before it is published, so
                        // checkFile on the shared field sees the new file.
                        data.sdCardPath = filePath;
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                            }
                        });
                        mDownloadAlgorithmPath = "";
                        mAlgorithmsFileData = data;
                        Log.i("Test", "Download algorithm data success " + filePath);
                        // Persisting here lets the next initAlgorithmsData find the downloaded
                        // file without prompting again.
                        CacheManager.getInstance().put(ALGORITHMS_INFO, mAlgorithmsFileData, 315360000L);
                        listener.onResult(3);
                    }
                }

                @Override
                public void onDownloadError(String msg) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                        }
                    });
                    mDownloadAlgorithmPath = "";
                    // Falls back to the previous algorithm file when it is still on disk, so a
                    // failed upgrade still reports 3.
                    if (mAlgorithmsFileData != null && mAlgorithmsFileData.checkFile()) {
                        listener.onResult(3);
                    } else {
                        listener.onResult(4);
                    }
                }

                @Override
                public void onDownloadFinished(boolean downloadSuccess) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                        }
                    });
                    mDownloadAlgorithmPath = "";
                    // After a successful download the shared field already points at the new file,
                    // so this reports 3; otherwise it reports whatever earlier file remains
                    // usable.
                    if (mAlgorithmsFileData != null && mAlgorithmsFileData.checkFile()) {
                        listener.onResult(3);
                    } else {
                        listener.onResult(4);
                    }
                    downloadDone = true;
                }
            });
        }
    }

    /**
     * action 2 is passed by promptDownload and 1 by promptUpdate.
     */
    class DownloadDialogCallback implements DialogCallback {
        private int action;
        private AlgorithmsFileData algorithmsFileData;
        private FileDataCallback listener;
        private MagicMirrorActivity activity;

        public DownloadDialogCallback(MagicMirrorActivity context, int action,
                                      AlgorithmsFileData data, FileDataCallback listener) {
            this.activity = context;
            this.action = action;
            this.algorithmsFileData = data;
            this.listener = listener;
        }

        @Override
        public void onConfirm() {
            AlgorithmsDownloader downloader = new AlgorithmsDownloader(activity);
            // Recorded before the download starts; the downloader clears it on each outcome.
            mDownloadAlgorithmPath = algorithmsFileData.downloadUrl;
            downloader.startDownload(activity, algorithmsFileData, listener);
        }

        @Override
        public void onCancel() {
            // 2 = initial download, 1 = upgrade of an existing file
            if (2 == action) {
                // An initial download has no usable file to fall back on, while an update is only
                // offered when the existing file passed checkFile.
                listener.onResult(4);
            } else {
                listener.onResult(3);
            }
        }
    }

    /**
     * Routes the algorithm request result either to the cached descriptor or to the parsed server
     * descriptor.
     */
    class AlgorithmsResponseHandler implements MagicMirrorCallback {
        private FileDataCallback listener;
        private MagicMirrorActivity activity;

        public AlgorithmsResponseHandler(MagicMirrorActivity context, FileDataCallback listener) {
            this.listener = listener;
            this.activity = context;
        }

        @Override
        public void onSuccess(int action, MagicMirrorResponse response) {
            // With a null listener the response is dropped and no dialog is shown.
            if (listener != null) {
                // Any error code other than "SUCCESS" is treated like a network failure and falls
                // back to the cached descriptor.
                if (!response.getErrorCode().equals("SUCCESS")) {
                    handleCachedData(activity, listener);
                } else {
                    AlgorithmsFileData data = AlgorithmsRequester.parse(response);
                    // An unparsable response is handled the same as an error response.
                    if (data == null) {
                        handleCachedData(activity, listener);
                    } else {
                        handleNewData(activity, listener, data);
                    }
                }
            }
        }

        @Override
        public void onFailure(int action, MagicMirrorResponse response) {
            if (listener != null) {
                handleCachedData(activity, listener);
            }
        }

        private void handleNewData(MagicMirrorActivity context, FileDataCallback listener,
                                   AlgorithmsFileData data) {
            // An update is offered only when a local file is actually on disk; a descriptor whose
            // file is gone leads to a full download prompt.
            if (mAlgorithmsFileData != null && (mAlgorithmsFileData != null && mAlgorithmsFileData.checkFile())) {
                // Prompts only when VersionUtils.isNewer reports the server version as newer than
                // the local one; an equal or older server version keeps the local file.
                if (VersionUtils.isNewer(data.version, mAlgorithmsFileData.version)) {
                    promptUpdate(context, listener, data);
                } else {
                    listener.onResult(3);
                }
            } else {
                promptDownload(context, listener, data);
            }
        }

        /**
         * Checked in order: no descriptor gives 4, a file on disk gives 3, a non-empty download
         * URL prompts a download of the cached descriptor, and anything else gives 4.
         */
        private void handleCachedData(MagicMirrorActivity context, FileDataCallback listener) {
            if (mAlgorithmsFileData == null) {
                listener.onResult(4);
            } else if (mAlgorithmsFileData.checkFile()) {
                listener.onResult(3);
            } else if (!TextUtils.isEmpty(mAlgorithmsFileData.downloadUrl)) {
                promptDownload(context, listener, mAlgorithmsFileData);
            } else {
                listener.onResult(4);
            }
        }

        private void promptDownload(MagicMirrorActivity context, FileDataCallback listener,
                                    AlgorithmsFileData algorithmsFileData) {
            MagicDialog magicDialog = new MagicDialog();
            DialogCallback cb = new DownloadDialogCallback(context, 2,
                    algorithmsFileData, listener);
            magicDialog.show(context, context.getString(MagicMirrorResource.string.magic_mirror_algorithms_download), cb);
        }

        private void promptUpdate(MagicMirrorActivity context, FileDataCallback listener,
                                  AlgorithmsFileData algorithmsFileData) {
            MagicDialog magicDialog = new MagicDialog();
            DialogCallback cb = new DownloadDialogCallback(context, 1,
                    algorithmsFileData, listener);
            magicDialog.show(context, context.getString(MagicMirrorResource.string.magic_mirror_algorithms_updata), cb);
        }
    }

    /**
     * Holder class that defers creating the singleton until getInstance is first called.
     */
    static class SingletonHolder {
        public static MagicMirrorDataManager instance = new MagicMirrorDataManager();
    }
}
