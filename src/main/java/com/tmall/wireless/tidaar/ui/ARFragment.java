/*
 * Support fragment that hosts an AR plugin view over a web view and manages its progress, reload
 * and finish behaviour. From onCreateView, init wires the reload button and builds either a UC web
 * view or a TMWebView, chosen by a flag in url. If that web view is an IWVWebView, init creates a
 * listener hub, a picture bridge and an ArPluginView subclass that relays preview and frame events
 * to the hub; otherwise it finishes the activity. isPreviewing and needFinish, set from separate
 * callbacks, decide whether the activity finishes at once or after the preview stops. url must be
 * set before onCreateView.
 */
package com.tmall.wireless.tidaar.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.taobao.windvane.jsbridge.WVResult;
import android.taobao.windvane.webview.IWVWebView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taobao.gcanvas.GCanvas;
import com.tmall.wireless.bridge.tminterface.webview.ITMWebViewProvider;
import com.tmall.wireless.ui.widget.TMToast;
import com.tmall.wireless.webview.deprecated.view.TMWebView;
import com.tmall.wireless.webview.view.ITMWebView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import unnamed.AppResourceIds;
import unnamed.ArEventListener;
import unnamed.ArPluginView;
import unnamed.ArResultFilter;
import unnamed.ArWebViewSetup;
import unnamed.ListenerHub;
import unnamed.Logger;
import unnamed.NativeBridge;
import unnamed.NetworkChecker;
import unnamed.PictureBridge;
import unnamed.TmWebViewInitializer;
import unnamed.UcWebViewFactory;

public class ARFragment extends Fragment {
    /**
     * Read once in initWebView; if it is empty no web view is created, and init shows an error and
     * finishes the activity.
     */
    public String url;

    private View view;
    static final String NET_ERROR = "喵呜～网络不给力啊,\n刷新下试试吧";
    static final String WEB_VIEW_ERROR = "访问页面WEBVIEW_ERROR初始化失败";
    /**
     * Set by asyncFinish and read in onPreviewStopped to decide whether to finish the activity
     * when the camera preview ends. Volatile, like isPreviewing, so a write from one thread is
     * seen in another.
     */
    public volatile boolean needFinish;
    public ListenerHub contentListenerHub;
    public ArPluginView wvarContent;
    public PictureBridge arPluginExtExecutor;
    public ArEventListener eventListener;
    public RelativeLayout mReloadLayout;
    public LinearLayout mProgressLayout;
    private TextView mErrorText;
    /**
     * Query parameter of url; when it is true, the UC web view factory is used instead of
     * TMWebView.
     */
    static final String UC_FLAG = "__UCWebView__";
    /**
     * True from startPreview until onPreviewStopped of the plugin view; while it is true,
     * asyncFinish returns false.
     */
    public volatile boolean isPreviewing = false;

