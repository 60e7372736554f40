package unnamed;

/**
 * A cached value that is told when its cache drops it (evicted: pushed out for room), so it can
 * release what it holds.
 */
public interface CacheEntry {
    void entryRemoved(boolean evicted, String key);
}
