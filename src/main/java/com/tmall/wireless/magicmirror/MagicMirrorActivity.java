/*
 * Runs a camera makeup screen with a rendering area and a web page above it. onCreate shows a
 * loading message, checks the CPU ABI and native library loading, then attaches to the shared
 * engine and builds the views. initViews sends the remote config request, reads intent parameters
 * into mode, webUrl and heightRatio, and adds a shader fragment and a web fragment. A supported
 * config reveals the controls and starts loading algorithm file data, whose path is handed to the
 * shader fragment; any failure shows a toast and finishes after a delay. onDestroy removes both
 * fragments and releases the shared managers and the camera, and releases the native engine only
 * if its libraries loaded.
 */
package com.tmall.wireless.magicmirror;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tmall.wireless.magicmirror.data.MagicMirrorDataManager;
import com.tmall.wireless.magicmirror.network.MagicMirrorResponse;
import com.tmall.wireless.magicmirror.render.beautyengine.BeautifyEngine;
import com.tmall.wireless.magicmirror.render.ui.RenderState;
import com.tmall.wireless.magicmirror.render.ui.ShaderFragment;
import com.tmall.wireless.magicmirror.view.MagicMirrorWebViewFragment;
import com.tmall.wireless.module.TMActivity;
import com.tmall.wireless.ui.widget.TMToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.IntentUtils;
import unnamed.MagicMirrorEngine;
import unnamed.MagicMirrorResource;
import unnamed.FileDataCallback;
import unnamed.BeautifyManager;
import unnamed.MagicMirrorCallback;
import unnamed.MagicMirrorRequest;
import unnamed.MakeupItem;
import unnamed.CameraManager;
import unnamed.ErrorListener;

public class MagicMirrorActivity extends TMActivity implements View.OnClickListener {
	private FrameLayout mWebViewContainer;// web容器
	private ImageButton mBackButton;// 取消按钮
	private ImageButton mCameraButton;
	private ImageButton mTakePhotoButton;
	private ImageButton mZoomButton;// 缩放按钮

	private LinearLayout mProgressLayout;// 显示进度得布局
	private TextView mProgressText;// 进度提示文字

	private MagicMirrorWebViewFragment mWebViewFragment;// WebView Fragment

	private ShaderFragment mShaderFragment;// Shader Fragment

	/**
	 * Becomes false only when the native libraries fail to load, so that onDestroy skips
	 * BeautifyEngine.release.
	 */
	private boolean isSupported = true;
	/**
	 * Pixel height worked out by setWebViewHeight; toggleWebView gives it back to the container
	 * when unfolding.
	 */
	private int mWebViewHeight = 0;
	/**
	 * parseIntent overwrites this only for mode "0" or "1", and it must do so before
	 * initShaderFragment passes it to the shader fragment.
	 */
	private RenderState mRenderState = RenderState.DYNAMIC;// 默认是动态模式

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(MagicMirrorResource.layout.magic_mirror);

