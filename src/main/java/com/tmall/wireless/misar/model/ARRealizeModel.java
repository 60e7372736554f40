/*
 * Drives an AR screen: it checks permissions and the CPU ABI, finds and verifies a native library,
 * and loads it. The library comes from a config entry or a fallback location, and is downloaded if
 * neither is usable. It then creates the native engine and adds a render fragment and a web-view
 * fragment into one layout. Resume, pause and destroy reach the native engine only when the
 * library loaded, and static counters track how many instances loaded it. Tracker events arrive
 * through onTrigger and either update the web view or close the screen with a message; mDestory
 * silences callbacks that arrive after destruction.
 */
package com.tmall.wireless.misar.model;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.tmall.wireless.common.application.TMGlobals;
import com.tmall.wireless.common.ui.ITMUIEventListener;
import com.tmall.wireless.common.util.TMNetworkUtil;
import com.tmall.wireless.misar.render.ARDrawEngine;
import com.tmall.wireless.misar.render.ARDrawResult;
import com.tmall.wireless.misar.ui.ARShaderFragment;
import com.tmall.wireless.misar.ui.ARWebViewFragment;
import com.tmall.wireless.module.TMActivity;
import com.tmall.wireless.module.TMModel;
import com.tmall.wireless.mui.component.loadingview.TMFlexibleLoadingView;
import com.tmall.wireless.ui.widget.TMToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonDialog;
import unnamed.ArFiles;
import unnamed.ArLoadListener;
import unnamed.ArTracker;
import unnamed.AppResourceIds.ViewIds;
import unnamed.CameraManager;
import unnamed.ConfigCenter;
import unnamed.EventResult;
import unnamed.FileHelper;
import unnamed.FileVerifier;
import unnamed.Logger;
import unnamed.NamedTask;
import unnamed.NavigationHelper;
import unnamed.PermissionChecker;
import unnamed.PermissionRequest;
import unnamed.TaskScheduler;
import unnamed.UrlParser;

/**
 * AR主模块
 */
public class ARRealizeModel extends TMModel implements View.OnClickListener, ITMUIEventListener {
    private static final String TAG = "ARRealizeModel";

    private static final String ARM_ERROR = "亲,您的机型暂不支持此功能";
    private static final String JUMP_ERROR = "亲,您的跳转链接非法,请使用合法跳转链接";
    private static final String INIT_ERROR = "亲,数据初始化异常";
    private static final String CAMERA_CONFIG = "camera_para.dat";
    /**
     * All three must be granted on API 23+ or hasPermission starts a request and init stops.
     */
    private static final String[] PERMISSIONS = new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * CONFIG_NAME names the config list to scan; the other CONFIG_ keys are fields read from each
     * JSON entry of that list.
     */
    static final String CONFIG_NAME = "fileware";
    static final String CONFIG_FILE_FLAG = "name";
    static final String CONFIG_VERSION = "version";
    static final String CONFIG_FILE_NAME = "MisAR.so";
    static final String CONFIG_SECURE = "secureCode";
    static final String CONFIG_CHECK = "checkFile";
    static final String SECURE_SHA1 = "223a215f8dfec0313d1fc8e049bf9be7df6333c9";

    /**
     * Static copy of the current instance's mFeatureNum, written in onResume so the most recently
     * resumed screen's value wins.
     */
    public static int FEATURE_NUM = 16;
    /**
     * Counts live instances whose native library loaded: raised in init, lowered in onDestroy, and
     * HASH_CODE and NEED_REFREASH are cleared when it reaches zero.
     */
    public static int MODEL_COUNT = 0;
    public static int HASH_CODE = 0;
    public static boolean NEED_REFREASH = false;


    static final String DEFUALT_URL = "https://download.example/fileware/7ca961f629bb84d6925354d964329e1d";

    private boolean mNeedChangeCamera = false;
    private boolean mSoLoaded = false;
    /**
     * Set first in onDestroy; jumpError, onTrigger and the permission callbacks check it so they
     * do nothing once the screen is gone.
     */
    public boolean mDestory= false;

    private String mUrl;
    String mSecureCode;
    int mVersion;
    private ImageButton mBackPress;
    private ImageButton mCameraChange;
    public TMFlexibleLoadingView mDownLoadView;

    private ARShaderFragment mShaderFragment;
    private ARWebViewFragment mWebViewFragment;

    private int mFeatureNum =16;
    /**
     * Bound to the main looper so jumpError can move its toast and finish calls onto the UI
     * thread.
     */
    private Handler mHandler=new Handler(Looper.getMainLooper());

