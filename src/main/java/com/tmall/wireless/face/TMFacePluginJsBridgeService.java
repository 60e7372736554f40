/*
 * Android service that maps WindVane JS bridge plugin names to plugin classes; only the name
 * "FacePlugin" resolves, to FacePlugin.
 */
package com.tmall.wireless.face;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.taobao.windvane.jsbridge.IJsBridgeService;
import android.taobao.windvane.jsbridge.WVApiPlugin;
import android.text.TextUtils;

import unnamed.FacePlugin;

public class TMFacePluginJsBridgeService extends Service implements IJsBridgeService {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind to this service.
        return null;
    }

    /**
     * 根据名称返回jsbridge插件类
     * @param pluginName jsbridge定义的组件名称
     */
    @Override
    public Class<? extends WVApiPlugin> getBridgeClass(String pluginName) {
        // The match is exact and case-sensitive; a null, empty or unknown name yields null.
        if (!TextUtils.isEmpty(pluginName) && pluginName.equals("FacePlugin")) {
            return FacePlugin.class;
        }
        return null;
    }
}
