package mtopsdk.mtop.upload;

import com.alibaba.fastjson.JSON;
import com.tmall.wireless.common.application.TMGlobals;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * Stand-in for the MTop upload SDK's manager: on its own thread, POSTs the file to the app's
 * server (TMGlobals.getServerUrl() + "/upload/" + file name) and reports onStart, then
 * onFinish(info, url of the stored file) or onError("UPLOAD_ERROR", exception name, message).
 */
public class UploadManager {
    private static final UploadManager INSTANCE = new UploadManager();

    public static UploadManager getInstance() {
        return INSTANCE;
    }

    public void upload(final UploadFileInfo info, final FileUploadBaseListener listener, boolean useHttps) {
        new Thread("UploadManager") {
            @Override
            public void run() {
                try {
                    File file = new File(info.getFilePath());
                    HttpURLConnection connection = (HttpURLConnection) new URL(TMGlobals.getServerUrl() + "/upload/" + file.getName()).openConnection();
                    connection.setDoOutput(true);
                    listener.onStart();
                    try (OutputStream out = connection.getOutputStream()) {
                        Files.copy(file.toPath(), out);
                    }
                    String answer = new String(connection.getInputStream().readAllBytes(), "UTF-8");
                    listener.onFinish(info, JSON.parseObject(answer).getString("url"));
                } catch (Exception e) {
                    listener.onError("UPLOAD_ERROR", e.getClass().getSimpleName(), String.valueOf(e.getMessage()));
                }
            }
        }.start();
    }
}
