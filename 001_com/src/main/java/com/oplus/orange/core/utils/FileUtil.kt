/*
 * Collects file helpers for copying streams to disk, deleting files and directory trees, listing
 * files under an asset folder or a disk folder, hashing files with SHA-256 and extracting ZIP and
 * AAR archives. Plugin extraction runs as a chain: unzipAar calls unzipSoFromPlugin, which first
 * calls unzipHashFileFromPlugin to extract and parse a JSON list of expected library sizes and
 * hashes. It then extracts each .so entry for the device's primary ABI and checks it with
 * getSHA256. unzipFile walks a ZIP stream entry by entry, rejects entries that resolve outside the
 * destination folder, and writes each through copyFile. The object holds no mutable state, only
 * constants.
 */
package com.oplus.orange.core.utils

import android.content.Context
import android.os.Build
import com.google.gson.reflect.TypeToken
import com.oplus.orange.core.config.OSoFile
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

object FileUtil {

    /**
     * Buffer size in bytes (8 × 1024 = 8192) for the read loops in copyFile and getSHA256.
     */
    private const val BYTE_LENGTH_DEFAULT = 8 * 1024

    private const val TAG = "FileUtil"
    /**
     * Fallback hash list name, read only when the self list is absent, unparsable or empty.
     */
    private const val LIB_HASH_FILE_NAME = "orange_plugin_lib_hash.json"

    /**
     * Hash list name that unzipSoFromPlugin tries first.
     */
    private const val LIB_HASH_FILE_NAME_SELF = "orange_plugin_lib_hash_self.json"

