/*
 * Manages the AR resources kept in an "AR" folder under the app cache. It copies bundled assets
 * out of the APK, writes base64 payloads to disk, downloads the archive and unpacks it, and
 * deletes the archive and native libraries. The path fields are built once, when the class loads,
 * from the application's cache directory, so TMGlobals must already hold the application by then.
 * downloadArchive leaves the archive at zipPath, and unzipArchive removes the archive it expands
 * whenever it gets as far as reading it. The delete methods clear FileVerifier's record for a path
 * before removing the file.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Base64;

import com.tmall.wireless.common.application.TMGlobals;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ArFiles {

    public static String arDir = TMGlobals.getApplication().getCacheDir().getAbsolutePath()+File.separator+"AR";

    public static String zipName = "MisAR.zip";

    /**
     * Joins arDir and zipName as zipName stands when the class loads, so assigning zipName later
     * does not move zipPath.
     */
    public static String zipPath= TMGlobals.getApplication().getCacheDir().getAbsolutePath()+File.separator+"AR"+File.separator+zipName;

    public static String misSoPath= TMGlobals.getApplication().getCacheDir().getAbsolutePath()+File.separator+"AR"+File.separator+ "MisAR.so";

    public static String tidaSoPath= TMGlobals.getApplication().getCacheDir().getAbsolutePath()+File.separator+"AR"+File.separator+ "libTidaAR.so";

    /**
     * Copies the asset named assetName into filePath only when no file of that name exists there.
     * An existing file counts as success and is never overwritten. Returns false when the asset
     * cannot be opened or the copy throws.
     */
    public static boolean copyAssetFile(String filePath,String assetName){
        boolean successed=true;
        File aimFile = new File(filePath,assetName);
        InputStream inputStream;
        int BUFFER = 512;
        byte[] bytes = new byte[BUFFER];
        int size = 0;

        if(!aimFile.exists()){
            try {
                inputStream = TMGlobals.getApplication().getAssets().open(assetName);
            } catch (IOException e1) {
                Logger.error("FileManageUtil", "Unable to open the asset file: " + assetName);
                return false;
            }
            try {
                BufferedInputStream bis = new BufferedInputStream(inputStream);
                aimFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(aimFile);
                while((size = bis.read(bytes,0,BUFFER)) != -1){
                    fos.write(bytes, 0, size);
                }
                fos.close();
                bis.close();
            }
            catch (IOException e) {
                Logger.error("FileManageUtil", "Unable to get the outputStream: " + assetName);
                // The partly written file is removed because a later call skips any file that
                // exists and would keep the broken copy.
                aimFile.delete();
                successed = false;
            }

        }
        return successed;
    }

    /**
     * Empties the folder first: each file directly inside dirPath is deleted, and a plain file at
     * dirPath is replaced by a folder. Then the decoded bytes are written to dirPath+filename. The
     * name is appended with no separator, so dirPath needs a trailing one. Returns false on any
     * exception or out-of-memory.
     */
    public static boolean decodeBase64ToFile(String base64,String dirPath,String filename){
        boolean result = false;
        File dir =new File(dirPath);
        if (dir.isFile()) {
            dir.delete();
            dir.mkdir();
            Logger.error("FileManageUtil","unBase64: File Type is error not dir: "+dirPath);
        }else if (dir.isDirectory()) {
            File[] child = dir.listFiles();
            if(child!=null){
                for(File f:child){
                    f.delete();
                }
            }
        }else{
            dir.mkdirs();
        }

        // Any file already at the target is deleted and created again, so the output holds only
        // the new bytes.
        File outFile = new File(dirPath+filename);
        try {
            if(outFile.exists()){
                outFile.delete();
            }
            outFile.createNewFile();
            byte[] buffer = Base64.decode(base64, Base64.DEFAULT);
            FileOutputStream out = new FileOutputStream(outFile);
            try {
                out.write(buffer);
            } finally {
                out.close();
            }
            result = true;
        } catch (Exception e) {
            Logger.error("FileManageUtil","unBase64: "+e.toString());
        } catch (OutOfMemoryError e) {
            Logger.error("FileManageUtil","unBase64: "+e.toString());
        }
        return result;
    }

    /**
     * Expands zipDir+zipName into dirPath; both are joined by plain concatenation, so they need
     * trailing separators. Returns false if dirPath cannot be created, the archive is missing, or
     * any entry fails.
     */
    public static boolean unzipArchive(String zipDir,String zipName, String dirPath){
        File dir = new File(dirPath);
        FileInputStream fis;
        boolean result = true;
        File zipFile = new File(zipDir+zipName);

        if(!dir.exists()){
            if(!dir.mkdirs()){
                result = false;
            }
        }

        if(result&&zipFile.exists()){
            try {
                fis = new FileInputStream(zipFile);
                ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
                ZipEntry ze;
                final int BUFFER = 8192;
                int count;
                while ((ze = zis.getNextEntry()) != null) {
                    BufferedOutputStream dest = null;
                    try {
                        byte[] data = new byte[BUFFER];
                        String strEntry = ze.getName();
                        // Entries with an empty name or containing "../" are logged and skipped,
                        // and extraction goes on with the next entry.
                        if(TextUtils.isEmpty(strEntry)){
                            Logger.error("FileManageUtil", "File " + strEntry + " is empty");
                        }else if(strEntry.indexOf("../")!=-1){
                            Logger.error("FileManageUtil", "File " + strEntry + " is error path");
                        }else if (ze.isDirectory()) {
                            new File(dirPath + strEntry).mkdirs();
                        }else {
                            File entryFile = new File(dirPath + strEntry);
                            // A file entry can come before its folder entry, or with none, so
                            // parent folders are created here.
                            File entryDir = new File(entryFile.getParent());
                            if (!entryDir.exists()) {
                                entryDir.mkdirs();
                            }

                            FileOutputStream fos = new FileOutputStream(entryFile);
                            dest = new BufferedOutputStream(fos, BUFFER);
                            // zis.read returns -1 at the end of the current entry, so this loop
                            // copies exactly one entry.
                            while ((count = zis.read(data, 0, BUFFER)) != -1) {
                                dest.write(data, 0, count);
                            }
                            dest.flush();
                            dest.close();
                        }
                    } catch (Exception e) {
                        // One failing entry aborts the whole run. Files already written stay, and
                        // the archive is deleted.
                        zis.close();
                        if (dest != null) dest.close();
                        zipFile.delete();
                        return false;
                    } catch (OutOfMemoryError o) {
                        zis.close();
                        if (dest != null) dest.close();
                        zipFile.delete();
                        return false;
                    }
                }
                zis.close();
            } catch (Exception e) {
                zipFile.delete();
                return false;
            }
            // The archive is removed after a full extraction, so a second call with the same name
            // returns false until it is downloaded again.
            zipFile.delete();
        }else{
            result = false;
        }

        return result;
    }

    public static boolean dirExists(String dirPath){
        File dir = new File(dirPath);
        return dir.exists();
    }

    /**
     * Downloads zipUrl into arDir and reports to listener. A null listener returns at once with no
     * download. An invalid url goes straight to onError.
     */
    public static void downloadArchive(final String zipUrl,final ArLoadListener listener){
        if(listener==null)return;

        if(UrlValidator.isInvalid(zipUrl)){
            listener.onError("Invalid url !");
            return;
        }

        DownloadManager.getInstance().download(zipUrl, arDir, 0L, null, new DownloadManager.DownloadCallback() {
            @Override
            public void onDownloadProgress(int percent) {

            }

            @Override
            public void onDownloadError(String url, int errorCode, String msg) {
                listener.onError(msg);
            }

            @Override
            public void onDownloadFinish(String url, String filePath) {
                File from = new File(filePath);
                // Moves the download to zipPath, the path later handed to onSuccess.
                from.renameTo(new File(zipPath));
            }

            @Override
            public void onBatchFinish(boolean allSuccess) {
                // Success is reported only here, once the batch ends, and always with zipPath
                // rather than the name the download arrived under.
                if(allSuccess){
                    listener.onSuccess(zipPath);
                }else{
                    listener.onError("Load Failed !");
                }
            }
        });
    }

    public static boolean misSoExists(){
        File so = new File(misSoPath);
        return so.exists();
    }

    /**
     * Each delete method drops FileVerifier's record and the file together, and only when the file
     * exists.
     */
    public static void deleteZip(){
        File zip = new File(zipPath);
        if(zip.exists()){
            FileVerifier.clearRecord(zipPath);
            zip.delete();
        }
    }

    public static void deleteTidaSo(){
        File so = new File(tidaSoPath);
        if(so.exists()){
            FileVerifier.clearRecord(tidaSoPath);
            so.delete();
        }
    }

    public static void deleteMisSo(){
        File so = new File(misSoPath);
        if(so.exists()){
            FileVerifier.clearRecord(misSoPath);
            so.delete();
        }
    }
}
