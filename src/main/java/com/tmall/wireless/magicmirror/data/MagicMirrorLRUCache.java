/*
 * An LRU map whose values are CacheEntry objects, each told through its own entryRemoved when the
 * parent cache reports that it left the map, with the parent's handling kept.
 */
package com.tmall.wireless.magicmirror.data;

import com.tmall.wireless.magicmirror.util.LruCache;

import unnamed.CacheEntry;

public class MagicMirrorLRUCache<K, V extends CacheEntry> extends LruCache<String, V> {
    private static final long serialVersionUID = -8778591864707910286L;
    private static final int MAX_SIZE = 200;

    public MagicMirrorLRUCache() {
        super(MAX_SIZE);
    }

    public MagicMirrorLRUCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, V oldValue, V newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
        // Called with the same evicted flag and key the parent reported.
        oldValue.entryRemoved(evicted, key);
    }
}
