package mtopsdk.mtop.upload;

/** Stand-in for the MTop upload SDK's file description: the local file and the business code. */
public class UploadFileInfo {
    private String filePath;
    private String bizCode;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setBizCode(String bizCode) {
        this.bizCode = bizCode;
    }
}
