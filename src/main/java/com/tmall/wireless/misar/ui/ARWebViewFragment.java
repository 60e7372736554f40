/*
 * Hosts the AR web page in either a UC-based or a standard web view, chosen by a query flag in the
 * URL. It shows progress and reload UI and sends AR tracking data and lifecycle events to the page
 * as WindVane events. setUrl must be called before the view is created, because onCreateView
 * builds the web view from mUrl and finishes the activity when the URL is empty. The static
 * NEED_LOAD flag lets loadUrl load at most once per arming. The flag is armed by initWebview and
 * by the reload button. mDestroy stops posted runnables from touching views after onDestroyView.
 */
package com.tmall.wireless.misar.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.tmall.wireless.bridge.tminterface.webview.ITMWebViewProvider;
import com.tmall.wireless.misar.TMMisARPlugin;
import com.tmall.wireless.misar.render.ARDrawResult;
import com.tmall.wireless.ui.widget.TMToast;
import com.tmall.wireless.webview.deprecated.view.TMWebView;
import com.tmall.wireless.webview.view.ITMWebView;

import unnamed.AppResourceIds;
import unnamed.ArJsPlugin;
import unnamed.ArWebViewSetup;
import unnamed.Logger;
import unnamed.NetworkChecker;
import unnamed.TmWebViewInitializer;
import unnamed.UcWebViewFactory;

/**
 * AR 页面的 WebView 容器, 负责加载页面、显示错误提示, 并向页面推送 AR 数据.
 */
public class ARWebViewFragment extends Fragment implements View.OnClickListener {

    /**
     * isErrorPage treats any URL containing this text as an error page.
     */
    static final String DEFAULT_ERROR_STR = "error";
    static final String NET_ERROR = "喵呜～网络不给力啊,\n刷新下试试吧";
    /**
     * getBooleanQueryParameter treats a missing flag, "false" or "0" as false, and any other value
     * as true.
     */
    static final String UC_FLAG = "__UCWebView__";

    static final String TAG = "WebViewFragment";
    static final String WEBVIEW_ERROR = "访问页面初始化失败";
    public TextView mErrorText;
    /**
     * Static, so it is shared by every instance of this fragment. initWebview and the reload
     * button set it; loadUrl clears it when it loads.
     */
    public static boolean NEED_LOAD = false;
    private static final String CALLBACK_ACTIVE = "arpluginappactive";
    private static final String CALLBACK_BACKGROUND = "arpluginappbackground";
    private static final String CALLBACK_UPDATE = "arpluginupdate";
    /**
     * Checked by posted runnables so they do nothing once the view has been torn down.
     */
    public boolean mDestroy = false;
    public ITMWebView mWebView = null;
    private TextView mReloadBtn;
    private String mUrl;
    private LinearLayout mProgressLayout;
    public RelativeLayout mReloadLayout;

