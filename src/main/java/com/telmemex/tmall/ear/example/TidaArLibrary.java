package com.telmemex.tmall.ear.example;

import android.content.Context;

import java.io.File;

import unnamed.ArFiles;
import unnamed.FileHelper;
import unnamed.NativeBridge;

/**
 * The app's part before the first AR view: the configured MisAR.zip unpacked into the AR folder and its
 * library loaded (as SoPrepareManager prepares it for the TidaAR screen); without the zip nothing is loaded.
 */
class TidaArLibrary {
    static void load(Context context) {
        String zip = FileHelper.getFilePath(context, ArFiles.zipName);
        if (zip != null) {
            ArFiles.deleteTidaSo();
            ArFiles.unzipArchive(new File(zip).getParent() + File.separator, ArFiles.zipName, ArFiles.arDir + File.separator);
            NativeBridge.load();
        }
    }
}