    ArLoadListener mARLoadListener;
    String mFilePath;
    /**
     * Defaults to true, so the library is verified unless a config entry sets checkFile to false.
     */
    boolean mCheckFlag=true;
    boolean mNftFlag =true;

    public ARRealizeModel(TMActivity tmActivity) {
        super(tmActivity);
    }

    /**
     * Steps run in a fixed order: permission, ABI check, library path, library load, native setup,
     * then views. Any failed step ends the chain; an empty path stops silently because
     * getCachedPath has already started a download or shown an error view.
     */
    public void init(final boolean nftFlag) {
        mNftFlag = nftFlag;
        mSoLoaded=false;
        if (hasPermission()) {
            if (!isSupport()) {
                jumpError(ARM_ERROR);
            } else {
                String filePath = getCachedPath();
                if (!TextUtils.isEmpty(filePath)) {
                    if (!ARDrawEngine.loadSo(filePath)) {
                        jumpError(INIT_ERROR);
                    } else {
                        mSoLoaded=true;
                        // A second concurrent instance, for example a screen opened on top of
                        // another, makes MODEL_COUNT 2 and sets NEED_REFREASH.
                        MODEL_COUNT ++;
                        HASH_CODE = activity.hashCode();
                        if(MODEL_COUNT > 1){
                            NEED_REFREASH = true;
                        }
                        // The camera parameter file and the display parameters are pushed before
                        // nativeCreate, so the engine has them when it is created.
                        ArFiles.copyAssetFile(activity.getCacheDir().getAbsolutePath(), CAMERA_CONFIG);
                        updateNativeDisplayParameters();
                        ARDrawEngine.nativeCreate(activity);
                        if (initData()) {
                            initViewTool();
                            initARRenderView();
                            initWebView();
                        } else {
                            jumpError(JUMP_ERROR);
                        }
                    }
                }
            }
        }
    }

