/*
 * Static helpers for file work: mapping URLs to local cache paths, computing relative paths,
 * extracting a zip archive into a directory, writing streams or byte arrays to files, deleting
 * directory trees, moving and copying files, and reading the device's primary ABI. unzip hands
 * each entry to writeStreamToFile, which calls createFileWithParents and then copyStream. No state
 * is shared between calls. createFile and createFileWithParents delete an existing file at the
 * path before recreating it, so the writers that call them start from an empty file.
 */
package unnamed;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {
	public static String urlToLocalPath(String dir, String url) {
		String localPath = null;
		try {
			URL u = new URL(url);
			int port = u.getPort();
			localPath = dir + File.separator + u.getHost() + (port > 0 ? ("_" + port) : "") + u.getPath();
 		} catch (Exception ex) {
		}
		return localPath;
	}
	/**
	 * Returns the part of targetPath after the last separator that both absolute paths share, e.g.
	 * base "/data/app" and target "/data/app/x/y.js" give "x/y.js". If either argument is null,
	 * targetPath is returned unchanged.
	 */
	public static String getRelativeSubPath(String basePath, String targetPath) {
		if (targetPath == null || basePath == null) {
			return targetPath;
		}
		File file = new File(basePath);
		String baseAbs = file.getAbsolutePath();
		File file2 = new File(targetPath);
		String targetAbs = file2.getAbsolutePath();
		int index = 0;
		
		int n1 = baseAbs.length();
		int n2 = targetAbs.length();
		int min = Math.min(n1, n2);
		// If no character differs, one path is a prefix of the other, so the split point is the
		// end of the shorter path.
		int index1 = min;
		// Find the first character that differs, ignoring case
		for (int i = 0; i < min; i++) {
			char c1 = baseAbs.charAt(i);
			char c2 = targetAbs.charAt(i);
			if (c1 != c2) {
				// Both the upper-case and lower-case forms are compared, the same way
				// String.equalsIgnoreCase matches characters.
				c1 = Character.toUpperCase(c1);
				c2 = Character.toUpperCase(c2);
				if (c1 != c2) {
					c1 = Character.toLowerCase(c1);
					c2 = Character.toLowerCase(c2);
					if (c1 != c2) {
						index1 = i;
						break;
					}else {
						continue;
					}
				}else {
					continue;
				}
			}else {
				continue;
			}
		}
		// The search runs backward from the first difference, so the cut lands on a whole path
		// segment and not inside a name.
		index = targetAbs.lastIndexOf(File.separator, index1);
	
		String sub = targetAbs.substring(index, targetAbs.length());
		if (sub.startsWith(File.separator) && sub.length() > 1) {
			sub = sub.substring(1, sub.length());
		}
		return sub;
	}
	public static String buildRelativePath(String basePath, String targetPath) {
		String ret = null;
		if (targetPath == null) {
			ret = null;
		} else {
			// A target that already starts with basePath is returned as is. basePath must not be
			// null here, or startsWith throws.
			if ( !targetPath.startsWith(basePath) ) {
				
				String tmp = "";
				int len = basePath.length();
				// Adds one ".." for each separator found while scanning basePath backwards, e.g.
				// base "/a/b" and target "/c": i=3 finds "/" at 2 ("../"), i becomes 0, which
				// finds "/" at 0 ("../.."), giving "../../c". A base with no separator adds
				// nothing.
				for(int i = len - 1;i >= 0;) {
					int last = basePath.lastIndexOf(File.separator, i);
					if (last > 0) {
						if (tmp == null) {
							tmp = ".." + File.separator;
						} else {
							tmp = tmp + ".." + File.separator;
						}
						i = last - 1 - 1;
					} else if (last == 0) {
						tmp = tmp + "..";
						break;
					} else {
						break;
					}
				}
				ret = tmp + targetPath;
			} else {
				ret = targetPath;
			}
		}
		return ret;
	}

	/**
	 * @param path 文件路径
	 * @param desPath 解压文件路径
	 * @throws IOException
	 */
	public static void unzip(String path, String desPath) throws IOException {
		if(path == null || desPath == null) {
			throw new IOException("param is invalid!");
		}
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(path);

			Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
			if (enumeration == null) {
				throw new IOException("zip is invalid!");
			}

			// The trailing separator stops a sibling such as "/out2" from passing the prefix test
			// against "/out".
			String desCanonical = new File(desPath).getCanonicalPath() + File.separator;
			while (enumeration.hasMoreElements()) {
				ZipEntry zipEntry = enumeration.nextElement();
				if (zipEntry != null) {
					if (zipEntry.isDirectory()) {
						// A separator is appended to the directory's canonical path before the
						// check, so an entry that resolves to the target directory itself still
						// passes.
						String dirPath = desPath + File.separator + zipEntry.getName();
						File dir = new File(dirPath);
						if (!(dir.getCanonicalPath() + File.separator).startsWith(desCanonical)) {
							throw new IOException("zip entry is outside target dir");
						}
						if(!dir.exists()) {
							boolean res = dir.mkdirs();
							if(!res) {
								throw new IOException("zip failed");
							}
						}
					} else {
						String filePath = desPath + File.separator+zipEntry.getName();
						// Each entry is checked before its own bytes are written. One escaping entry
						// aborts the whole unzip, and files already extracted stay on disk.
						if (!new File(filePath).getCanonicalPath().startsWith(desCanonical)) {
							throw new IOException("zip entry is outside target dir");
						}
						// closeInput is true, so each entry's stream is closed after it is copied.
						// The ZipFile itself is closed in the finally block below.
						writeStreamToFile(zipFile.getInputStream(zipEntry), filePath, true);
					}
				}
			}
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (Exception e) {
				}
			}
		}
	}
	/**
	 * 将输入流写入文件中
	 * @param stream
	 * @param dstFilePath
	 * @param closeInput
	 * @throws IOException
	 */
	private static void writeStreamToFile(InputStream stream, String dstFilePath, boolean closeInput) throws IOException{
		OutputStream out = null;
		try {
			// createFileWithParents deletes any existing file first, so a re-extracted entry is
			// overwritten rather than appended to.
			if (!createFileWithParents(dstFilePath)) {
				throw new IOException(" could not create new file! ");
			}
			out = new FileOutputStream(new File(dstFilePath));
			// copyStream reports failure through false rather than an exception, so the failure is
			// turned into an IOException here.
			if (!copyStream(stream, out)) {
				throw new IOException(" could not write the file! ");
			}
		} finally {
			// The output is closed before the input. Errors on close are ignored, so they never
			// hide an earlier exception.
			try {
				if (out != null) {
					out.close();
				}

				if (closeInput && stream != null) {
					stream.close();
				}
			} catch (Exception e) {
			}
		}
	}
	/**
	 * 写入数据到文件
	 * @param data
	 * @param targetDirPath
	 * @param fileName
	 * @throws IOException
	 */
	public static void writeBytesToFile(byte[] data, String targetDirPath, String fileName) throws IOException {
		// An empty array is rejected like a null one, so this never produces an empty file.
		if(data == null || data.length == 0 || targetDirPath == null || fileName == null) {
			throw new IOException(" param is invalid! ");
		}
		String path = targetDirPath + File.separator + fileName;
		File file = new File(path);
		if (!createFileWithParents(file.getAbsolutePath())) {
			throw new IOException(" could not create new file! ");
		}
		FileOutputStream fileOutputStream = null;
		try{
			fileOutputStream = new FileOutputStream(file);
			// Write errors propagate to the caller. Only errors from close are swallowed.
			fileOutputStream.write(data);

		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (Throwable t) {
					
				}
			}
		}
	}
	/**
	 *删除文件以及目录 
	 */
	public static boolean deleteRecursively(File dir) {
		boolean res = false;
		// Returns false for null, for a missing path and for a regular file, so only directories
		// are ever removed.
		if (dir != null && dir.exists() && !dir.isFile()) {
			// 如果是目录，先清除目录下面的内容。	
			File[] subFiles = dir.listFiles();

			if (subFiles != null) {
				for (File file : subFiles) {
					if (file.isFile()) {
						// Failures on individual children are not reported, but any child left
						// behind makes the final dir.delete() fail, so the result reflects whether
						// the whole tree is gone.
						file.delete();
					} else if(file.isDirectory()) {
						deleteRecursively(file);
					}
				}
			}
			res = dir.delete();
		}

		return res;
	}
	/**
	 * 移动文件
	 * @param originPathName
	 * @param newPathName
	 * @param override 如果已经存在是否进行重写,false:不会更新文件，返回false
	 * @return
	 */
	public static boolean moveFile(String originPathName, String newPathName, boolean override) {
		boolean result = false;
		File originFile = new File(originPathName);
		if (originFile.exists()) {
			File newFile = new File(newPathName);
			// With override false, an existing target makes the method return false without
			// touching either file. With override true, the target must first be deleted.
			if ( !newFile.exists() || (override && newFile.delete())) {
				boolean created = false;
				try {
					// The target is created empty before renameTo runs. If the rename then fails,
					// that empty file stays in place and the result is false.
					created = newFile.createNewFile();
				} catch (IOException e) {
					e.getMessage();
				}
				if (created){
					if(originFile.renameTo(newFile)) {	
						result = true;
					}
				}
			}
		}
		
		return result;
	}
    /**
     * 创建文件，并创建其父目录
     * @param absPath
     * @return
     */
	public static boolean createFileWithParents(String absPath) {
		boolean result = false;
		if (absPath != null) {
			File file = new File(absPath);
			// An existing file that cannot be deleted makes the result false. A directory at the
			// path can only be deleted if it is empty.
			if ( !file.exists() || file.delete()) {
				File parent = file.getParentFile();
				if ( !parent.exists() && !parent.mkdirs() ) {
					result = false;
				} else {
					try {
						// Returns createNewFile's result, which is false if something recreated
						// the path in the meantime.
						result = file.createNewFile();
					} catch (Exception e) {
						result = false;
					}
				}
			}
		}
		
		return result;
	}
	/**
	 * Copies in 8192-byte chunks until read returns -1. Any exception gives false, and neither
	 * stream is closed here.
	 */
	private static boolean copyStream(InputStream is, OutputStream os) {
		boolean result = false;
		try {
			final int MAX_BUFFER_SIZE = 8192;
			byte[] bytes = new byte[MAX_BUFFER_SIZE];
			int count;
			while (true) {
				count = is.read(bytes, 0, MAX_BUFFER_SIZE);
				if (count == -1) {
					break;
				}
				os.write(bytes, 0, count);
			}
			result = true;
		} catch (Exception e){
			
		}
		return result;
	}

	public static boolean isArmDevice() {
		BufferedReader input = null;
		InputStreamReader ir = null;
		Process p = null;
		try {
			// Reads the primary ABI through the getprop shell command. Only the first line of its
			// output is used.
			p = Runtime.getRuntime().exec("getprop ro.product.cpu.abi");
			ir = new InputStreamReader(p.getInputStream());
			input = new BufferedReader(ir);
			String arminfo = input.readLine();
			// An empty value, exactly "armeabi", or any value containing "x86" gives false. Values
			// such as "arm64-v8a" or "armeabi-v7a" give true. Any exception also gives false.
			if (TextUtils.isEmpty(arminfo) || 
				arminfo.equals("armeabi") ||
				arminfo.contains("x86") ) {
				Logger.log("Utils", "no support the arm");
				return false;
			}else{
			  return true;
			}
		} catch (Exception ex) {
			Logger.log("Utils", "armabi parse error");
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
			// The reader, the stream reader and the child process are each released separately, so
			// a failure in one still lets the others be cleaned up.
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

		boolean success = false;
		FileOutputStream fos = null;
		FileInputStream fis = null;
		try {
			// createFile removes an existing target and creates missing parent directories. Its
			// return value is not checked here.
			FileUtils.createFile(copiedFile.getAbsolutePath());
			fis = new FileInputStream(originalFile);
			fos = new FileOutputStream(copiedFile);
			// Copies in 1024-byte chunks and flushes before returning.
			byte[] buffer = new byte[1024]; // the buffer of the file bytes
			int readRtn = 0;
			while ((readRtn = fis.read(buffer)) != -1) {
				fos.write(buffer, 0, readRtn);
			}
			fos.flush();
			// finally still closes both streams after this return. Every failure path returns
			// false, because success is never set to true.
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

		return success;
	}


	/**
	 * 将字节数组写入到文件
	 */
	public static boolean writeBytes(byte[] fileBytes, File copiedFile) {
		// success becomes true only after the whole array is written. A null array throws and gives
		// false.
		boolean success = false;
		FileOutputStream fos = null;

		try {
			// createFile deletes an existing target first, so a false result here means the parent
			// directory or the new file could not be created.
			if(!FileUtils.createFile(copiedFile.getAbsolutePath())){
				return false;
			}
			fos = new FileOutputStream(copiedFile);
			fos.write(fileBytes);
			success = true;
		} catch (Exception e) {
			success = false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
		return success;
	}

	/**
	 * 创建新的文件
	 */
	public static boolean createFile(String filePath) {
		if (filePath == null) {
			return false;
		}
		File destFile = new File(filePath);
		// Only a regular file is deleted. If a directory sits at the path, createNewFile returns
		// false.
		if (destFile.isFile() && destFile.exists()) {
			destFile.delete();
		}
		File dirFile = destFile.getParentFile();
		// Missing parent directories are created first, and a failure there returns false before
		// any file is created.
		if (!dirFile.exists()) {
			if (!dirFile.mkdirs()) {
				return false;
			}
		}

		try {
			return destFile.createNewFile();
		} catch (Exception e) {
			return false;
		}

	}
}
