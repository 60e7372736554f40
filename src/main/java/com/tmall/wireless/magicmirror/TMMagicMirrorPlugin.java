package com.tmall.wireless.magicmirror;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.tmall.wireless.magicmirror.network.MagicMirrorResponse;
import com.tmall.wireless.bridge.tminterface.webview.TMJsApiPlugin;
import com.tmall.wireless.bridge.tminterface.webview.TMPluginResult;

import org.json.JSONArray;

import unnamed.MagicMirrorEngine;
import unnamed.MagicMirrorCallback;
import unnamed.MagicMirrorRequest;

/**
 * 美妆魔镜 Plugin
 */
public final class TMMagicMirrorPlugin extends TMJsApiPlugin {
	private static final String TAG = TMMagicMirrorPlugin.class.getSimpleName();
	public static final String PLUGIN_NAME = "magicmirror";

	// JS调用方法名
	private static final String ACTION_MAKEUP = "makeup";// 美妆相关
	private static final String ACTION_SUPPORT = "isSupport";// 是否支持美妆魔镜
																// ——后台配置

	public boolean isSecAction(String action) {
		return false;
	}

	/**
	 * Only "makeup" answers synchronously; "isSupport" answers later through notifySendJsCallback.
	 */
	public boolean isSynch(String action) {
		return ACTION_MAKEUP.equals(action);
	}

	@Override
	public TMPluginResult execute(String action, JSONArray args, final String callbackId) {
		TMPluginResult result = null;
		if (ACTION_MAKEUP.equals(action)) {
			// A missing first argument arrives as an empty string.
			result = getMakeup(args.optString(0));
		} else if (ACTION_SUPPORT.equals(action)) {
			isSupport(callbackId);
			// NO_RESULT with keepCallback leaves the JS callback open until the request callback
			// sends the real result.
			result = new TMPluginResult(TMPluginResult.Status.NO_RESULT);
			result.setKeepCallback(true);
		} else {
			Log.e(TAG, "The api is not support ");
			result = new TMPluginResult(TMPluginResult.Status.INVALID_ACTION);
		}
		return result;
	}

	/**
	 * 判断 美妆魔镜 是否被支持
	 */
	private TMPluginResult isSupport(final String callbackId) {
		MagicMirrorRequest mMagicMirrorRequest = new MagicMirrorRequest();
		final JSONObject result = new JSONObject();
		mMagicMirrorRequest.send(new MagicMirrorCallback() {

			@Override
			public void onSuccess(int requestType, MagicMirrorResponse content) {
				TMPluginResult result = null;
				if (!content.getErrorCode().equals("SUCCESS")) {
					result = new TMPluginResult(TMPluginResult.Status.ERROR, content.getErrorMsg().toString());
					TMMagicMirrorPlugin.this.notifySendJsCallback(result.getStatus(), result.getJSONString(), callbackId);
				} else {
					if (MagicMirrorRequest.isSupported(content)) {// 设备支持
					    // The flag is sent as the string "true" or "false" inside a JSON object,
					    // not as a boolean.
					    result = new TMPluginResult(TMPluginResult.Status.OK, initCallResult("false"));
					} else {
						 result = new TMPluginResult(TMPluginResult.Status.OK, initCallResult("true"));
					}
					
					TMMagicMirrorPlugin.this.notifySendJsCallback(result.getStatus(), result.getJSONString(), callbackId);
				}
			}

			@Override
			public void onFailure(int requestType, MagicMirrorResponse content) {
				TMPluginResult result = null;
				result = new TMPluginResult(TMPluginResult.Status.ERROR, content.getErrorMsg().toString());
				TMMagicMirrorPlugin.this.notifySendJsCallback(result.getStatus(), result.getJSONString(), callbackId);
			}
		});
		return null;
	}

	/**
	 * 添加新的美妆
	 * 
	 * @param muakeupColorIds
	 *            颜色ID列表
	 */
	public TMPluginResult getMakeup(String muakeupColorIds) {
		TMPluginResult result;
		Boolean success = MagicMirrorEngine.getInstance().applyMakeup(muakeupColorIds);
		// A null result from the engine is reported as ERROR, the same as false.
		if (success == null) {
			result = new TMPluginResult(TMPluginResult.Status.ERROR);
		} else if (success) {
			result = new TMPluginResult(TMPluginResult.Status.OK);
		} else {
			result = new TMPluginResult(TMPluginResult.Status.ERROR);
		}
		return result;
	}

	/**
	 * Example: "true" becomes {"result":"true"}.
	 */
	public String initCallResult(String result) {
	     JSONObject object = new JSONObject();
	     object.put("result", result);
	     return object.toString();
	    }
}
