package unnamed;

import com.tmall.wireless.common.application.TMGlobals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * The remote config: a group is a JSON array of entries served at <server>/config/<group>.json.
 */
public class ConfigCenter {
    private static final ConfigCenter INSTANCE = new ConfigCenter();

    public static ConfigCenter getInstance() {
        return INSTANCE;
    }

    /**
     * The group's entries as JSON texts; empty when the group cannot be read. The request runs on
     * a worker thread, since the main thread may not use the network, and is waited for.
     */
    public ArrayList<String> getConfigList(final String group) {
        ArrayList<String> entries = new ArrayList<>();
        FutureTask<String> task = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                InputStream in = new URL(TMGlobals.getServerUrl() + "/config/" + group + ".json").openStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
                in.close();
                return out.toString("UTF-8");
            }
        });
        new Thread(task, "ConfigCenter").start();
        try {
            JSONArray array = new JSONArray(task.get(10, TimeUnit.SECONDS));
            for (int i = 0; i < array.length(); i++) {
                entries.add(array.get(i).toString());
            }
        } catch (Exception e) {
            Logger.warn("ConfigCenter", "config " + group + " unavailable: " + e);
        }
        return entries;
    }
}
