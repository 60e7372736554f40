/*
 * A model file that may be shared by several cspuid-version references, tracked in a lazily
 * created list; the file on disk is deleted only when its cache entry is removed with no
 * references left.
 */
package com.tmall.wireless.magicmirror.data.file;

import java.util.ArrayList;
import java.util.List;

import unnamed.CacheEntry;
import unnamed.FileManager;

public class MagicMirrorModelFileData extends MagicMirrorFileData implements CacheEntry {
    private static final long serialVersionUID = -4163441530546976650L;
    /**
     * Null until the first addCspuIdVersion call.
     */
    private List<String> cspuIdVersionList;

    public MagicMirrorModelFileData() {
    }

    public MagicMirrorModelFileData(String cspuIdVersion) {
        addCspuIdVersion(cspuIdVersion);
    }

    public void addCspuIdVersion(String cspuIdVersion) {
        if (cspuIdVersionList == null) {
            cspuIdVersionList = new ArrayList<String>();
        }
        cspuIdVersionList.add(cspuIdVersion);
    }

    public void removeCspuIdVersion(String cspuIdVersion) {
        if (cspuIdVersionList != null) {
            cspuIdVersionList.remove(cspuIdVersion);
        }
    }

    @Override
    public void entryRemoved(boolean evicted, String key) {
        // Example: the list ["a","b"] with key "a" leaves ["b"] and keeps the file, while ["a"]
        // with key "a" empties the list and deletes it.
        if (cspuIdVersionList != null && cspuIdVersionList.size() > 0) {
            cspuIdVersionList.remove(key);
            if (cspuIdVersionList.size() <= 0) {
                FileManager.getInstance().delete(sdCardPath);
            }
        } else {
            // A null or empty list means nothing references the file, so it is deleted right away.
            FileManager.getInstance().delete(sdCardPath);
        }
    }
}
