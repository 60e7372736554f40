package unnamed;

import com.tmall.wireless.common.application.TMGlobals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps values across runs: one file per key in the app's files folder, holding the time it expires
 * and the serialized value. get answers null for a missing, expired or unreadable value.
 */
public class CacheManager {
    private static final CacheManager INSTANCE = new CacheManager();

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    public Object get(String key) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(key)))) {
            return in.readLong() > System.currentTimeMillis() ? in.readObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public void put(String key, Serializable value, long seconds) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(key)))) {
            out.writeLong(System.currentTimeMillis() + seconds * 1000);
            out.writeObject(value);
        } catch (IOException e) {
            Logger.error("CacheManager", e.toString());
        }
    }

    private File file(String key) {
        File dir = new File(TMGlobals.getApplication().getFilesDir(), "magicmirror_cache");
        dir.mkdirs();
        return new File(dir, key);
    }
}
