package unnamed;

import android.content.Context;

import com.tmall.wireless.common.application.TMGlobals;

/**
 * Persistent string values: each group is a SharedPreferences file of the application.
 */
public class KeyValueStore {
    public static String get(String group, String key, String defaultValue) {
        return TMGlobals.getApplication().getSharedPreferences(group, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void put(String group, String key, String value) {
        TMGlobals.getApplication().getSharedPreferences(group, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
