package mtopsdk.mtop.upload;

/** Stand-in for the MTop upload SDK's listener. */
public interface FileUploadBaseListener {
    void onStart();

    void onProgress(int percentage);

    void onFinish(UploadFileInfo fileInfo, String url);

    void onFinish(String url);

    void onError(String errorType, String errorCode, String errorMessage);

    void onError(String errorCode, String errorMessage);
}
