/*
 * Extracts native libraries from a plugin archive, checks their size and SHA-256 against a JSON
 * list of hashes packed in the archive's assets, and lists or deletes file trees on disk or in the
 * app's assets. unzipSoFromPlugin drives the main path: it reads the hash list through
 * unzipHashFileFromPlugin, picks entries for the ABI chosen in PLUGIN_ABI, extracts each one with
 * unzip and compares it using getSHA256. unzipFile extracts a whole archive by streaming each
 * entry through copyFile, with isInsideFolder as a guard. The object holds no state besides lazily
 * computed ABI values.
 */
package com.oplus.orange.utils

import android.content.Context
import android.util.Log
import com.google.gson.reflect.TypeToken
import com.oplus.rensalia.base.utils.FileUtil2
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.orange.config.OSoFile
import android.os.Build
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
    private const val TAG = "FileUtil"

    /**
     * Read once, on first use, from the device's supported ABI list, which is ordered by
     * preference.
     */
    private val SYS_ABIS by lazy { Build.SUPPORTED_ABIS }

    private const val ABI_ARM64 = "arm64-v8a"
    private const val ABI_ARM64_HWASAN = "arm64-v8a-hwasan"
    private const val ABI_ARM32 = "armeabi-v7a"
    private const val ABI_ARM_ABI = "armeabi"

    /**
     * Picks which library folder to extract. ["arm64-v8a","armeabi-v7a"] gives arm64-v8a,
     * ["armeabi-v7a","armeabi"] gives armeabi-v7a, and a list with no ARM entry, such as
     * ["x86_64"], falls back to arm64-v8a.
     */
    private val PLUGIN_ABI: String by lazy {
        when {
            SYS_ABIS.firstOrNull { it.contains(ABI_ARM64) } != null -> ABI_ARM64
            SYS_ABIS.contains(ABI_ARM64_HWASAN) -> ABI_ARM64
            SYS_ABIS.contains(ABI_ARM32) -> ABI_ARM32
            SYS_ABIS.contains(ABI_ARM_ABI) -> ABI_ARM_ABI
            else -> ABI_ARM64
        }
    }

    private const val LIB_HASH_FILE_NAME = "orange_plugin_lib_hash.json"
    private const val LIB_HASH_FILE_NAME_SELF = "orange_plugin_lib_hash_self.json"

    /**
     * Buffer size used both for stream copies and for hashing reads.
     */
    private const val BYTE_LENGTH_DEFAULT = 8192

    /**
     * Writes a stream to a path and creates missing parent folders first. An existing file is kept
     * and reported as success unless overwrite is set. A path that is an existing directory is
     * also treated as success without writing. unzipFile relies on this to skip directory entries.
     */
    @JvmStatic
    fun copyFile(input: InputStream, dstFileName: String, overwrite: Boolean): Boolean {
        try {
            val file = File(dstFileName)
            if (file.exists() && !overwrite) {
                return true
            }
            val dirPath = dstFileName.substring(0, dstFileName.lastIndexOf("/"))
            val folder = File(dirPath)
            if (!folder.exists() && !folder.mkdirs()) {
                LogUtil.errorSanitized(TAG, "copyFile mkdirs err. ${folder.absolutePath}")
                return false
            }
            val dstFile = File(dstFileName)
            if (dstFile.exists() && dstFile.isDirectory) return true
            FileOutputStream(dstFileName).use { output -> input.copyTo(output, BYTE_LENGTH_DEFAULT) }
        } catch (e: IOException) {
            LogUtil.errorSanitized(TAG, "copyFile err. ${e.message}")
            return false
        }
        return true
    }

    /**
     * Deletes a file or a whole tree depth-first. Returns true for a path that doesn't exist and
     * false as soon as any child can't be removed, leaving the rest in place.
     */
    @JvmStatic
    fun deleteFile(path: String): Boolean {
        val folder = File(path)
        // A link, even a dangling one, is removed itself; its target is left untouched.
        if (FileUtil2.isSymbolicLink(folder)) return folder.delete()
        if (!folder.exists()) return true
        try {
            return when {
                folder.isFile -> folder.delete()
                folder.isDirectory -> {
                    val files = folder.listFiles()
                    files?.forEach {
                        if (it.exists()) {
                            if (it.isFile && !it.delete()) return false
                            if (it.isDirectory && !deleteFile(it.absolutePath)) return false
                        }
                    }
                    return folder.delete()
                }
                else -> true
            }
        } catch (e: SecurityException) {
            LogUtil.error(TAG, "deleteFile failed $e")
        }
        return false
    }

    /**
     * Walks the asset tree under parent and appends each file's path, relative to the starting
     * root, to list. prefix carries the relative path so far, so a file "b.so" inside "x" under
     * root is added as "x/b.so". An asset that can't be listed, or lists empty, adds nothing.
     */
    @JvmStatic
    private fun getChildren(context: Context, parent: String, list: ArrayList<String>, prefix: String) {
        val children = try {
            context.assets.list(parent)
        } catch (e: IOException) {
            null
        }
        if (children != null && children.isNotEmpty()) {
            for (it in children) {
                var current = it
                val child = if (prefix.isEmpty()) prefix + it else "$prefix${File.separator}$current"
                val file = if (parent.isNotEmpty()) "$parent/$current" else current
                // Only files can be opened; anything else is treated as a directory and descended into.
                try {
                    context.assets.open(file).close()
                } catch (e: IOException) {
                    getChildren(context, file, list, child)
                    continue
                }
                list.add(child)
            }
        }
    }

    /**
     * An empty root lists from the top of the assets.
     */
    @JvmStatic
    fun getChildrenFromAssets(context: Context, root: String): List<String> {
        val list = ArrayList<String>()
        getChildren(context, root, list, "")
        return list
    }

    /**
     * Returns file paths relative to root, recursing into subfolders. A missing root or a plain
     * file gives an empty list.
     */
    @JvmStatic
    fun getChildrenFromFile(root: String): List<String> {
        val list = ArrayList<String>()
        getChildren(File(root), list, "")
        return list
    }

    /**
     * Overwrites target with the entry's bytes. Both streams are closed even when the copy fails.
     */
    @JvmStatic
    private fun unzip(zipFile: ZipFile, entry: ZipEntry, target: File) {
        LogUtil.infoSanitized(TAG, "unzip ${entry} to ${target.name}")
        if (!target.exists()) target.createNewFile()
        zipFile.getInputStream(entry).use { input ->
            FileOutputStream(target).use { output ->
                input.copyTo(output)
            }
        }
    }

    /**
     * Extracts every entry under dstFolder and stops with false at the first entry that escapes
     * the folder or fails to copy. Earlier entries stay on disk when this happens.
     */
    @JvmStatic
    fun unzipFile(sourcePath: String, dstFolder: String, overwrite: Boolean): Boolean {
        LogUtil.debugSanitized(TAG, "unzipFile source -> $sourcePath. overwrite = $overwrite, target -> $dstFolder")
        try {
            FileInputStream(sourcePath).use { fis ->
                ZipInputStream(BufferedInputStream(fis)).use { zis ->
                    var entry: ZipEntry? = zis.nextEntry
                    while (entry != null) {
                        // Directory entries map to dstFolder itself, which copyFile skips as an
                        // existing directory. Nested files still get their folders created by
                        // copyFile.
                        val file = if (entry.isDirectory) "" else entry.name
                        LogUtil.debugSanitized(TAG, "unzipFile ${entry.name}")
                        val target = "$dstFolder${File.separator}$file"
                        if (!isInsideFolder(dstFolder, target)) {
                            LogUtil.errorSanitized(TAG, "unzipFile entry outside target folder: ${entry.name}")
                            return false
                        }
                        if (!copyFile(zis, target, overwrite)) return false
                        entry = zis.nextEntry
                    }
                }
            }
        } catch (e: IOException) {
            return false
        }
        return true
    }

    /**
     * Compares canonical paths, so ".." and links are resolved first. With folder "/d/x", "/d/x/a"
     * passes, while "/d/x/../y/a" (canonical "/d/y/a") and "/d/xy/a" fail. The trailing separator
     * in prefix keeps sibling folders that share the name's start from matching.
     */
    private fun isInsideFolder(folder: String, path: String): Boolean {
        val base = File("$folder${File.separator}").canonicalPath
        val target = File(path).canonicalPath
        val prefix = if (base.endsWith(File.separator)) base else base + File.separator
        return target == base || target.startsWith(prefix)
    }

    /**
     * Extracts the first entry that is named configFileName and has "assets" in its path, saving
     * it next to the plugin file. It then parses that file as a list of OSoFile. Returns null when
     * the plugin is missing, no entry matches or any step throws.
     */
    @JvmStatic
    fun unzipHashFileFromPlugin(pluginPath: String, configFileName: String): ArrayList<OSoFile>? {
        val pluginFile = File(pluginPath)
        if (!pluginFile.exists()) return null
        val dir = pluginFile.parent ?: return null
        try {
            ZipFile(pluginPath).use { zipFile ->
            for (entry in zipFile.entries()) {
                var fileName: String = entry.name
                val index = fileName.lastIndexOf(File.separator)
                // Entries at the archive root have no separator and are skipped.
                if (index == -1) continue
                fileName = fileName.substring(index + 1)
                if (fileName == configFileName && entry.name.contains("assets")) {
                    val targetFile = File(dir, fileName)
                    unzip(zipFile, entry, targetFile)
                    val unzip = File(dir, fileName)
                    if (unzip.exists() && unzip.isFile) {
                        val type = object : TypeToken<ArrayList<OSoFile>>() {}.getType()
                        FileInputStream(unzip).use { inputStream ->
                            return Utils.parseJsonWithInput(inputStream, type) as ArrayList<OSoFile>?
                        }
                    }
                }
            }
            }
        } catch (e: SecurityException) {
            LogUtil.errorSanitized(TAG, "unzipHashFileFromPlugin $pluginPath err. ${e.message}")
        } catch (e: java.lang.Exception) {
            LogUtil.errorSanitized(TAG, "unzipHashFileFromPlugin $pluginPath err. ${e.message}")
        }
        return null
    }

    /**
     * Returns false when libDir is a file or extraction throws. Otherwise every matching library
     * is extracted, even after a verification failure, and the result only reports whether all
     * checks passed.
     */
    @JvmStatic
    fun unzipSoFromPlugin(pluginPath: String, libDir: String): Boolean {
        val fileDir = File(libDir)
        if (fileDir.isFile) return false
        val unzipHashFile = unzipHashFileFromPlugin(pluginPath, LIB_HASH_FILE_NAME_SELF)
        // The plugin's own hash list takes priority. The shared list is used only when the own
        // list is absent or empty.
        val hashFiles = if (unzipHashFile.isNullOrEmpty()) {
            unzipHashFileFromPlugin(pluginPath, LIB_HASH_FILE_NAME)
        } else {
            unzipHashFile
        }

        var result = true
        val pluginAbi = PLUGIN_ABI
        LogUtil.info(TAG, "unzipSoFromPlugin ABIS ${SYS_ABIS.contentToString()} -> $pluginAbi")
        LogUtil.infoSanitized(TAG, "unzipSoFromPlugin $pluginPath unzipHashFile = $hashFiles")
        try {
            if (!fileDir.exists()) {
                fileDir.mkdirs()
            }
            ZipFile(pluginPath).use { zipFile ->
            for (entry in zipFile.entries()) {
                var fileName: String = entry.name
                val index = fileName.lastIndexOf(File.separator)
                if (index == -1) continue
                fileName = fileName.substring(index + 1)
                // Only ".so" entries whose full path contains the chosen ABI folder are taken.
                if (!fileName.endsWith(".so") || !entry.name.contains(pluginAbi)) continue
                val targetFile = File(libDir, fileName)
                unzip(zipFile, entry, targetFile)
                // 校验hash
                val pluginFile = hashFiles?.firstOrNull { it.name == fileName && it.arm == pluginAbi }
                val soFile = File(libDir, fileName)
                // A library with no record, or whose record has a zero size or an empty hash, is
                // extracted but not checked.
                if (pluginFile != null && pluginFile.size > 0 && pluginFile.hash.isNotEmpty()) {
                    val hash = getSHA256(soFile)
                    // Hashes are compared case-insensitively. A null hash from getSHA256 never
                    // equals the record, so a read failure counts as a mismatch.
                    if (!soFile.exists() || soFile.length() != pluginFile.size || hash?.lowercase() != pluginFile.hash.lowercase()) {
                        result = false
                        LogUtil.error(TAG, "unzipSoFromPlugin $pluginAbi/$fileName verify hash failed! $pluginFile -> (${soFile.length()},$hash)")
                    } else {
                        LogUtil.info(TAG, "unzipSoFromPlugin $pluginAbi/$fileName verify hash success.")
                    }
                }
            }
            }
        } catch (e: java.lang.Exception) {
            LogUtil.errorSanitized(TAG, "unzipSoFromPlugin ${e.message}")
            return false
        }
        return result
    }

    /**
     * For an entry that is neither a file nor a directory, such as a dangling link, nothing is
     * added. It is only logged when the log level allows debug output.
     */
    @JvmStatic
    private fun getChildren(parent: File, list: ArrayList<String>, prefix: String) {
        if (parent.exists() && !parent.isFile) {
            parent.list()?.forEach {
                val file = File(parent, it)
                val child = if (prefix.isEmpty()) prefix + it else "$prefix${File.separator}$it"
                when {
                    file.isFile -> list.add(child)
                    file.isDirectory -> getChildren(file, list, child)
                    else -> if (LogUtil.logLevel <= Log.DEBUG) {
                        Log.d("RensaLia-$TAG", "getChildren child:${file.name} exists:${file.exists()} is else")
                    }
                }
            }
        }
    }

    /**
     * 写权限
     */
    @JvmStatic
    fun writeable(file: File) {
        // Best effort: a SecurityException is logged and swallowed, so callers can't tell whether
        // the file became writable.
        try {
            if (!file.canWrite()) {
                file.setWritable(true)
            }
        } catch (e: SecurityException) {
            LogUtil.error(TAG, "writeable err. $e")
        }
    }

    /**
     * Hashes the file in 8192-byte chunks and returns the digest as hex, uppercased with the root
     * locale when upperCase is set. Any failure, such as a missing file, is logged and gives null.
     */
    @JvmOverloads
    @JvmStatic
    fun getSHA256(file: File, upperCase: Boolean = false): String? {
        kotlin.runCatching {
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { fis ->
                val buff = ByteArray(BYTE_LENGTH_DEFAULT)
                var len: Int = fis.read(buff)
                while (len > 0) {
                    digest.update(buff, 0, len)
                    len = fis.read(buff)
                }
            }

            val hash = digest.digest()
            StringBuilder().apply {
                for (b in hash) {
                    append(Utils.byteToHex(b, false))
                }
                // This return leaves getSHA256 directly from inside the inline blocks, so the null
                // below is reached only on failure.
                return if (upperCase) toString().uppercase(Locale.ROOT) else toString()
            }
        }.onFailure { error ->
            LogUtil.errorSanitized(TAG, "getSHA256 failed, error: ${error.message}")
        }
        return null
    }
}
