package com.telmemex.tmall.ear.common;

import android.net.Uri;

import com.tmall.wireless.common.application.TMGlobals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads on the calling thread from the server setting: <server> followed by the url's path and query.
 */
public class CommonSyncDownloader {
    /** False when the server does not answer 200. */
    public boolean download(String url, File file) throws IOException {
        Uri uri = Uri.parse(url);
        String query = uri.getEncodedQuery();
        HttpURLConnection conn = (HttpURLConnection) new URL(TMGlobals.getServerUrl() + uri.getEncodedPath()
                + (query == null ? "" : "?" + query)).openConnection();
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return false;
        }
        file.getParentFile().mkdirs();
        InputStream in = conn.getInputStream();
        OutputStream out = new FileOutputStream(file);
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        out.close();
        in.close();
        return true;
    }
}