    /**
     * Below API 23 permissions are granted at install, so this returns true at once. Otherwise it
     * counts grants: with 2 of 3 granted, it starts a request and returns false. Both outcomes
     * then finish the activity, so the user has to reopen the screen after granting.
     */
    private boolean hasPermission(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int count=0;
            for (String permission:PERMISSIONS){
                if (PermissionChecker.checkPermission(activity,permission) == PackageManager.PERMISSION_GRANTED) {
                    count++;
                }
            }
            if (count < PERMISSIONS.length) {
                PermissionRequest.request(activity, PERMISSIONS)
                        .withRationale("本功能需要系统授权摄像头和读写文件的权限")
                        .onGranted(new Runnable() {
                            @Override
                            public void run() {
                                TMToast.makeText(TMGlobals.getApplication(), "权限获取成功", 1000).show();
                                if (activity != null && !mDestory) {
                                    activity.finish();
                                }
                            }
                        })
                        .onDenied(new Runnable() {
                            @Override
                            public void run() {
                                // Checking CAMERA again picks which toast explains the denial; if
                                // the camera was granted, a storage permission must have been
                                // refused.
                                if (PermissionChecker.checkPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                    TMToast.makeText(TMGlobals.getApplication(), "获取摄像头系统权限失败", 1000).show();
                                } else {
                                    TMToast.makeText(TMGlobals.getApplication(), "获取文件读写权限失败", 1000).show();
                                }
                                if (activity != null && !mDestory) {
                                    activity.finish();
                                }
                            }
                        }).start();
                return false;
            }

        }
        return true;
    }

    /**
     * Resolves the library path in three stages. It reads the config entry named MisAR.so,
     * verifies it when mCheckFlag is set, and falls back to the local copy checked against the
     * built-in hash. An entry with version 2 gets an empty path and goes straight to the fallback.
     * Returns null or empty when nothing usable exists and starts the download path.
     */
    private String getCachedPath() {
        ConfigCenter configCenter = ConfigCenter.getInstance();
        ArrayList<String> fileList = configCenter.getConfigList(CONFIG_NAME);
        if (fileList != null && fileList.size() > 0) {
            int len = fileList.size();
            for (int i = 0; i < len; i++) {
                String configItem = fileList.get(i);
                JSONObject jsonObject = null;
                try {
                    // Entries that are not valid JSON are skipped rather than ending the scan.
                    jsonObject = new JSONObject(configItem);
                } catch (JSONException ignore) {
                }
                if (jsonObject != null) {
                    String name = jsonObject.optString(CONFIG_FILE_FLAG, "");
                    if (CONFIG_FILE_NAME.equals(name)) {
                        mFilePath = FileHelper.getFilePath(getTMActivity(), CONFIG_FILE_NAME);
                        mSecureCode = jsonObject.optString(CONFIG_SECURE, "");
                        mVersion = jsonObject.optInt(CONFIG_VERSION, 0);
                        // Entries below version 3 are rejected by blanking the path, which sends
                        // control to the fallback stage.
                        if(mVersion < 3) {
                            mFilePath = "";
                        }
                        mCheckFlag = jsonObject.optBoolean(CONFIG_CHECK, true);
                        break;
                    }
                }
            }
        }

        if (mCheckFlag && !TextUtils.isEmpty(mFilePath)) {
            if (FileVerifier.isSecureMismatch(mFilePath, mSecureCode, mVersion))
                mFilePath = null;
        }

        // The fallback copy is always hash-checked with version 0 and deleted on mismatch,
        // whatever checkFile said.
        if (TextUtils.isEmpty(mFilePath) && ArFiles.misSoExists()) {
            mFilePath = ArFiles.misSoPath;
            mSecureCode = SECURE_SHA1;
            mVersion = 0;
            if (FileVerifier.isSecureMismatch(mFilePath, mSecureCode, mVersion)) {
                ArFiles.deleteMisSo();
                mFilePath = null;
            }
        } else if(!TextUtils.isEmpty(mFilePath)){
            // When a configured library is usable, the fallback copy is deleted.
            ArFiles.deleteMisSo();
        }


        if (TextUtils.isEmpty(mFilePath)) {
            // Both outcomes close the screen with a message; a finished download is only used when
            // the screen is opened again.
            mARLoadListener = new ArLoadListener() {
                @Override
                public void onSuccess(String filePath) {
                    try {
                        if (!activity.isDestroy()) {
                            jumpError("资源准备成功,请重新打开进入");
                        }
                    } catch (Exception ignore) {
                    }
                }

                @Override
                public void onError(String errMsg) {
                    try {
                        if (!activity.isDestroy()) {
                            jumpError("内容解析失败,请重新进入");
                        }
                    } catch (Exception ignore) {
                    }
                }
            };
            mDownLoadView = (TMFlexibleLoadingView) activity.findViewById(ViewIds.tm_ar_so_loading);
            // With no connection at all, the loading view shows a retry error whose button reaches
            // onClick and then showDialog.
            if (!TMNetworkUtil.isNetworkConnected(TMGlobals.getApplication())) {
                mDownLoadView.setErrorViewClickListener(this);
                mDownLoadView.showErrorView("网络异常,请确保网络畅通后重试");
            } else {
                showDialog();
            }
        }
        return mFilePath;
    }

    /**
     * Sends the display rotation and density to the native engine. Two device models get a fixed
     * rotation, and any Throwable from that check is ignored so the measured rotation is used.
     */
    public void updateNativeDisplayParameters() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int orientation = display.getRotation();
        DisplayMetrics dm= new DisplayMetrics();
        display.getMetrics(dm);
        int dpi = dm.densityDpi;
        // orientation overrides for Meizu M9 and Nexus 5X
        try {
            if(Build.MODEL != null) {
                if (Build.MODEL.contains("M9") && Build.BRAND.contains("Meizu"))
                    orientation = Surface.ROTATION_90;
                else if (Build.MODEL.toLowerCase(Locale.US).replace(" ", "").contains("nexus5x"))
                    orientation = Surface.ROTATION_180;
            }

        } catch(Throwable e) {  }

        ARDrawEngine.nativeDisplayParametersChanged(orientation, dpi);
    }

    /**
     * Returns true when the intent carries the AR or ARSQ page flag, even if no url parameter
     * exists; otherwise false, which makes init show JUMP_ERROR. It also resets the feature count
     * and marker state and registers this model as tracker listener.
     */
    private boolean initData() {
        mFeatureNum =16;
        ArTracker.markersLoaded = false;
        ArTracker.getInstance().setListener(this);
        Intent intent = activity.getIntent();
        if (intent != null) {
            if (NavigationHelper.isPageFlagMatched(intent, "AR") || NavigationHelper.isPageFlagMatched(intent, "ARSQ")) {
                try {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        mUrl = uri.getQueryParameter("url");
                    }
                } catch (Exception e) {
                    return false;
                }
                try{
                    // Options come from the query of the inner url, not from the intent URI
                    // itself.
                    HashMap<String, String> params = UrlParser.parseParams(mUrl);
                    if(params != null && params.size() >0){
                        String quality =params.get("quality");
                        if(!TextUtils.isEmpty(quality)){
                            // quality=8 gives 8 features; quality=0 falls back to 16; quality=high
                            // throws NumberFormatException, which the catch turns into 16 and
                            // which also skips the cameraChange read.
                            mFeatureNum = Integer.parseInt(quality);
                            if(mFeatureNum <1){
                                mFeatureNum =16;
                            }
                        }
                        String cameraChange =params.get("cameraChange");
                        if(!TextUtils.isEmpty(cameraChange)){
                            mNeedChangeCamera = Boolean.parseBoolean(cameraChange);
                        }
                    }
                }catch (Exception e){
                    mFeatureNum =16;
                }
                return true;
            } else {
                Logger.warn(TAG, "The PAGE FLAG is not match !");
            }
        }
        return false;
    }

    public void initViewTool() {
        mBackPress =(ImageButton)activity.findViewById(ViewIds.mis_ar_back_btn);
        mBackPress.setOnClickListener(this);
        // The switch button is shown only when the url asked for it and a front camera exists;
        // otherwise it stays hidden and mCameraChange stays null.
        if(mNeedChangeCamera && CameraManager.getInstance().hasFrontCamera()){
            mCameraChange= (ImageButton)activity.findViewById(ViewIds.mis_ar_camchange_btn);
            mCameraChange.setVisibility(View.VISIBLE);
            mCameraChange.setOnClickListener(this);
        }
    }

    /**
     * The render fragment is added before the web-view fragment in the same container, so the web
     * view sits on top of it.
     */
    private void initARRenderView() {
        mShaderFragment = new ARShaderFragment();
        FragmentTransaction ft = getTMActivity().getSupportFragmentManager().beginTransaction();
        ft.add(ViewIds.mis_ar_main_layout, mShaderFragment);
        ft.commit();
    }

    private void initWebView() {
        mWebViewFragment = new ARWebViewFragment();
        mWebViewFragment.setUrl(mUrl);
        FragmentTransaction transaction = getTMActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(ViewIds.mis_ar_main_layout, mWebViewFragment);
        transaction.commit();
    }

    /**
     * Runs getprop to read the primary ABI. An empty value, exactly armeabi, or any value
     * containing x86 is rejected, so armeabi-v7a and arm64-v8a pass while x86_64 fails. Any
     * exception also yields false, and the finally block closes the readers and destroys the
     * process.
     */
    public boolean isSupport() {
        boolean support = false;
        Process process = null;
        InputStreamReader streamReader = null;
        BufferedReader reader = null;
        try {
            process = Runtime.getRuntime().exec("getprop ro.product.cpu.abi");
            streamReader = new InputStreamReader(process.getInputStream());
            reader = new BufferedReader(streamReader);
            String line = reader.readLine();
            if (TextUtils.isEmpty(line) || line.equals("armeabi") || line.contains("x86")) {
                Logger.warn(TAG, "no support the arm");
            } else {
                support = true;
            }
        } catch (Exception e) {
            Logger.warn(TAG, "armabi parse error");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignore) {
                }
            }
            if (streamReader != null) {
                try {
                    streamReader.close();
                } catch (Exception ignore) {
                }
            }
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception ignore) {
                }
            }
        }
        return support;
    }


    public void onBackPressed() {
        // The static web-view load flag is cleared before leaving.
        ARWebViewFragment.NEED_LOAD =false;
        if(mSoLoaded) {
            ARDrawEngine.nativeBackPressed();
        }
        if (activity != null && !mDestory) {
            activity.finish();
        }
    }


    /**
     * Shows a toast and finishes the activity on the main thread; calls from other threads re-post
     * themselves through mHandler and repeat the destroyed check when they run.
     */
    public void jumpError(final String errStr) {
        if(activity != null && !mDestory){
            if (Looper.myLooper() != Looper.getMainLooper()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        jumpError(errStr);
                    }
                });
            } else {
                TMToast.makeText(activity, errStr, Toast.LENGTH_SHORT).show();
                activity.finish();
            }
        }
    }

    /**
     * Routes tracker events: 700 loads and 701 reloads the web page, 702 shows the reload layout
     * with a default text or quits when no web view exists, 703 quits with the given or default
     * message, and 704 passes a draw result to the web view. Exceptions are swallowed and the
     * result is always null.
     */
    @Override
    public EventResult onTrigger(int eventId, Object params) {
        try{
            if(mDestory){
                return null;
            }
            switch (eventId) {
                case 700: {
                    if (mWebViewFragment != null) {
                        mWebViewFragment.loadUrl();
                    }
                    break;
                }

                case 701: {
                    if (mWebViewFragment != null) {
                        mWebViewFragment.reloadUrl();
                    }
                    break;
                }

                case 702: {
                    if (mWebViewFragment != null) {
                        String reason = null;
                        if (params != null) {
                            reason = (String) params;
                        }
                        if (TextUtils.isEmpty(reason)) {
                            reason = "喵呜～网络不给力啊,\n刷新下试试吧";
                        }
                        mWebViewFragment.showReloadLayout(reason);
                    } else {
                        jumpError(INIT_ERROR);
                    }
                    break;
                }

                case 703: {
                    String toast = null;
                    if (params != null) {
                        toast = (String) params;
                    }
                    if (TextUtils.isEmpty(toast)) {
                        toast = INIT_ERROR;
                    }
                    jumpError(toast);
                    break;
                }

                case 704: {
                    if (params != null) {
                        mWebViewFragment.updateData((ARDrawResult) params);
                    }
                    break;
                }
                default:
                    break;
            }
        }catch (Exception e){}
        return null;
    }

    @Override
    public void onClick(View view) {
        int id =view.getId();
        if(id == ViewIds.mis_ar_back_btn){
            activity.finish();
        } else if (id == ViewIds.mis_ar_camchange_btn) {
            if(mShaderFragment != null){
                mShaderFragment.changeFace();
            }
        } else if(id == ViewIds.tm_empty_view_btn_action){
            showDialog();
        }
    }

    /**
     * Re-registers as tracker listener because onPause cleared it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ArTracker.getInstance().setListener(this);
        ArTracker.trackingVisible =true;
        FEATURE_NUM = mFeatureNum;
        if(mSoLoaded) {
            ARDrawEngine.nativeResume(mNftFlag);
        }
    }

    /**
     * Tracking stops and the listener is detached before the superclass pause and the native
     * pause, so no tracker events reach this model while the engine pauses.
     */
    @Override
    protected void onPause() {
        ArTracker.trackingVisible =false;
        if(mShaderFragment != null){
            mShaderFragment.pause();
        }
        ArTracker.getInstance().setListener(null);
        super.onPause();
        if(mSoLoaded) {
            ARDrawEngine.nativePause();
        }
    }

    /**
     * Static counters and the native engine are touched only if this instance loaded the library,
     * which keeps MODEL_COUNT balanced with the increments in init.
     */
    @Override
    protected void onDestroy() {
        mDestory=true;
        super.onDestroy();
        if(mDownLoadView != null){
            mDownLoadView.setErrorViewClickListener(null);
            mDownLoadView = null;
        }
        if(mBackPress != null){
            mBackPress.setOnClickListener(null);
            mBackPress= null;
        }
        if(mCameraChange != null){
            mCameraChange.setOnClickListener(null);
            mCameraChange = null;
        }
        if(mSoLoaded) {
            MODEL_COUNT--;
            if(MODEL_COUNT <=0) {
                HASH_CODE = 0;
                NEED_REFREASH=false;
            }
            ARDrawEngine.nativeDestroy();
            if (mCheckFlag) {
                // The library file is re-verified on a background task after the engine is
                // destroyed; mFilePath, mSecureCode and mVersion still hold the values chosen by
                // getCachedPath.
                TaskScheduler.schedule(new NamedTask("MisARCheck") {
                    @Override
                    public void run() {
                        FileVerifier.verify(mFilePath, "SHA-1", mSecureCode, mVersion);
                    }
                });
            }
        }
    }

    /**
     * On Wi-Fi the download starts at once. On any other connection a dialog asks first: button 0
     * cancels and closes the screen, button 1 downloads. With no connection nothing happens.
     */
    private void showDialog(){
        if(TMNetworkUtil.isWifiConnected(TMGlobals.getApplication())){
            mDownLoadView.showLoading();
            ArFiles.downloadArchive(DEFUALT_URL, mARLoadListener);
        }else if(TMNetworkUtil.isNetworkConnected(TMGlobals.getApplication())){
            CommonDialog.Builder builder =new CommonDialog.Builder(activity);
            String title ="网络提示";
            // Not cancelable, so the user must pick one of the two buttons.
            builder.setCancelable(false);
            builder.setTitle(title).setMessage("首次进入需加载少量资源,您当前处于非Wifi环境,确定进入么?").
                    setStyle(3).setButtons(new String[]{"取消加载","确定加载"},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    dialog.dismiss();
                                    jumpError("资源未加载");
                                    break;
                                case 1:
                                    dialog.dismiss();
                                    mDownLoadView.showLoading();
                                    ArFiles.downloadArchive(DEFUALT_URL,mARLoadListener);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }).show();
        }
    }
}
