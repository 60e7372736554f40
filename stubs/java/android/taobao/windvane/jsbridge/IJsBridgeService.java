package android.taobao.windvane.jsbridge;

/** Stand-in for WindVane's plug-in provider service: gives the plug-in class for a name. */
public interface IJsBridgeService {
    Class<? extends WVApiPlugin> getBridgeClass(String pluginName);
}
