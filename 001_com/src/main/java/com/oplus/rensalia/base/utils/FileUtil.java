package com.oplus.rensalia.base.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * dst file utility.
 */
public class FileUtil {
    private static final String TAG = "FileUtil";
    private static final int BYTE_LENGTH_DEFAULT = 8192;
    private static final int RADIX_16 = 16;

    /**
     * copy src file to dst path, file overwrite is default support.
     *
     * @param srcFile input file path
     * @param dstPath output file path
     * @return result of copy file is success or fail
     */
    public static boolean copyFile(String srcFile, String dstPath) {
        return copyFile(srcFile, dstPath, true);
    }

    /**
     * copy src file to dst path, file overwrite is customization by caller.
     *
     * @param srcFile     input file path
     * @param dstPath     output file path
     * @param cover overwrite dst file flag
     * @return result of copy file is success or fail
     */
    public static boolean copyFile(String srcFile, String dstPath, boolean cover) {
        // A missing or unreadable source logs and returns false.
        try (FileInputStream input = new FileInputStream(srcFile)) {
            return copyFile(input, dstPath, cover);
        } catch (IOException e) {
            LogUtil.e(TAG, "io exception of " + srcFile + ". " + e.getMessage());
        }
        return false;
    }

    /**
     * unzip a compressed stream to dst path.
     *
     * @param src input stream of compressed file
     * @param dst dst file path which is compressed file item in
     * @return result of unzip file is success or not
     */
    public static boolean unzipFile(InputStream src, String dst) {
        return unzipFile(src, dst, true);
    }

