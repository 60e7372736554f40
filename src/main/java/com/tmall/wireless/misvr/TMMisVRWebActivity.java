/*
 * Shows a full-screen web page whose address comes from the "url" query parameter of the launching
 * intent, but only when that intent carries the page flag matched against TAG. onCreate checks the
 * intent through initData, then initView wires the back and reload buttons and showArgoWebView
 * creates the web view wrapper, attaches it to the root view and schedules checkTask 30 seconds
 * later. If the view is still not visible at that point, checkTask destroys it, shows a toast and
 * reveals the reload button; reload with network available builds a fresh web view. mDestory, set
 * at the start of onDestroy, is checked by the deferred steps so they do nothing after teardown.
 */
package com.tmall.wireless.misvr;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.argo.webview.ArgoWebviewWarpper;
import com.tmall.wireless.common.application.TMGlobals;
import com.tmall.wireless.common.util.TMNetworkUtil;
import com.tmall.wireless.module.TMActivity;
import com.tmall.wireless.ui.widget.TMToast;

import unnamed.AppResourceIds;
import unnamed.Logger;
import unnamed.NavigationHelper;
import unnamed.WebViewCallback;
import unnamed.WebViewFactory;

public class TMMisVRWebActivity extends TMActivity implements WebViewCallback, View.OnClickListener {
	static final String TAG = "MisVR";
	static final String PARAM_ERROR = "参数异常";
	static final String LOAD_ERROR = "页面加载失败,请重试";
	/**
	 * Delay in milliseconds before checkTask runs: 30 * 1000 = 30000, so 30 seconds.
	 */
	static final long CHECK_DELAY_TIME = 30 * 1000;
	private ImageButton mBackBtn;
	public TextView mReloadBtn;
	public ArgoWebviewWarpper mArgoView;
	private FrameLayout mWapper;
	private String mUrl;
	/**
	 * Set to true at the start of onDestroy and read by checkTask, the posted runnables,
	 * showArgoWebView, webViewClose and the back button.
	 */
	public boolean mDestory = false;
	public Handler mHandler = new Handler();
	/**
	 * Load watchdog: if the web view exists but is still not visible when this fires, the page
	 * counts as failed.
	 */
	private Runnable checkTask = new Runnable() {

		@Override
		public void run() {
			if (!mDestory && mArgoView != null) {
				if (!mArgoView.isVisible()) {
					// The teardown runs in a separate handler pass, so mDestory is checked again
					// because the activity may be destroyed in between.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							if (!mDestory) {
								mArgoView.destroyWebview();
								// Nulling the field keeps onDestroy from destroying the same view
								// a second time and lets reload create a new one.
								mArgoView = null;
								TMToast.makeText(TMGlobals.getApplication(), LOAD_ERROR, 2000).show();
								mReloadBtn.setVisibility(View.VISIBLE);
							}
						}
					});
				} else {
					Logger.info("lihua", "check success");
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResourceIds.LayoutIds.misvr_main_activity);
		// On a bad intent the activity finishes right away and initView is skipped, so no views or
		// web view are created.
		if (!initData()) {
			TMToast.makeText(TMGlobals.getApplication(), PARAM_ERROR, 2000).show();
			finish();
		} else {
			if (getActionBar() != null) {
				setTMActionBarVisiable(false);
			}
			initView();
		}
	}

	/**
	 * Returns true only when the intent has the TAG page flag and a non-empty "url" query
	 * parameter; for example data "...?url=xyz" sets mUrl to "xyz". A parse exception is logged
	 * and gives false.
	 */
	private boolean initData() {
		boolean success = false;
		Intent intent = this.getIntent();
		if(getIntent() != null) {
			if(NavigationHelper.isPageFlagMatched(intent, TAG)) {
				try {
					Uri uri = intent.getData();
					if(uri != null) {
						mUrl = uri.getQueryParameter("url");
						if(!TextUtils.isEmpty(mUrl)) {
							success = true;
						}
					}
				} catch(Exception e) {
					Logger.error(TAG, "The URL Parse failed !");
				}
			} else {
				Logger.error(TAG, "The PAGE FLAG is not match !");
			}
		}
		return success;
	}

	private void initView() {
		mWapper = (FrameLayout)findViewById(AppResourceIds.ViewIds.tm_misvr_wapper);
		mBackBtn = (ImageButton)findViewById(AppResourceIds.ViewIds.mis_vr_back_btn);
		mBackBtn.setOnClickListener(this);
		mReloadBtn = (TextView)findViewById(AppResourceIds.ViewIds.mis_vr_reload_button);
		mReloadBtn.setOnClickListener(this);
		showArgoWebView();
	}

	/**
	 * Off the main thread it re-posts itself to mHandler instead of touching views, and it builds
	 * nothing if mUrl is empty or the activity is destroyed.
	 */
	public void showArgoWebView() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if (!mDestory) {
						showArgoWebView();
					}
				}
			});
			return;
		}
		if (!TextUtils.isEmpty(mUrl) && !mDestory) {
			mArgoView = (ArgoWebviewWarpper)WebViewFactory.getInstance().createWebView(this, mUrl, "TMMisVR");
			mArgoView.setCallBackListener(this);
			((ViewGroup)mWapper.getRootView()).addView(mArgoView);
			// Each call schedules its own check, and onDestroy removes any check still pending.
			mHandler.postDelayed(checkTask, CHECK_DELAY_TIME);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		hideSystemUI();
	}

	@Override
	protected void onDestroy() {
		mDestory = true;
		super.onDestroy();
		if (mHandler != null) {
			mHandler.removeCallbacks(checkTask);
		}
		if (mArgoView != null) {
			mArgoView.destroyWebview();
			mArgoView = null;
		}
	}

	/**
	 * Works only on API 16 and above and does nothing on older versions; onResume calls it so the
	 * flags are applied again each time the activity returns.
	 */
	public void hideSystemUI() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			View decorView = getWindow().getDecorView();
			// hide the status bar, laying content out behind it
			int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_FULLSCREEN;
			decorView.setSystemUiVisibility(uiOptions);
		}
	}

	public void webViewDisplay() {
	}

	public void webViewLoadError() {
	}

	public void webViewClose() {
		if (!mDestory) {
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Reload needs a network connection; without one a toast is shown and the reload button
		// stays visible.
		if (id == AppResourceIds.ViewIds.mis_vr_reload_button) {
			if (TMNetworkUtil.isNetworkAvailable(this)) {
				mReloadBtn.setVisibility(View.GONE);
				showArgoWebView();
			} else {
				TMToast.makeText(TMGlobals.getApplication(), "当前网络不可用,请检查您的网络设置", 1500).show();
			}
		} else if (id == AppResourceIds.ViewIds.mis_vr_back_btn) {
			if (!mDestory) {
				finish();
			}
		}
	}
}
