package unnamed;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * To ensure the file which has been  downloaded success and correct.
 */
public class FileVerifier {


    /**
     * Checks the file's digest and records whether it matches.
     * @param path the file path
     * @param secureType the digest algorithm
     * @param secureCode algorithm sign
     * @param version  version of this file
     */
    public static void verify(String path, String secureType, String secureCode, int version) {
        verifyWithBuffer(path, secureType, secureCode, version, 1024);
    }

    /**
     * Check the file.
     * @param version  version of this file
     * @param bufferLen size of the read buffer
     */
    public static void verifyWithBuffer(String path, String secureTypStr, String secureCode, int version,
                                          int bufferLen) {

        // Returns early without hashing when the file is missing, the code is empty, or this code
        // and version already passed.
        if(checkStoredSecure(path, secureCode, version)){
            return;
        }

        InputStream is = null;
        try {
            is = new FileInputStream(path);
            byte[] dataBytes = new byte[bufferLen];

            int nread;
            MessageDigest digest = MessageDigest.getInstance(secureTypStr);
            while ((nread = is.read(dataBytes)) != -1) {
                if(nread > 0) {
                    digest.update(dataBytes, 0, nread);
                }
            }

            byte[] mdbytes = digest.digest();
            // The comparison is case-sensitive against lowercase hex, so secureCode must be
            // lowercase to match.
            if (secureCode.equals(toHex(mdbytes))) {
                // A pass stores code+version and a mismatch stores code+version+"Error", which
                // isSecureMismatch reads. If reading or hashing throws, the failure is recorded too.
                KeyValueStore.put("FileDownloadCheck",path,secureCode + version);
            }else{
                KeyValueStore.put("FileDownloadCheck", path, secureCode + version+"Error");
            }
        } catch (Exception e) {
            KeyValueStore.put("FileDownloadCheck", path, secureCode + version+"Error");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    private static String toHex(byte[] buf) {
        String returnVal = "";
        for (int n = 0; n < buf.length; n++) {
            // Adding 0x100 and dropping the first character zero-pads each byte. For example, 0x0a
            // becomes "10a" and then "0a".
            returnVal += Integer.toString((buf[n] & 0xFF) + 0x100, 16).substring(1);
        }
        return returnVal.toLowerCase();
    }

    /**
     * check the secure and version to reduce the evaluation time.
     * @return true if no new check is needed
     */
    private static boolean checkStoredSecure(String path, String secureCode,int ver) {
        File file = new File(path);
        if (!file.exists()) {
            return true;
        }

        if (TextUtils.isEmpty(secureCode)) {
            return true;
        }

        String secure = KeyValueStore.get("FileDownloadCheck", path, "");
        // Only a recorded pass for this exact version skips the check. An "Error" record or an
        // older version is cleared and the file is hashed again.
        if ((secureCode +ver).equals(secure)) {
           return true;
        } else {
            KeyValueStore.put("FileDownloadCheck", path, "");
            return false;
        }
    }

    /**
     * Check whether a failed check is recorded for the secure code and version.
     * @return true if the secure code is empty or the recorded check failed
     */
    public static boolean isSecureMismatch(String path, String secureCode, int ver) {

        // A recorded pass, a missing record or a cleared record all give false.
        String secure = KeyValueStore.get("FileDownloadCheck", path, "");
        if (TextUtils.isEmpty(secureCode)) {
            return true;
        }
        if ((secureCode +ver + "Error").equals(secure)) {
            return true;
        }

        return false;
    }

    public static void clearRecord(String path){
        File file = new File(path);
        if (file.exists()) {
            KeyValueStore.put("FileDownloadCheck", path, "");

        }
    }
}