    private ITMWebView itmWebView;
    /**
     * Cleared in onCreateView and set in onDestroyView; while it is true, onMarkers drops marker
     * callbacks.
     */
    public boolean isDestroyed = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout must contain every view looked up in initCTLViews and init: progress, reload,
        // error text, reload button and the shader wrapper.
        view = inflater.inflate(AppResourceIds.LayoutIds.misar_fragment_shader, container, false);
        isDestroyed = false;
        init(view);
        return view;
    }

    private static final String TAG = "ARFragment";

    private void init(View view) {
        // Control views are looked up first because the listeners and result filter set up below
        // call showReloadLayout and disMissProgressLayout, which use them.
        initCTLViews(view);
        itmWebView = initWebView();
        // Only an IWVWebView can back the plugin view; null or any other type goes to
        // webViewError, which finishes the activity.
        if (itmWebView != null && itmWebView instanceof IWVWebView) {
            NativeBridge.load();

            contentListenerHub = new ListenerHub();

            arPluginExtExecutor = new PictureBridge(getActivity(), contentListenerHub);

            // This anonymous subclass keeps isPreviewing in step with the preview and relays
            // preview, stop and frame events to contentListenerHub after the base class has
            // handled them.
            wvarContent = new ArPluginView(getActivity(), (FrameLayout) view.findViewById(AppResourceIds.ViewIds.shader_warpper_layout), (IWVWebView) itmWebView, url) {


                @Override
                public void startPreview(int[] viewPort, int width, int height,
                                            int rotation, boolean isFrontCamera) {
                    super.startPreview(viewPort, width, height,
                            rotation, isFrontCamera);
                    isPreviewing = true;
                    contentListenerHub.notifyPreviewConfig(viewPort, width, height, rotation, isFrontCamera);
                }


                @Override
                public void onPreviewStopped() {
                    super.onPreviewStopped();
                    isPreviewing = false;
                    Activity activity = getActivity();
                    // This acts on a needFinish set by asyncFinish during a preview. The finish is
                    // posted 100 ms later through a weak reference, so the pending task does not
                    // keep the activity alive.
                    if (needFinish && activity != null && !activity.isFinishing()) {
                        view.postDelayed(new ActivityFinisher(activity), 100);
                    }
                    contentListenerHub.notifyPreviewStopped();
                }


                @Override
                public void onMarkers(int[] viewport, float[] projection, HashMap<String, float[]> markers) {
                    //针对闪退的问题需要增加关键位空的判断
                    if (!isDestroyed && wvarContent != null) {
                        super.onMarkers(viewport, projection, markers);
                    }
                }

                @Override
                public void onFrame(int[] viewPort, int width, int height,
                                       int rotation, boolean isFrontCamera, byte[] nv21data) {
                    super.onFrame(viewPort, width, height,
                            rotation, isFrontCamera, nv21data);
                    // Passes this.rotation, a field inherited from ArPluginView, as well as the
                    // rotation argument.
                    contentListenerHub.notifyFrame(viewPort, width, height,
                            rotation, isFrontCamera, nv21data, this.rotation);
                }
            };
            // Sets each bridge call's response. Success always passes the result to the callback.
            // A failed startUp shows the reload layout and fires event 1. Other failures are first
            // offered to the picture bridge, and anything it does not handle is sent to the
            // callback as an error.
            wvarContent.setResultFilter(new ArResultFilter() {
                @Override
                public boolean onFailure(String action, String params, WVCallBackContext callback, WVResult result) {
                    if (action.equals("startUp")) {
                        showReloadLayout("喵～数据初始化异常\n请重新加载本页面");
                        eventListener.onTrigger(1, null);
                    } else if (arPluginExtExecutor.handleAction(action, params, callback)) {
                        // True means the picture bridge took the action, so no error reaches the
                        // callback.
                        return true;
                    }
                    callback.error(result);
                    return false;
                }

                @Override
                public boolean onSuccess(String action, String params, WVCallBackContext callback, WVResult result) {
                    callback.success(result);
                    return true;
                }
            });
        } else {
            //WebView创建失败，提示后finish
            webViewError();
        }
    }


    private void initCTLViews(View view) {
        mProgressLayout = (LinearLayout) view.findViewById(AppResourceIds.ViewIds.mis_ar_progress_layout);
        mReloadLayout = (RelativeLayout) view.findViewById(AppResourceIds.ViewIds.mis_ar_reload_layout);
        mErrorText = (TextView) view.findViewById(AppResourceIds.ViewIds.mis_ar_reload_text);
        TextView reloadBtn = (TextView) view.findViewById(AppResourceIds.ViewIds.mis_ar_reload_button);

        // A reload is only tried when connected: it hides the reload layout, shows progress, then
        // reloads, or reports a web view error if none was created.
        reloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkChecker.isConnected(getActivity())) {
                    if (mReloadLayout != null && mReloadLayout.isShown()) {
                        mReloadLayout.setVisibility(View.GONE);
                    }
                    if (mProgressLayout != null) {
                        mProgressLayout.setVisibility(View.VISIBLE);
                    }
                    reloadUrl();
                } else {
                    TMToast.makeText(getActivity(), "网络连接异常,请确保网络畅通", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private ITMWebView initWebView() {
        ITMWebView itmWebView = null;
        // An empty url, or no web view made, leaves the result null, which init treats as a failed
        // web view.
        if (!TextUtils.isEmpty(url)) {
            boolean useUcWebView = false;
            // A url that fails to parse counts as having no UC flag, so TMWebView is used.
            try {
                Uri uri = Uri.parse(url);
                useUcWebView = uri.getBooleanQueryParameter(UC_FLAG, false);
            } catch (Exception e) {
            }
            itmWebView = getWebView(useUcWebView);
            if (itmWebView == null) {
                return null;
            }
            // Only an IWVWebView gets this extra setup, matching the type check in init.
            if (itmWebView instanceof IWVWebView) {
                ArWebViewSetup.setup(getActivity(), (IWVWebView) itmWebView);
            }
            itmWebView.setOnPageStateListener(new ITMWebViewProvider.OnPageStateListener() {
                @Override
                public void onPageStarted(ITMWebViewProvider tmWebViewProvider, String s,
                                          Bitmap bitmap) {

                }

                @Override
                public void onPageFinished(ITMWebViewProvider tmWebViewProvider, String url) {
                    // Any finished page hides the progress view; an empty url, or one containing
                    // "error" such as a path ending in /error.html, also shows the network error
                    // message.
                    disMissProgressLayout();
                    if (isErrorPage(url)) {
                        showReloadLayout(NET_ERROR);
                    }
                }
            });
            itmWebView.setOnReceivedErrorListener(new ITMWebViewProvider.OnReceivedErrorListener() {
                @Override
                public void onReceivedError(ITMWebViewProvider tmWebViewProvider, int errorCode,
                                            String description, String failingUrl) {
                    // Any load error shows the network error message through the same posted task
                    // as a failed page.
                    showReloadLayout(NET_ERROR);
                }
            });
        }
        return itmWebView;
    }

    public void reloadUrl() {
        if (itmWebView != null) {
            itmWebView.reload();
        } else {
            webViewError();
        }
    }

    public void switchCamera() {
        wvarContent.toggleCamera();
    }

    /**
     * The UC factory may return null, which initWebView treats as a failure; the TMWebView branch
     * always returns a view. Whichever real view exists gets a transparent background.
     */
    private ITMWebView getWebView(boolean useUcWebView) {
        View realWebView = null;
        ITMWebView itmWebView;
        if (useUcWebView) {
            itmWebView = UcWebViewFactory.create(getActivity(), null, 0, url);
            if (itmWebView != null) {
                realWebView = itmWebView.getRealView();
            }
        } else {
            itmWebView = new TMWebView(getActivity());
            TmWebViewInitializer.init();
            TmWebViewInitializer.initialize(itmWebView, getActivity());
            realWebView = itmWebView.getRealView();
        }
        if (realWebView != null) {
            realWebView.setBackgroundColor(Color.TRANSPARENT);
        }
        return itmWebView;
    }

    public void disMissProgressLayout() {
        mProgressLayout.setVisibility(View.GONE);
    }

    public void showReloadLayout(String message) {
        // Any pending message task is cancelled before a new one is posted, so after quick
        // successive calls only the latest message appears; post runs the UI change on the view's
        // thread.
        if (reloadLayoutTask != null) {
            mReloadLayout.removeCallbacks(reloadLayoutTask);
        }

        reloadLayoutTask = new ReloadTextTask(mErrorText, mReloadLayout, message);
        mReloadLayout.post(reloadLayoutTask);
    }

    public boolean isErrorPage(String url) {
        // A null or empty url also counts as an error page.
        return TextUtils.isEmpty(url) || url.contains("error");
    }

    private void webViewError() {
        // With no attached activity nothing can be shown or finished, so the failure is only
        // logged.
        if (getActivity() != null) {
            TMToast.makeText(getActivity(), WEB_VIEW_ERROR, Toast.LENGTH_LONG).show();
            getActivity().finish();
        } else {
            Logger.error(TAG, "UNESCAPED ERROR ! cameraSupportError FAILED");
        }
    }

    /**
     * Returns true if the caller may finish now; false means a preview is running and
     * onPreviewStopped will finish the activity. It first removes every child of the root view, so
     * the layout root must be a ViewGroup.
     */
    public boolean asyncFinish() {
        ((ViewGroup) view).removeAllViews();
        // Set before the check, so that a preview stopping meanwhile still finishes.
        needFinish = true;
        if (isPreviewing) {
            return false;
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // From here on, late marker callbacks are ignored.
        isDestroyed = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending message task so it cannot touch the views after destruction.
        if (reloadLayoutTask != null) {
            mReloadLayout.removeCallbacks(reloadLayoutTask);
        }
        // GCanvas cleanup runs under the same condition that made init create the plugin view.
        if (itmWebView instanceof IWVWebView) {
            GCanvas.uninitActivity(getActivity());
        }
    }

    /**
     * Runnable for the delayed finish; it checks isFinishing again because the activity may
     * already have finished during the 100 ms delay.
     */
    static class ActivityFinisher implements Runnable {
        WeakReference<Activity> activityRef;

        ActivityFinisher(Activity activity) {
            this.activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void run() {
            Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * Holds both views weakly and does nothing if either has been collected by the time it runs.
     */
    static class ReloadTextTask implements Runnable {
        WeakReference<TextView> textViewRef;
        WeakReference<View> viewRef;

        ReloadTextTask(TextView textView, View reloadLayout, String message) {
            textViewRef = new WeakReference<TextView>(textView);
            viewRef = new WeakReference<View>(reloadLayout);
            this.message = message;
        }

        private String message;

        @Override
        public void run() {
            TextView textView = textViewRef.get();
            View reloadLyt = viewRef.get();
            if (textView != null && reloadLyt != null) {
                textView.setText(message);
                reloadLyt.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The last posted message task, kept so showReloadLayout and onDestroy can cancel it.
     */
    private ReloadTextTask reloadLayoutTask;
}