    // Fragment的布局加载方法, 就是一个普通布局
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        // Stays null when the web view cannot be built; by then webViewError has already started
        // finishing the activity.
        View result = null;
        mDestroy = false;
        if (!initWebview()) {
            webViewError();
        } else {
            result = inflater.inflate(
                    AppResourceIds.LayoutIds.misar_fragment_webview, null);
            mProgressLayout = (LinearLayout) result.findViewById(
                    AppResourceIds.ViewIds.mis_ar_progress_layout);
            mReloadLayout = (RelativeLayout) result
                    .findViewById(AppResourceIds.ViewIds.mis_ar_reload_layout);
            mErrorText = (TextView) result
                    .findViewById(AppResourceIds.ViewIds.mis_ar_reload_text);
            mReloadBtn = (TextView) result
                    .findViewById(AppResourceIds.ViewIds.mis_ar_reload_button);
            mReloadBtn.setOnClickListener(this);
            final FrameLayout realWrapper = (FrameLayout) result
                    .findViewById(AppResourceIds.ViewIds.interact_webview);
            // Index 0 puts the web view below any children the wrapper already has in its layout.
            realWrapper.addView(mWebView.getRealView(), 0,
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));
        }
        return result;
    }

    // Fragment的webview初始化
    private boolean initWebview() {
        boolean result = false;
        // Without a URL nothing is built and false is returned. A URL that fails to parse is
        // treated as non-UC.
        if (!TextUtils.isEmpty(mUrl)) {
            boolean isUcWebview = false;
            try {
                isUcWebview = Uri.parse(mUrl).getBooleanQueryParameter(
                        UC_FLAG, false);
            } catch (final Exception ignore) {
            }
            if (isUcWebview) {
                getWebView(true);
            } else {
                getWebView(false);
            }
            // The WindVane setup applies only when the created view implements IWVWebView.
            if (mWebView instanceof IWVWebView) {
                ArWebViewSetup.setup(getActivity(), (IWVWebView) mWebView);
            }
            mWebView.setOnPageStateListener(new ITMWebViewProvider.OnPageStateListener() {

                @Override
                public void onPageStarted(final ITMWebViewProvider view, final String url,
                                          final Bitmap favicon) {

                }

                @Override
                public void onPageFinished(final ITMWebViewProvider view, final String url) {
                    // Every finished page hides the progress layout. The error overlay also
                    // appears when the URL is empty or contains "error".
                    disMissProgressLayout();
                    if (isErrorPage(url)) {
                        showReloadLayout(NET_ERROR);
                    }

                }
            });
            mWebView.setOnReceivedErrorListener(new ITMWebViewProvider.OnReceivedErrorListener() {

                @Override
                public void onReceivedError(final ITMWebViewProvider view,
                                            final int errorCode, final String description,
                                            final String failingUrl) {
                    showReloadLayout(NET_ERROR);
                }
            });
            // Arms loadUrl so the next call actually loads the page.
            NEED_LOAD = true;
            result = true;
        }
        return result;
    }

    /**
     * Builds the web view only on the first call; later calls return the existing view whatever uc
     * is. A JS object and a plugin class are both registered under the name "ARPlugin".
     */
    public ITMWebView getWebView(final boolean uc) {
        ITMWebView webView = null;
        if (mWebView != null) {
            webView = mWebView;
        } else {
            if (uc) {
                mWebView = UcWebViewFactory.create(getActivity(), null, 0,
                        mUrl);
                mWebView.getRealView().setBackgroundColor(Color.TRANSPARENT);
            } else {
                mWebView = new TMWebView(getActivity());
                TmWebViewInitializer.init();
                TmWebViewInitializer.initialize(mWebView, getActivity());
                mWebView.getRealView().setBackgroundColor(1);
            }
            mWebView.addJsObject("ARPlugin", new ArJsPlugin());
            mWebView.registerPlugin("ARPlugin", TMMisARPlugin.class.getName());
            webView = mWebView;
        }
        return webView;
    }

    public void setUrl(final String url) {
        this.mUrl = url;
    }

    // 加载
    public void loadUrl() {
        // An empty URL or a missing web view finishes the activity. Otherwise the page loads only
        // when armed. For example, initWebview arms the flag, the first loadUrl loads and disarms
        // it, and a second call does nothing until the reload button arms it again.
        if (!TextUtils.isEmpty(mUrl) && mWebView != null) {
            if (NEED_LOAD) {
                NEED_LOAD = false;
                mWebView.superLoadUrl(mUrl);
            }
        } else {
            webViewError();
        }
    }

    // 重新加载
    public void reloadUrl() {
        // Unlike loadUrl, this ignores NEED_LOAD and reloads the current page directly.
        if (mWebView != null) {
            mWebView.reload();
        } else {
            webViewError();
        }
    }

    public void disMissProgressLayout() {
        if (mProgressLayout != null) {
            mProgressLayout.setVisibility(View.GONE);
        }
    }

    // 提示界面
    public void showReloadLayout(final String alartMessage) {
        if (mReloadLayout != null) {
            // Posted to the view's thread so the error listeners can call it. The fields are
            // checked again inside the runnable because the view may be destroyed before it runs.
            mReloadLayout.post(new Runnable() {

                @Override
                public void run() {
                    if (!mDestroy && mErrorText != null
                            && mReloadLayout != null) {
                        mErrorText.setText(alartMessage);
                        mReloadLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    public boolean isErrorPage(final String url) {
        boolean result = true;
        if (!TextUtils.isEmpty(url)) {
            result = url.contains(DEFAULT_ERROR_STR);
        }
        return result;
    }

    private void webViewError() {
        if (getActivity() != null) {
            TMToast.makeText(getActivity(), WEBVIEW_ERROR,
                    Toast.LENGTH_LONG).show();
            getActivity().finish();
        } else {
            Logger.error(TAG,
                    "UNESCAPED ERROR ! cameraSupportError FAILED");
        }
    }

    private void fireEvent(final String eventString, final String values) {
        // A null or empty value is sent as "{}".
        final String payload = TextUtils.isEmpty(values) ? "{}" : values;
        try {
            // 数据放在单引号 JS 字符串中, 需转义反斜杠和单引号
            final String escaped = payload.replace("\\", "\\\\").replace("'", "\\'");
            // The window.WindVane guard makes the call a no-op when the page has no WindVane
            // bridge.
            final String jsCall = String
                    .format("window.WindVane && window.WindVane.fireEvent('%s', '%s', null);",
                            eventString, escaped);
            if (mWebView != null) {
                // Script evaluation is posted to the web view's thread and skipped once the
                // fragment is destroyed. Exceptions during setup are ignored.
                mWebView.getRealView().post(new Runnable() {

                    @Override
                    public void run() {
                        if (!mDestroy && mWebView != null) {
                            mWebView.evaluateJavascript(jsCall);
                        }
                    }
                });
            }
        } catch (final Exception e) {
        }
    }

    public void updateData(final ARDrawResult tracked) {
        // Only a result with a viewport is sent. If the projection is missing, toJsonString still
        // yields "{}" and that is what the page receives.
        if (getActivity() != null && mWebView != null && tracked != null
                && tracked.mViewPort != null) {
            fireEvent(CALLBACK_UPDATE, tracked.toJsonString());
        }
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        // When offline, the button only shows a toast. Otherwise it hides the error overlay, shows
        // progress, re-arms NEED_LOAD and loads the original URL again rather than calling
        // reload().
        if (id == AppResourceIds.ViewIds.mis_ar_reload_button) {
            if (!NetworkChecker
                    .isConnected(getActivity())) {
                TMToast.makeText(getActivity(),
                        "网络连接异常,请确保网络畅通", Toast.LENGTH_SHORT)
                        .show();
            } else {
                if (mReloadLayout != null && mReloadLayout.isShown()) {
                    mReloadLayout.setVisibility(View.GONE);
                }
                if (mProgressLayout != null) {
                    mProgressLayout.setVisibility(View.VISIBLE);
                }
                NEED_LOAD = true;
                loadUrl();
            }
        }
    }

    // Android 生命周期
    @Override
    public void onResume() {
        super.onResume();
        // Hides any stale error overlay. The web view is resumed before the "active" event is
        // queued.
        if (mReloadLayout != null && mReloadLayout.isShown()) {
            mReloadLayout.setVisibility(View.GONE);
        }
        if (mWebView != null) {
            mWebView.onResume();
            fireEvent(CALLBACK_ACTIVE, "{}");
        }
    }

    // Android 生命周期
    @Override
    public void onPause() {
        if (mWebView != null) {
            // The "background" event is queued before the web view is paused.
            fireEvent(CALLBACK_BACKGROUND, "{}");
            mWebView.onPause();
        }
        super.onPause();
    }

    // Android 生命周期
    @Override
    public void onDestroyView() {
        // Set first so runnables already posted see it and skip their work.
        mDestroy = true;
        super.onDestroyView();
        if (mWebView != null) {
            mWebView.onDestroy();
            mWebView = null;
        }
        if (mReloadBtn != null) {
            mReloadBtn.setOnClickListener(null);
            mReloadBtn = null;
        }
        if (mErrorText != null) {
            mErrorText = null;
        }
        if (mProgressLayout != null) {
            mProgressLayout.removeAllViews();
            mProgressLayout = null;
        }
        if (mReloadLayout != null) {
            mReloadLayout.removeAllViews();
            mReloadLayout = null;
        }
        // Clearing the URL means a recreated view fails to initialize unless setUrl is called
        // again.
        mUrl = null;
    }

}
