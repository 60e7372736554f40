package unnamed;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtils2 {
    
    /**
     * True only for a non-empty ABI that is not exactly "armeabi" and contains no "x86". For
     * example, "armeabi-v7a" and "arm64-v8a" pass. Any failure returns false.
     */
    public static boolean isArmDevice() {
        BufferedReader input = null;
        InputStreamReader ir = null;
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("getprop ro.product.cpu.abi");
            ir = new InputStreamReader(p.getInputStream());
            input = new BufferedReader(ir);
            String arminfo = input.readLine();
            if (TextUtils.isEmpty(arminfo) || 
                arminfo.equals("armeabi") ||
                arminfo.contains("x86") ) {
            	Logger2.log("Utils", "no support the arm");
                return false;
            }else{
              return true;
            }
        } catch (Exception ex) {
        	Logger2.log("Utils", "armabi parse error");
            return false;
    	} finally{
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ex) {
                }
            }
            if (ir != null) {
                try {
                    ir.close();
                } catch (Exception ex) {
                }
            }
            if (p != null) {
                try {
                    p.destroy();
                } catch (Exception ex) {
                }
            }
        }    	
    	
    }

    /**
     * 复制文件
     */
    public static boolean copyFile(File originalFile, File copiedFile) {
        if (originalFile == null || copiedFile == null) {
            return false;
        }

        boolean exception = false;
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            // Deletes any existing target and creates its parent directories. The result is
            // ignored, so the stream below still attempts the open.
            FileUtils2.createFile(copiedFile.getAbsolutePath());
            fis = new FileInputStream(originalFile);
            fos = new FileOutputStream(copiedFile);
            byte[] buffer = new byte[1024]; // the buffer of the file bytes
            int readRtn = 0;
            while ((readRtn = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, readRtn);
            }
            fos.flush();
            // finally still closes both streams after this return. Every failure path returns
            // false, because exception is never set to true.
            return true;
        } catch (IOException e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }

        return exception;
    }
    
    
    /**
     * 将字节数组写入到文件
     */
    public static boolean writeBytes(byte[] fileBytes, File copiedFile) {
        // exception holds success and becomes true only after the whole array is written. A null
        // array throws and gives false.
        boolean exception = false;
        FileOutputStream fos = null;

        try {
            // The existing target is deleted and recreated first. Fails if the parent directories
            // or the file cannot be created.
            if(!FileUtils2.createFile(copiedFile.getAbsolutePath())){
                return false;
            }
            fos = new FileOutputStream(copiedFile);
            fos.write(fileBytes);
            exception = true;
        } catch (Exception e) {
            exception = false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
        return exception;
    }

    /**
     * 创建新的文件
     */
    public static boolean createFile(String filePath) {
        if (filePath == null) {
            return false;
        }
        File destFile = new File(filePath);
        // Only a regular file is deleted. A directory at this path stays, and createNewFile then
        // returns false.
        if (destFile.isFile() && destFile.exists()) {
            destFile.delete();
        }
        File dirFile = destFile.getParentFile();
        if (!dirFile.exists()) {
            if (!dirFile.mkdirs()) {
                return false;
            }
        }

        try {
            // Returns false if the file still exists, for example when the delete above failed.
            return destFile.createNewFile();
        } catch (Exception e) {
            return false;
        }

    }
}
