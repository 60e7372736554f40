package com.tmall.wireless.magicmirror.util;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A serializable cache of at most maxSize entries that drops the least recently used one to make
 * room. entryRemoved is called for a value that is dropped (evicted) or replaced by put.
 */
public class LruCache<K, V> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>(0, 0.75f, true);
    private final int maxSize;

    public LruCache(int maxSize) {
        this.maxSize = maxSize;
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized V put(K key, V value) {
        V previous = map.put(key, value);
        if (previous != null) {
            entryRemoved(false, key, previous, value);
        }
        for (Iterator<Map.Entry<K, V>> it = map.entrySet().iterator(); map.size() > maxSize; ) {
            Map.Entry<K, V> eldest = it.next();
            it.remove();
            entryRemoved(true, eldest.getKey(), eldest.getValue(), null);
        }
        return previous;
    }

    public synchronized void clear() {
        map.clear();
    }

    protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
    }
}