    /**
     * unzip a compressed stream to dst path, cover customization by caller.
     *
     * @param src   input stream of compressed file
     * @param dst   dst file path which is compressed file item in
     * @param cover overwrite dst file flag
     * @return result of unzip file is success or not
     */
    public static boolean unzipFile(InputStream src, String dst, boolean cover) {
        // Directory entries end in '/', e.g. "models/". copyFile creates that folder and then
        // returns true without writing anything.
        try (ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(src))) {
            ZipEntry item;
            while ((item = zipInputStream.getNextEntry()) != null) {
                // Entry names are joined with '/' on every platform.
                String itemPath = dst + '/' + item.getName();
                // Entries that resolve outside dst, such as "../x", abort the whole unzip. Entries
                // already written are kept.
                if (!isInsideFolder(dst, itemPath)) {
                    LogUtil.e(TAG, "invalid zip entry name.");
                    return false;
                }
                // copyFile reads only to the end of the current entry and does not close the
                // stream, so getNextEntry can continue.
                if (!copyFile(zipInputStream, itemPath, cover)) {
                    return false;
                }
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "zip file create failed." + e.getMessage());
            return false;
        }
        return true;
    }


    /**
     * copy a compressed file from src path to dst path.
     *
     * @param src src file path of compressed file
     * @param dst dst file path which is compressed file item in
     * @return result of unzip file is success or not
     */
    public static boolean unzipFileByName(String src, String dst) {
        return unzipFileByName(src, dst, true);
    }

    /**
     * copy a compressed file from src path to dst path, cover customization by caller.
     *
     * @param src   src file path of compressed file
     * @param dst   dst file path which is compressed file item in
     * @param cover overwrite dst file flag
     * @return result of unzip file is success or not
     */
    public static boolean unzipFileByName(String src, String dst, boolean cover) {
        try (ZipFile zipFile = new ZipFile(src)) {
            Enumeration entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry item = (ZipEntry) entries.nextElement();
                String itemPath = dst + '/' + item.getName();
                if (!isInsideFolder(dst, itemPath)) {
                    LogUtil.e(TAG, "invalid zip entry name.");
                    return false;
                }
                // Each entry stream is closed right after its copy, even when the copy fails.
                try (InputStream zipInput = zipFile.getInputStream(item)) {
                    if (!copyFile(zipInput, itemPath, cover)) {
                        return false;
                    }
                }
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "zip file create failed." + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * check that a path resolves to a location under the given folder.
     *
     * @param folder folder path
     * @param path   path to check
     * @return true if path is inside folder
     * @throws IOException if canonical path can't be resolved
     */
    private static boolean isInsideFolder(String folder, String path) throws IOException {
        // Canonical paths resolve ".." and symlinks. The trailing separator makes a sibling such
        // as "/data/out2" fail against "/data/out".
        String folderPath = new File(folder).getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }
        return new File(path).getCanonicalPath().startsWith(folderPath);
    }

    /**
     * copy item stream data to dst path, overwrite is default support.
     *
     * @param input   input stream of item data
     * @param dstPath output file path
     * @return result of copy file stream is success or not
     */
    public static boolean copyFile(InputStream input, String dstPath) {
        return copyFile(input, dstPath, true);
    }

    /**
     * copy item stream data to dst path, file overwrite is customization by caller.
     *
     * @param input   input stream of item data
     * @param dstPath output file path
     * @param cover   overwrite dst file flag
     * @return result of copy file stream is success or not
     */
    public static boolean copyFile(InputStream input, String dstPath, boolean cover) {
        // A null dstPath throws here instead of returning false.
        if (dstPath.isEmpty()) {
            LogUtil.e(TAG, "invalid status dst file name.");
            return false;
        }
        // An existing target with cover false counts as success, and the input is not read.
        if (new File(dstPath).exists() && !cover) {
            LogUtil.d(TAG, "file " + dstPath + " is exist with no need overwrite flag.");
            return true;
        }
        // dstPath must contain '/'. Without it lastIndexOf returns -1 and substring throws an
        // unchecked exception that is not caught here.
        File dstFile = new File(dstPath.substring(0, dstPath.lastIndexOf("/")));
        if (!dstFile.exists() && !dstFile.mkdirs()) {
            LogUtil.e(TAG, "invalid can't create folder");
            return false;
        }

        dstFile = new File(dstPath);
        // An existing directory counts as success; directory zip entries end here.
        if (dstFile.exists() && dstFile.isDirectory()) {
            LogUtil.d(TAG, "file is dir");
            return true;
        }

        // The target is truncated only once the lock is held. Resources close in reverse order, so the lock
        // closes the channel and the stream before output.close() runs again.
        try (FileOutputStream output = new FileOutputStream(dstPath, true);
             AIFileLock lock = new AIFileLock(output)) {
            output.getChannel().truncate(0);
            byte[] buffer = new byte[BYTE_LENGTH_DEFAULT];
            int length;
            // The input stream belongs to the caller and is left open.
            while ((length = input.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, length);
            }
            return true;
        } catch (IOException e) {
            LogUtil.e(TAG, "create file failed of " + dstPath + ". " + e.getMessage());
            return false;
        }
    }


    /**
     * get the hash of file in MD5.
     *
     * @param srcFile the src model file
     * @return return file md5 hash or empty on error
     */
    public static String getFileMd5Hash(File srcFile) {
        try (FileInputStream input = new FileInputStream(srcFile);
             AIFileLock lock = new AIFileLock(input)) {
            // Algorithm names are matched case-insensitively, so "md5" finds MD5.
            MessageDigest md5Digest = MessageDigest.getInstance("md5");
            byte[] buffer = new byte[BYTE_LENGTH_DEFAULT];
            int numRead = 0;
            while (numRead != -1) {
                numRead = input.read(buffer, 0, buffer.length);
                if (numRead != -1) {
                    md5Digest.update(buffer, 0, numRead);
                }
            }

            // Signum 1 keeps the digest positive. toString drops leading zeros, so a digest
            // starting with byte 0x00 gives 30 hex digits before padding.
            BigInteger bigMd5Sum = new BigInteger(1, md5Digest.digest());
            // pad to 32 hex characters
            String md5Sum = String.format("%32s", bigMd5Sum.toString(RADIX_16)).replace(' ', '0');
            return md5Sum;
        } catch (IOException | NoSuchAlgorithmException e) {
            LogUtil.e(TAG, "getFileMd5Hash." + e.getMessage());
        }
        // The empty string is the only error result.
        return "";
    }

    /**
     * delete file or folder from input file path.
     *
     * @param path file path of file or folder
     * @return result of remove file stream is success or not
     */
    public static boolean removeFile(String path) {
        File dstFile = new File(path);
        // A path that does not exist counts as removed.
        if (!dstFile.exists()) {
            return true;
        }

        // if is a file
        if (dstFile.isFile()) {
            return dstFile.delete();
        }

        // if is a folder, we should delete all files under this folder
        if (dstFile.isDirectory()) {
            // listFiles returns null when the folder cannot be listed; the final delete then fails
            // if the folder still has contents.
            File[] entrys = dstFile.listFiles();
            if (entrys != null) {
                for (File f : entrys) {
                    // An entry may vanish between listing and deleting; it is skipped.
                    if (!f.exists()) {
                        continue;
                    }

                    if (f.isFile() && !f.delete()) {
                        return false;
                    }
                    // Recursion depth equals the folder nesting depth. The first failure stops the
                    // walk and leaves the remaining entries.
                    if (f.isDirectory() && !removeFile(f.getAbsolutePath())) {
                        return false;
                    }
                }
            }
            return dstFile.delete();
        }
        // An existing path that is neither a file nor a directory is left in place and still
        // reported as success.
        return true;
    }
}
