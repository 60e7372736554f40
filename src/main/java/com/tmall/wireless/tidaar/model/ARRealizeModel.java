/*
 * Runs an AR page inside a TMActivity: it checks camera permission and CPU architecture, has
 * SoPrepareManager prepare native libraries (asking before a download when needed), then reads the
 * target URL from the intent, sets up the back and camera-switch buttons and adds an ARFragment.
 * soPrepareListener links the stages: onLoaded leads to doInit, onError to jumpError and onConfirm
 * to confirmDownload. Errors in init, doInit and the listener go to jumpError, which posts at most
 * one ToastErrorTask that shows the message and finishes the activity. Leaving goes through
 * finishPage, which asks the fragment to finish asynchronously and then posts a delayed
 * FinishActivityTask; both tasks hold the activity only weakly.
 */
package com.tmall.wireless.tidaar.model;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.tmall.wireless.common.application.TMGlobals;
import com.tmall.wireless.common.util.TMNetworkUtil;
import com.tmall.wireless.module.TMActivity;
import com.tmall.wireless.module.TMModel;
import com.tmall.wireless.mui.component.loadingview.TMFlexibleLoadingView;
import com.tmall.wireless.tidaar.ui.ARFragment;
import com.tmall.wireless.ui.widget.TMToast;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import unnamed.AppResourceIds;
import unnamed.ArEventListener;
import unnamed.CameraManager;
import unnamed.CommonDialog;
import unnamed.FileUtils;
import unnamed.Logger;
import unnamed.NavigationHelper;
import unnamed.PermissionHelper;
import unnamed.SoPrepareManager;
import unnamed.UrlParser;

public class ARRealizeModel extends TMModel implements View.OnClickListener {

