/*
 * Describes one downloadable file by its URL, local path and version, and checks whether the local
 * copy exists.
 */
package com.tmall.wireless.magicmirror.data.file;

import android.text.TextUtils;

import java.io.Serializable;

import unnamed.FileManager;

public class MagicMirrorFileData implements Serializable {
    private static final long serialVersionUID = 1382896054583890380L;

    public String downloadUrl;
    public String sdCardPath;
    public String version;

    public boolean checkFile() {
        // True only when a path is recorded and FileManager reports the file at that path as
        // present.
        return !TextUtils.isEmpty(sdCardPath) && FileManager.getInstance().exists(sdCardPath);
    }

    @Override
    public String toString() {
        return " downloadUrl = " + downloadUrl + " sdCardPath = " + sdCardPath + " version = " + version;
    }
}