		// Shown before the checks, so the loading layout is already visible if an error toast
		// follows.
		showLoading("\u9875\u9762\u52a0\u8f7d\u4e2d,\u8bf7\u7a0d\u5019");
		// The ABI check runs before the native libraries are loaded; either failure finishes after
		// 1.5 s without attaching the engine or building any views.
		if (!isDeviceSupported()) {
			showErrorAndExit("\u4eb2,\u60a8\u7684\u673a\u578b\u6682\u4e0d\u652f\u6301\u6b64\u529f\u80fd");
		} else if (!BeautifyEngine.loadLibraries()) {
			isSupported = false;
			showErrorAndExit("\u4eb2,\u60a8\u7684\u673a\u578b\u6682\u4e0d\u652f\u6301\u6b64\u529f\u80fd");
		} else {
			// Paired with detach in onDestroy.
			MagicMirrorEngine.getInstance().attach(this);
			initViews();// 初始化
		}
	}

	@Override
	public void onBackPressed() {
		// 点击物理键返回时，用户优先消费事件，如果wap没处理掉，就结束当前页面
		if (mWebViewFragment != null) {
			if (!mWebViewFragment.onBackPressed()) {
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The web fragment receives every result before the superclass does.
		if (mWebViewFragment != null) {
			mWebViewFragment.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Data is saved on each pause, not only when the activity finishes.
		MagicMirrorDataManager.getInstance().saveMagicMirrorData();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// One transaction removes both fragments; commitAllowingStateLoss avoids the exception a
		// plain commit throws once state has been saved.
		FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
		if (mShaderFragment != null) {
			// The shader fragment is torn down before its removal is committed.
			mShaderFragment.destory();
			mFragmentTransaction.remove(mShaderFragment);
		}
		if (mWebViewFragment != null) {
			mFragmentTransaction.remove(mWebViewFragment);
		}	
		mFragmentTransaction.commitAllowingStateLoss();
		
		BeautifyManager.getInstance().release();
		MagicMirrorDataManager.getInstance().destroy();
		MagicMirrorEngine.getInstance().detach();
		
		mShaderFragment = null;
		mWebViewFragment = null;

		// The camera is closed before its buffers are released.
		CameraManager.getInstance().releaseCamera();
		CameraManager.getInstance().releaseBuffers();
		// Skipped when loadLibraries failed, since the native engine was never loaded then.
		if (isSupported) {
			BeautifyEngine.release();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == MagicMirrorResource.id.magic_mirror_back_btn) {// 退出
			finish();
		} else if (id == MagicMirrorResource.id.magic_mirror_camera_btn) {// 切换摄像头
			// This button is visible only when a front camera exists, as set in initControls.
			mShaderFragment.changeCamera();
		} else if (id == MagicMirrorResource.id.magic_mirror_takephoto_btn) {
		} else if (id == MagicMirrorResource.id.magic_mirror_webviewzoom_btn) {// wap和渲染层切换
			toggleWebView();
		}
	}

	/**
	 * Needs initShaderFragment to have run; before that mShaderFragment is null and this call
	 * throws.
	 */
	public void applyMakeup(ArrayList<MakeupItem> makeupItemList) {
		this.mShaderFragment.makeup(makeupItemList);
	}

	/**
	 * 显示进度
	 */
	public void showLoading(String message) {
		// A null or empty message falls back to a default text.
		if (message == null || TextUtils.isEmpty(message)) {
			message = "\u52a0\u8f7d\u4e2d,\u8bf7\u7a0d\u5019\uff01";
		}
		// Views are looked up lazily, because onCreate calls this before initViews or initControls
		// have run.
		if (mProgressLayout == null) {
			mProgressLayout = (LinearLayout) this.findViewById(MagicMirrorResource.id.magic_mirror_progress_layout);
		}
		if (mProgressText == null) {
			mProgressText = (TextView) this.findViewById(MagicMirrorResource.id.magic_mirror_progress_text);
		}
		// 设置文字
		mProgressText.setText(message);
		if (!mProgressLayout.isShown()) {
			mProgressLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 隐藏进度
	 */
	public void hideLoading() {
		if (mProgressLayout == null) {
			mProgressLayout = (LinearLayout) this.findViewById(MagicMirrorResource.id.magic_mirror_progress_layout);
		}
		if (mProgressLayout.isShown()) {
			mProgressLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Defaults that stay in place when the intent lacks the "magicMirror" parameter: an empty URL,
	 * mode "1" (dynamic), and 60% of half the screen height.
	 */
	private String webUrl = "";
	private String mode = "1";
	private double heightRatio = 0.6;

	private void initViews() {
		mWebViewContainer = (FrameLayout) findViewById(MagicMirrorResource.id.magic_mirror_webview);// web容器
		// Stored in a static field that MagicMirrorDataManager reads, so it is set before any file
		// data is loaded.
		MagicMirrorDataManager.baseAlgorithmsFileVersion = this.getString(MagicMirrorResource.string.algorithms_version);
		// parseIntent must run before initShaderFragment, which reads mRenderState, and before
		// setWebViewHeight, which reads webUrl and heightRatio.
		loadConfig();
		parseIntent();
		initShaderFragment();
		setWebViewHeight(heightRatio);
	}

	private void parseIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			// Without the "magicMirror" parameter, none of mode, url or height is read.
			if (!IntentUtils.hasParam(intent, "magicMirror")) {
				return;
			}
			mode = IntentUtils.getParam(intent, "mode");
			webUrl = IntentUtils.getParam(intent, "url");
			String heightStr = IntentUtils.getParam(intent, "height");
			// Without a numeric "height" param the ratio of 0.6 stays.
			try {
				heightRatio = Double.parseDouble(heightStr);
			} catch (NullPointerException | NumberFormatException e) {
			}
		}

		// Any mode other than "0" or "1", or none, keeps the current render state, DYNAMIC by default.
		if ("0".equals(mode)) {// 静态模式
			mRenderState = RenderState.STATIC;
		} else if ("1".equals(mode)) {// 动态模式
			mRenderState = RenderState.DYNAMIC;
		}
	}

	private void loadConfig() {
		MagicMirrorRequest mMagicMirrorRequest = new MagicMirrorRequest();
		mMagicMirrorRequest.send(new MagicMirrorCallback() {

			@Override
			public void onSuccess(int requestType, MagicMirrorResponse content) {
				boolean isSupport = false;
				// Support requires both a "SUCCESS" error code and a positive isSupported check;
				// anything else goes to the error path.
				if (content.getErrorCode().equals("SUCCESS")) {
					isSupport = MagicMirrorRequest.isSupported(content);
				}

				if (isSupport) {// 配置加载OK
					// Reveals the buttons and layouts first, then starts loading the file data
					// whose callback hides the loading view.
					initControls();
					initFileData();
				} else {
					showErrorAndExit("\u4eb2,\u60a8\u7684\u673a\u578b\u6682\u4e0d\u652f\u6301\u6b64\u529f\u80fd");
					hideLoading();
				}
			}

			@Override
			public void onFailure(int requestType, MagicMirrorResponse content) {
				Log.i("Test", "The ERROR response is " + content.getErrorMsg().toString());
				hideLoading();
				showErrorAndExit("\u7f51\u7edc\u8bf7\u6c42\u5931\u8d25,\u8bf7\u68c0\u67e5\u60a8\u7684\u7f51\u7edc");
			}

		});
	}

	/**
	 * 显示某些控件
	 */
	private void initControls() {
		mBackButton = (ImageButton) findViewById(MagicMirrorResource.id.magic_mirror_back_btn);
		mBackButton.setOnClickListener(this);
		mCameraButton = (ImageButton) findViewById(MagicMirrorResource.id.magic_mirror_camera_btn);
		mCameraButton.setOnClickListener(this);
		mTakePhotoButton = (ImageButton) findViewById(MagicMirrorResource.id.magic_mirror_takephoto_btn);
		mTakePhotoButton.setOnClickListener(this);
		mZoomButton = (ImageButton) findViewById(MagicMirrorResource.id.magic_mirror_webviewzoom_btn);
		mZoomButton.setOnClickListener(this);
		// Lazy lookup, as in showLoading, in case it has not yet run.
		if (mProgressLayout == null) {
			mProgressLayout = (LinearLayout) this.findViewById(MagicMirrorResource.id.magic_mirror_progress_layout);
		}
		if (mProgressText == null) {
			mProgressText = (TextView) this.findViewById(MagicMirrorResource.id.magic_mirror_progress_text);
		}

		// 只有能切换摄像头时才显示切换按钮
		boolean hasFrontCamera = CameraManager.getInstance().hasFrontCamera();
		findViewById(MagicMirrorResource.id.magic_mirror_camera_btn).setVisibility(hasFrontCamera ? View.VISIBLE : View.GONE);
		findViewById(MagicMirrorResource.id.magic_mirror_webview_layout).setVisibility(View.VISIBLE);
		findViewById(MagicMirrorResource.id.magic_mirror_btn_group).setVisibility(View.VISIBLE);
		findViewById(MagicMirrorResource.id.magic_mirror_fragment).setVisibility(View.VISIBLE);
		
	}

	private void setWebViewHeight(double heightRatio) {
		DisplayMetrics metric = new DisplayMetrics();
		WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		mWindowManager.getDefaultDisplay().getMetrics(metric);
		// Ratios above 1 are capped at 1. For example, with heightPixels 1920 and ratio 0.6: 1920
		// / 2 = 960, and 960 * 0.6 = 576 px; a ratio of 1.5 gives 960.
		mWebViewHeight = (int) ((metric.heightPixels / 2) * (heightRatio > 1 ? 1 : heightRatio));

		// Set on the existing layout params before the fragment is added, so the first layout
		// already uses this height.
		mWebViewContainer.getLayoutParams().height = mWebViewHeight;// 设置高度

		mWebViewFragment = new MagicMirrorWebViewFragment();
		Bundle mBundle = new Bundle();
		// The URL comes from the intent, or is the empty default when the intent lacks the
		// parameters.
		mBundle.putString("url", webUrl);
		mWebViewFragment.setArguments(mBundle);

		FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
		mFragmentTransaction.add(MagicMirrorResource.id.magic_mirror_webview, mWebViewFragment);
		mFragmentTransaction.commit();
	}

	private void initShaderFragment() {
		mShaderFragment = new ShaderFragment();
		FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
		mFragmentTransaction.add(MagicMirrorResource.id.magic_mirror_fragment, mShaderFragment);
		// commit is asynchronous, so initMagicMirror below runs before the fragment is attached.
		mFragmentTransaction.commit();
		final MagicMirrorActivity activity = this;
		mShaderFragment.initMagicMirror(mRenderState, new ErrorListener() {
			@Override
			public void onError(final String methodName, final String jsonData) {
				// Only the "error" method name triggers the failure path; jsonData is ignored.
				if ("error".equals(methodName)) {
					// The listener may be called off the main thread, so the toast is posted to
					// the UI thread when needed.
					if (Looper.getMainLooper() == Looper.myLooper()) {
						showInitFailure();
					} else {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showInitFailure();
							}
						});
					}
				}
			}

			private void showInitFailure() {
				TMToast toast = TMToast.makeText(MagicMirrorActivity.this.getApplicationContext(), "\u4eb2\uff0c\u521d\u59cb\u5316\u5931\u8d25\u4e86", Toast.LENGTH_SHORT);
				toast.show();
				// Finishes 2 s after the toast.
				exitDelayed(2000);
			}
		});
	}

	private void initFileData() {
		MagicMirrorDataManager.getInstance().initMagicMirrorFileData(this, new FileDataCallback() {
			@Override
			public void onResult(int resultCode) {
				hideLoading();
				// Loading is hidden for every result code; 3 passes the algorithm file path to the
				// shader, 4 exits after 3 s, and all other codes change nothing.
				switch (resultCode) {
				case 3:// 算法文件就绪
					mShaderFragment.setAlgorithmsFile(MagicMirrorDataManager.mAlgorithmsFileData.sdCardPath);
					break;
				case 4:// 算法文件加载失败
					exitDelayed(3000);
					TMToast.makeText(getApplicationContext(), "\u52a0\u8f7d\u5931\u8d25", Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
			}
		});
	}

	public void showErrorAndExit(String message) {
		TMToast toast = TMToast.makeText(this.getApplicationContext(), message, Toast.LENGTH_SHORT);
		toast.show();
		// Each call starts its own Timer, and finish runs on that timer's thread 1500 ms later.
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				MagicMirrorActivity.this.finish();
			}
		};
		timer.schedule(task, 1500);
	}

	/** 退出页面 */
	private void exitDelayed(int time) {
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				MagicMirrorActivity.this.finish();
			}
		};
		timer.schedule(task, time);
	}

	/**
	 * 缩放或者放大WebView
	 */
	private void toggleWebView() {
		int height = mWebViewContainer.getLayoutParams().height;
		// Any positive height counts as unfolded: folding sets the height to 0 and hides the
		// container, and unfolding restores mWebViewHeight. Each branch also sets the zoom icon.
		if (height > 0) {
			mWebViewContainer.getLayoutParams().height = 0;
			mWebViewContainer.setVisibility(View.GONE);
			mZoomButton.setImageResource(MagicMirrorResource.drawable.magic_mirror_fold);
		} else {
			mWebViewContainer.getLayoutParams().height = mWebViewHeight;
			mWebViewContainer.setVisibility(View.VISIBLE);
			mZoomButton.setImageResource(MagicMirrorResource.drawable.magic_mirror_unfold);
		}
	}
	
	// 仅支持 armeabi-v7a 的 CPU
	private boolean isDeviceSupported() {
		Process process = null;
		InputStreamReader ir = null;
		BufferedReader input = null;
		try {
			// Reads the primary ABI via getprop; the result is true only if the first output line
			// contains "armeabi-v7a", so "arm64-v8a" gives false.
			process = Runtime.getRuntime().exec("getprop ro.product.cpu.abi");
			ir = new InputStreamReader(process.getInputStream());
			input = new BufferedReader(ir);
			return input.readLine().contains("armeabi-v7a");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each resource is closed in its own try block, so one failing close does not stop the
			// others.
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (ir != null) {
				try {
					ir.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (process != null) {
				try {
					process.destroy();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Handles no message: it returns false for every input.
	 */
	protected boolean handleMessageDelegate(int what, Object object) {
		return false;
	}

	public void createModelDelegate() {
	}
}
