/*
 * Cached model record linking a cspuid and version to its model file data and attribute
 * parameters; when it leaves the cache it detaches its cspuid from the shared model file record.
 */
package com.tmall.wireless.magicmirror.data;

import com.tmall.wireless.magicmirror.data.file.MagicMirrorModelFileData;

import java.io.Serializable;
import java.util.Map;

import unnamed.CacheEntry;

public class MagicMirrorModelData implements CacheEntry, Serializable {
    private static final long serialVersionUID = 309532344613312945L;

    public MagicMirrorModelFileData magicMirrorModleFileData;
    public Map<String, String> attrParam;
    public String cspuid;
    public String cspuVersion;
    public String algorithmsVersion;

    public String getKey() {
        // Example: cspuid "A" with algorithmsVersion "3" gives "A_3".
        return cspuid + "_" + algorithmsVersion;
    }

    @Override
    public void entryRemoved(boolean evicted, String key) {
        // magicMirrorModleFileData must be set before the entry can be removed, otherwise this
        // dereference throws.
        magicMirrorModleFileData.removeCspuIdVersion(cspuid);
    }
}