    private static final String TAG = "ARRealizeModel";
    private ARFragment arFragment;
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA};
    private static final String ARM_ERROR = "亲,您的机型暂不支持此功能";
    private static final String INIT_ERROR = "亲,数据初始化异常";
    private static final String JUMP_ERROR = "亲,您的跳转链接非法,请使用合法跳转链接";

    /**
     * Taken from the "cameraChange" parameter of the target URL and false by default; it controls
     * whether the camera-switch button is shown.
     */
    private boolean mNeedChangeCamera = false;
    private String mUrl;
    /**
     * Assigned in init just before the listener is registered, so the listener callbacks can use
     * it.
     */
    public TMFlexibleLoadingView lytSoDownloading;
    /**
     * Once set it is never cleared, so only the first error message reaches the user and later
     * jumpError calls are ignored.
     */
    private ToastErrorTask errorTask;
    private SoPrepareManager.SoPrepareListener soPrepareListener = new SoPrepareManager.SoPrepareListener() {

        @Override
        public void onState(int state) {
            // The loading indicator is shown for any state value.
            lytSoDownloading.showLoading();
        }

        @Override
        public void onLoaded() {
            lytSoDownloading.dismiss();
            doInit();
        }

        @Override
        public void onError(String msg) {
            lytSoDownloading.dismiss();
            jumpError(INIT_ERROR);
        }

        @Override
        public void onConfirm(final SoPrepareManager.DownloadConfirm downloadConfirm) {
            // The user's answer is passed back through downloadConfirm by confirmDownload.
            confirmDownload(downloadConfirm);
        }
    };

    public ARRealizeModel(TMActivity activity) {
        super(activity);
    }

    /**
     * Nothing else happens unless requestCameraPermissions returns true; a non-ARM device is
     * rejected before any library preparation begins.
     */
    public void init(boolean based3dEnable) {
        if (PermissionHelper.requestCameraPermissions(getTMActivity(), PERMISSIONS)) {
            if (!FileUtils.isArmDevice()) {
                jumpError(ARM_ERROR);
                return;
            }
            lytSoDownloading = (TMFlexibleLoadingView) activity.findViewById(AppResourceIds.ViewIds.tm_ar_so_loading);
            SoPrepareManager arSoManager = new SoPrepareManager();
            arSoManager.setListener(soPrepareListener);
            arSoManager.start();
        }
    }

    /**
     * It can be reached later from the listener, so it does nothing once the activity is finishing
     * or destroyed; an exception while adding the fragment becomes the jump error.
     */
    public void doInit() {
        if (activity != null && !activity.isFinishing() && !activity.isDestroy()) {
            if (initData()) {
                initViewTool();
                try {
                    initARRenderView();
                } catch (Exception e) {
                    jumpError(JUMP_ERROR);
                }
            } else {
                jumpError(JUMP_ERROR);
            }
        }
    }

    /**
     * Accepts the page flags "AR" and "ARSQ". For example a url containing "cameraChange=true"
     * sets mNeedChangeCamera to true, while "yes" gives false because Boolean.parseBoolean accepts
     * only "true" in any letter case.
     */
    private boolean initData() {
        boolean success = false;
        Intent intent = activity.getIntent();
        if (intent != null) {
            if (NavigationHelper.isPageFlagMatched(intent, "AR") || NavigationHelper.isPageFlagMatched(intent, "ARSQ")) {
                try {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        mUrl = uri.getQueryParameter("url");
                    }
                } catch (Exception e) {
                    // An exception while reading the intent data gives false.
                    return success;
                }
                try {
                    HashMap<String, String> map = UrlParser.parseParams(mUrl);
                    if (map != null && map.size() > 0) {
                        String changeCam = map.get("cameraChange");
                        if (!TextUtils.isEmpty(changeCam)) {
                            mNeedChangeCamera = Boolean.parseBoolean(changeCam);
                        }
                    }
                } catch (Exception e) {
                }
                // Success is reported once the flag matches, even when no url parameter was found
                // or its parameters could not be parsed.
                success = true;
            } else {
                Logger.error(TAG, "The PAGE FLAG is not match !");
            }
        }
        return success;
    }

    private void initViewTool() {
        ImageButton btnBack = (ImageButton) activity.findViewById(AppResourceIds.ViewIds.mis_ar_back_btn);
        btnBack.setOnClickListener(this);
        // The switch button is shown only when it was requested and a front camera exists;
        // otherwise it keeps its layout state and has no listener.
        if (mNeedChangeCamera && CameraManager.getInstance().hasFrontCamera()) {
            ImageButton btnSwitchCamera = (ImageButton) activity.findViewById(AppResourceIds.ViewIds.mis_ar_camchange_btn);
            btnSwitchCamera.setVisibility(View.VISIBLE);
            btnSwitchCamera.setOnClickListener(this);
        }
    }

    /**
     * The fragment receives the URL and an ArEventListener built on this model; it is added to
     * mis_ar_main_layout by a commit, which runs asynchronously.
     */
    private void initARRenderView() {
        arFragment = new ARFragment();
        arFragment.url = mUrl;
        arFragment.eventListener = new ArEventListener(this);
        FragmentManager fm = getTMActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(AppResourceIds.ViewIds.mis_ar_main_layout, arFragment);
        ft.commit();
    }

    public void onBackPressed() {
        finishPage();
    }

    /**
     * If asyncFinish returns false the activity is finished after a 5000 ms fallback, if true
     * after 100 ms; with no fragment it finishes at once.
     */
    private void finishPage() {
        if (arFragment != null) {
            if (!arFragment.asyncFinish()) {
                activity.getWindow().getDecorView().postDelayed(new FinishActivityTask(activity), 5000);
            } else {
                activity.getWindow().getDecorView().postDelayed(new FinishActivityTask(activity), 100);
            }
        } else {
            activity.finish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResourceIds.ViewIds.mis_ar_back_btn) {
            finishPage();
        } else if (id == AppResourceIds.ViewIds.mis_ar_camchange_btn) {
            if (arFragment != null) {
                arFragment.switchCamera();
            }
        }
    }

    public void jumpError(String errStr) {
        // Skipped when the activity is gone, already finishing, or an error task was already
        // posted.
        if (activity != null && !activity.isFinishing() && errorTask == null) {
            errorTask = new ToastErrorTask(getTMActivity(), errStr);
            activity.getWindow().getDecorView().post(errorTask);
        }
    }

    /**
     * On Wi-Fi the download is approved without asking; on another network a non-cancelable dialog
     * asks first; with no network it is declined without showing an error.
     */
    public void confirmDownload(final SoPrepareManager.DownloadConfirm downloadConfirm) {
        if (TMNetworkUtil.isWifi(TMGlobals.getApplication())) {
            downloadConfirm.confirmDownload(true);
        } else if (TMNetworkUtil.isNetworkAvailable(TMGlobals.getApplication())) {
            new CommonDialog.Builder(activity)
                    .setCancelable(false)
                    .setTitle("网络提示")
                    .setMessage("首次进入需加载少量资源,您当前处于非Wifi环境,确定进入么?")
                    .setStyle(3)
                    .setButtons(new String[]{"取消加载", "确定加载"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Button index 0 declines the download and ends the page with an
                            // error; index 1 approves it.
                            switch (which) {
                                case 0:
                                    dialog.dismiss();
                                    downloadConfirm.confirmDownload(false);
                                    jumpError("资源未加载");
                                    break;
                                case 1:
                                    dialog.dismiss();
                                    downloadConfirm.confirmDownload(true);
                                    break;
                            }

                        }
                    }).show();
        } else {
            downloadConfirm.confirmDownload(false);
        }
    }


    /**
     * The weak reference keeps a posted task from holding a destroyed activity; run does nothing
     * if the activity is gone or already finishing.
     */
    static class ToastErrorTask implements Runnable {

        WeakReference<Activity> activityRef;
        String message;

        ToastErrorTask(Activity activity, String message) {
            activityRef = new WeakReference<>(activity);
            this.message = message;
        }

        @Override
        public void run() {
            Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                TMToast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                activity.finish();
            }
        }
    }

    /**
     * Finishes the activity only if it still exists and is not already finishing, so the delayed
     * post cannot finish it twice.
     */
    static class FinishActivityTask implements Runnable {

        WeakReference<Activity> activityRef;

        FinishActivityTask(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