    /**
     * 拷贝文件
     */
    @JvmStatic
    fun copyFile(
        input: InputStream,
        dstFileName: String,
        overwrite: Boolean
    ): Boolean {
        // An existing destination counts as success when overwriting is off, and the input stream
        // is left unread.
        if (File(dstFileName).exists() && !overwrite) {
            return true
        }

        // The parent is cut at the last '/'; a name without '/' makes substring throw
        // StringIndexOutOfBoundsException, which is not caught here.
        val dir: File =
            File(dstFileName.substring(0, dstFileName.lastIndexOf("/")))
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return false
            }
        }

        val dstF = File(dstFileName)
        // A directory at the destination counts as success; this is how unzipFile's directory
        // entries, whose names end in '/', pass after mkdirs.
        if (dstF.exists() && dstF.isDirectory) {
            return true
        }

        try {
            FileOutputStream(dstFileName).use { out ->
                val buffer = ByteArray(BYTE_LENGTH_DEFAULT)
                var byteCount: Int
                // Copies until read returns -1 and does not close input, which in unzipFile is the
                // shared ZipInputStream positioned at the current entry.
                while (input.read(buffer, 0, buffer.size).also { byteCount = it } != -1) {
                    out.write(buffer, 0, byteCount)
                }
            }
        } catch (e: IOException) {
            // Write failures give false and may leave a partly written file.
            return false
        }
        return true
    }

    /**
     * 删除文件或目录
     *
     * @param path 文件或目录路径
     * @return true if Succeeded
     */
    @JvmStatic
    fun deleteFile(path: String): Boolean {
        val file = File(path)
        if (!file.exists()) {
            // A missing path counts as deleted.
            return true
        }
        if (file.isFile) {
            return file.delete()
        }
        if (file.isDirectory) {
            val zipFiles = file.listFiles()
            // listFiles returns null for an unreadable directory; then only the directory itself
            // is deleted.
            if (zipFiles != null) for (zipFile in zipFiles) {
                if (!zipFile.exists()) {
                    continue
                }
                if (zipFile.isFile) {
                    // The first child that cannot be deleted stops the walk with false, leaving
                    // later children and the directory in place.
                    if (!zipFile.delete()) {
                        return false
                    }
                }
                if (zipFile.isDirectory) {
                    if (!deleteFile(zipFile.getAbsolutePath())) {
                        return false
                    }
                }
            }
            // Deleted last because File.delete fails on a non-empty directory.
            return file.delete()
        }
        // Reached only for a path that exists but is neither file nor directory.
        return true
    }

    /**
     * 从Assets中递归获取当前文件夹下所有的文件
     *
     * @param context  ApplicationContext
     * @param rootPath 需要遍历的根文件夹
     * @param list     保存的ArrayList
     * @param absFile  当前的相对路径前缀
     */
    @JvmStatic
    private fun getChildren(
        context: Context,
        rootPath: String,
        list: ArrayList<String>,
        absFile: String
    ) {
        var files: Array<String>?
        files = try {
            // An IOException from listing is treated like an empty folder.
            context.assets.list(rootPath)
        } catch (e: IOException) {
            null
        }

        if (files == null || files.isEmpty()) {
            return
        }

        for (file in files) {
            // Prefix relative to the starting root, e.g. root "plugins" with child "lib" then
            // "a.so" yields "lib/a.so".
            val absFileEx = if (absFile.isEmpty()) {
                absFile + file
            } else {
                absFile + File.separator + file
            }
            // Full asset path joined with '/', e.g. "plugins/lib/a.so", used to open or list the
            // entry.
            val relativePath = if (rootPath.isNotEmpty()) {
                rootPath + "/" + file
            } else {
                file
            }

            // 能够打开的是文件，否则视为文件夹
            var isFile = false
            try {
                // Assets expose no directory flag, so a name is a file only if it opens; the
                // stream is closed at once.
                context.assets.open(relativePath).close()
                isFile = true
            } catch (ignored: IOException) {
            }

            if (isFile) {
                list.add(absFileEx)
            } else {
                // Names that fail to open are descended into as folders.
                getChildren(context, relativePath, list, absFileEx)
            }
        }
    }

    /**
     * 获取assets目录下的文件相关信息
     *
     * @param context 上下文
     * @param root    文件path
     */
    @JvmStatic
    fun getChildrenFromAssets(context: Context, root: String): List<String> {
        val list = ArrayList<String>()
        // An empty prefix makes the returned paths relative to root, excluding it.
        getChildren(context, root, list, "")
        return list
    }

    /**
     * 递归获文件夹下文件信息
     *
     * @param rootPath 需要遍历的根文件夹
     * @param list     保存的ArrayList
     * @param absFile  当前的相对路径前缀
     */
    @JvmStatic
    private fun getChildren(
        rootPath: File,
        list: ArrayList<String>,
        absFile: String
    ) {
        // Missing roots and plain files yield nothing; only directories are walked.
        if (!rootPath.exists() || rootPath.isFile) {
            return
        }
        // A null listing, e.g. for an unreadable directory, ends this branch silently.
        val files = rootPath.list() ?: return

        for (file in files) {
            val file1 = File(rootPath, file)
            val absFileEx = if (absFile.isEmpty()) {
                absFile + file
            } else {
                absFile + File.separator + file
            }
            // Entries that are neither files nor directories are skipped.
            if (file1.isFile) {
                list.add(absFileEx)
            } else if (file1.isDirectory) {
                getChildren(file1, list, absFileEx)
            }
        }
    }

    /**
     * 获取文件夹下的文件相关信息
     *
     * @param root 文件夹path
     */
    @JvmStatic
    fun getChildrenFromFile(root: String): List<String> {
        val list = ArrayList<String>()
        getChildren(File(root), list, "")

        return list
    }

    /**
     * 获取文件的 sha-256 哈希值
     *
     * @param upperCase 是否大写
     *
     * @return sha-256 值
     */
    @JvmStatic
    @JvmOverloads
    fun getSHA256(file: File, upperCase: Boolean = false): String? {
        return try {
            // The file is streamed through the digest in 8192-byte blocks rather than read whole.
            val messageDigest = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { input ->
                val buffer = ByteArray(BYTE_LENGTH_DEFAULT)
                var len: Int
                while (input.read(buffer).also { len = it } > 0) {
                    messageDigest.update(buffer, 0, len)
                }
            }
            val sb = StringBuilder()
            for (b in messageDigest.digest()) {
                // Each of the 32 digest bytes is converted by Utils.byteToHex and appended in
                // order.
                sb.append(Utils.byteToHex(b, false))
            }
            if (upperCase) {
                sb.toString().uppercase(Locale.ROOT)
            } else {
                sb.toString()
            }
        } catch (e: Exception) {
            // Any exception, such as a missing file, gives null instead of a hash.
            null
        }
    }

    /**
     * Writes one ZIP entry into target, replacing its content; target's parent must exist, and
     * exceptions propagate to the caller's try.
     */
    @JvmStatic
    private fun unzip(zipFile: ZipFile, zipEntry: ZipEntry, target: File) {
        OrangeLog.i(TAG, "unzip $zipEntry to ${target.name}")
        if (!target.exists()) {
            target.createNewFile()
        }
        zipFile.getInputStream(zipEntry).use { input ->
            target.outputStream().use { output ->
                input.copyTo(output)
            }
        }
    }

    /**
     * 分解aar，解压so文件，并将classes.jar单独解压出来
     *
     * @return 查找失败或者操作失败则返回false
     */
    @JvmStatic
    fun unzipAar(aarPath: String, rootDir: String): Boolean {
        val srcFile = File(aarPath)
        if (!srcFile.exists() || !srcFile.isFile) {
            return false
        }
        File(rootDir).let {
            // rootDir may already exist only as a directory; otherwise it is created.
            if (it.exists() && !it.isDirectory) {
                return false
            }
            if (!it.exists() && !it.mkdirs()) {
                return false
            }
        }

        // Libraries are extracted and checked into rootDir/lib first, so a check failure still
        // lets classes.jar be extracted but makes the call return false.
        val jarParseSuccess = unzipSoFromPlugin(aarPath, "$rootDir${File.separator}lib")
        return try {
            ZipFile(aarPath).use { zipFile ->
            var jarFound = false
            val entries = zipFile.entries()
            while (entries.hasMoreElements()) {
                val nextElement = entries.nextElement()
                val name = nextElement.name
                // Only an entry named exactly classes.jar at the archive root matches, and the
                // loop stops at the first.
                if (name == "classes.jar") {
                    unzip(zipFile, nextElement, File(rootDir, name))
                    jarFound = true
                    break
                }
            }
            // True only when the library step succeeded and classes.jar was written.
            jarParseSuccess && jarFound
            }
        } catch (e: Exception) {
            false
        }
    }

    @JvmStatic
    fun unzipHashFileFromPlugin(
        pluginPath: String,
        configFileName: String
    ): ArrayList<OSoFile>? {
        val srcFile = File(pluginPath)
        if (!srcFile.exists()) {
            return null
        }
        // The hash list is extracted into the plugin file's parent folder.
        val parentFile = srcFile.parent ?: return null
        return try {
            ZipFile(pluginPath).use { zipFile ->
            val entries = zipFile.entries()
            while (entries.hasMoreElements()) {
                val nextElement = entries.nextElement()
                val name = nextElement.name
                // Entries at the archive root have no separator and are never considered.
                val index = name.lastIndexOf(File.separator)
                if (index != -1) {
                    val fileName = name.substring(index + 1)
                    // Matches the file name under any path containing "assets"; the first match
                    // returns, even if parsing yields null.
                    if (fileName == configFileName && name.contains("assets")) {
                        unzip(zipFile, nextElement, File(parentFile, fileName))
                        val hashJsonFile = File(parentFile, fileName)
                        if (hashJsonFile.exists() && hashJsonFile.isFile) {
                            val parseJson: ArrayList<OSoFile>? =
                                hashJsonFile.inputStream().use {
                                    Utils.parseJsonWithInput(it,
                                        object : TypeToken<ArrayList<OSoFile>>() {}.type)
                                }
                            return parseJson
                        }
                    }
                }
            }
            // No matching entry gives null.
            null
            }
        } catch (e: Exception) {
            // Errors from opening, extracting or parsing are logged and turned into null.
            OrangeLog.eMask(TAG, "unzipHashFileFromPlugin $pluginPath err. ${e.message}")
            null
        }
    }

    /**
     * 从插件中解压当前abi的so文件，并根据hash文件校验完整性
     *
     * @return 操作失败或者校验失败则返回false
     */
    @JvmStatic
    fun unzipSoFromPlugin(pluginPath: String, libDir: String): Boolean {
        // A regular file at libDir blocks extraction; a missing folder is created below.
        if (File(libDir).isFile) {
            return false
        }

        var unzipHashFile: ArrayList<OSoFile>? = null
        unzipHashFile = unzipHashFileFromPlugin(pluginPath, LIB_HASH_FILE_NAME_SELF)
        // Both names may give null, and then every .so is extracted without a check.
        if (unzipHashFile.isNullOrEmpty()) {
            unzipHashFile = unzipHashFileFromPlugin(pluginPath, LIB_HASH_FILE_NAME)
        }

        OrangeLog.i(TAG, "unzipSoFromPlugin unzipHashFile = $unzipHashFile")
        // Only the device's first, preferred ABI is extracted; other ABI folders are skipped.
        val prc = Build.SUPPORTED_ABIS[0]
        return try {
            var ret = true
            val libDirFile = File(libDir)
            if (!libDirFile.exists()) {
                libDirFile.mkdirs()
            }
            ZipFile(pluginPath).use { zipFile ->
            val entries = zipFile.entries()
            while (entries.hasMoreElements()) {
                val nextElement = entries.nextElement()
                val name = nextElement.name
                val index = name.lastIndexOf(File.separator)
                if (index != -1) {
                    val fileName = name.substring(index + 1)
                    if (!fileName.endsWith(".so")) {
                        continue
                    }

                    // The entry's immediate parent folder must equal the ABI, e.g.
                    // "lib/arm64-v8a/libx.so" matches on an arm64-v8a device.
                    if (name.substring(0, index).substringAfterLast(File.separator) == prc) {
                        // Libraries land flat in libDir, so a later entry with the same file name
                        // overwrites an earlier one.
                        unzip(zipFile, nextElement, File(libDir, fileName))

                        val unzipHashFile1 = unzipHashFile?.firstOrNull {
                            it.name == fileName && it.arm == prc
                        }

                        val soUnzipFile = File(libDir, fileName)
                        if (unzipHashFile1 != null) {
                            // Checked only when a record matches name and ABI with positive size
                            // and non-empty hash; otherwise the library is accepted as extracted.
                            if (unzipHashFile1.size > 0 && unzipHashFile1.hash.isNotEmpty()) {
                                val sha256 = getSHA256(soUnzipFile)
                                // Size is compared first, then the hex hash ignoring case; a null
                                // hash from getSHA256 also fails.
                                if (!soUnzipFile.exists() ||
                                    soUnzipFile.length() != unzipHashFile1.size ||
                                    sha256?.lowercase(Locale.ROOT) !=
                                    unzipHashFile1.hash.lowercase(Locale.ROOT)
                                ) {
                                    OrangeLog.e(
                                        TAG,
                                        "unzipSoFromPlugin $prc/$fileName verify hash failed! " +
                                            "$unzipHashFile1 -> (${soUnzipFile.length()},$sha256)"
                                    )
                                    // A failure does not stop the loop, so remaining libraries are
                                    // still extracted and checked before false is returned.
                                    ret = false
                                } else {
                                    OrangeLog.i(TAG,
                                        "unzipSoFromPlugin $prc/$fileName verify hash success.")
                                }
                            }
                        }
                    }
                }
            }

            ret
            }
        } catch (e: Exception) {
            // Any exception during extraction, including from unzip, gives false.
            false
        }
    }


    /**
     * 在ZIP中查找出所有的文件，并解压出来
     * @param sourcePath 源文件路径
     * @param dstFolder 文件夹路径
     * @param overwrite 是否覆写
     */
    fun unzipFile(sourcePath: String, dstFolder: String, overwrite: Boolean): Boolean {
        return try {
            FileInputStream(sourcePath).use { inputStream ->
                ZipInputStream(BufferedInputStream(inputStream)).use { zis ->
                    while (true) {
                        // A null entry marks the archive's end, the only successful exit.
                        val zipEntry = zis.nextEntry ?: return true
                        val dstFileName = dstFolder + File.separator + zipEntry.name
                        // Names such as "../x" resolve outside dstFolder and abort with false;
                        // entries already written stay on disk.
                        if (!isInsideDir(dstFolder, dstFileName)) {
                            OrangeLog.e(TAG, "unzipFile entry outside target dir: ${zipEntry.name}")
                            return false
                        }
                        // copyFile reads only to the end of the current entry, so the next
                        // nextEntry call continues with the following one.
                        if (!copyFile(zis, dstFileName,
                                overwrite)
                        ) {
                            return false
                        }
                    }
                }
            }
        } catch (e: IOException) {
            false
        }
    }

    @Throws(IOException::class)
    private fun isInsideDir(baseDir: String, targetPath: String): Boolean {
        // canonicalPath drops the trailing separator; appending one before startsWith keeps a
        // sibling like "/data/app2" from matching "/data/app".
        val basePath = File(baseDir + File.separator).canonicalPath
        val target = File(targetPath).canonicalPath
        return target == basePath ||
            target.startsWith(basePath.trimEnd(File.separatorChar) + File.separator)
    }

    /**
     * 激活文件的写入权限
     */
    fun writeable(file: File) {
        try {
            // The result of setWritable is ignored; exceptions such as SecurityException are only
            // logged.
            if (!file.canWrite()) {
                file.setWritable(true)
            }
        } catch (e: Exception) {
            OrangeLog.e(TAG, "writeable err. $e")
        }
    }
}
