package com.oplus.rensalia.base.utils

import android.system.Os
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Paths
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

object FileUtil2 {

    @JvmStatic
    fun createSymlink(source: File, target: File) {
        try {
            Os.symlink(source.absolutePath, target.absolutePath)
        } catch (t: Throwable) {
            LogUtil.errorWithThrowable("FileUtil", "createSymlink exception:", t)
        }
    }

    @JvmStatic
    fun getFileSha256Hash(file: File, isUpperCase: Boolean = false): String {
        return try {
            file.inputStream().use { input ->
                FileLockHolder(input).use { holder ->
                    // Hold a shared lock on the whole file while hashing
                    holder.channel?.let {
                        // A size of Long.MAX_VALUE covers the file even if it grows. A shared lock
                        // lets other readers hash at the same time but waits for exclusive
                        // holders.
                        holder.lock = it.lock(0, Long.MAX_VALUE, true)
                    }

                    val digest = MessageDigest.getInstance("SHA-256")
                    val buffer = ByteArray(8192) // Read in 8kb chunks

                    var bytesRead: Int
                    // read returns -1 only at end of stream, so a zero-byte file still produces
                    // the digest of empty input.
                    while (input.read(buffer, 0, buffer.size).also { bytesRead = it } != -1) {
                        digest.update(buffer, 0, bytesRead)
                    }

                    val hashBytes = digest.digest()
                    return if (isUpperCase) {
                        hashBytes.toHexString().uppercase(Locale.getDefault())
                    } else {
                        hashBytes.toHexString()
                    }
                }
            }
        } catch (e: IOException) {
            LogUtil.error("FileUtil", "getFileSha256Hash.${e.message}")
            ""
        } catch (e: NoSuchAlgorithmException) {
            LogUtil.error("FileUtil", "getFileSha256Hash.${e.message}")
            ""
        }
    }

    /**
     * Each byte becomes exactly two characters, and negative bytes print unsigned: 0x0A gives
     * "0a", -1 gives "ff".
     */
    private fun ByteArray.toHexString() = joinToString("") { "%02x".format(it) }


    @JvmStatic
    fun isSymbolicLink(file: File): Boolean {
        return try {
            // Any exception, such as an invalid path, is reported as not a link.
            Files.isSymbolicLink(Paths.get(file.absolutePath))
        } catch (e: Exception) {
            LogUtil.errorSanitized("FileUtil", "isSymbolicLink failed for ${file.absolutePath}: ${e.message}")
            false
        }
    }
    
    /**
     * Reads the target path of a symbolic link recursively.
     * If the link points to another symlink, continues until reaching a non-symlink file.
     * 
     * @param file The symbolic link file (or regular file)
     * @return The final target absolute path, or null if failed
     */
    @JvmStatic
    fun readSymbolicLink(file: File): String? {
        var currentFile = file
        var depth = 0
        // After 10 hops the path reached so far is returned, even if it is still a link.
        val maxDepth = 10 // Prevent infinite loops
        
        return try {
            // Recursively follow symlinks until reaching a non-symlink file
            while (depth < maxDepth && isSymbolicLink(currentFile)) {
                val target = Files.readSymbolicLink(Paths.get(currentFile.absolutePath))
                // Absolute targets are used as stored. Only relative ones are canonicalized, which
                // also collapses "." and "..".
                val nextPath = if (target.isAbsolute) {
                    target.toString()
                } else {
                    // Relative symlink: resolve from current file's directory
                    val parentDir = currentFile.parent
                    File(parentDir, target.toString()).canonicalPath
                }
                LogUtil.debug("FileUtil", "readSymbolicLink depth=$depth: ${LogUtil.sanitize(currentFile.absolutePath)} -> ${LogUtil.sanitize(nextPath)}")
                currentFile = File(nextPath)
                depth++
            }
            
            // A chain of exactly 10 valid links also reaches this point, so the warning does not
            // prove a cycle.
            if (depth >= maxDepth) {
                LogUtil.warn("FileUtil", "readSymbolicLink: reached max depth $maxDepth, may be circular link")
            }
            
            val finalTarget = currentFile.absolutePath
            LogUtil.debug("FileUtil", "readSymbolicLink final: ${LogUtil.sanitize(file.absolutePath)} -> ${LogUtil.sanitize(finalTarget)} (depth=$depth)")
            finalTarget
        } catch (e: Exception) {
            LogUtil.errorSanitized("FileUtil", "readSymbolicLink failed for ${file.absolutePath}: ${e.message}")
            null
        }
    }

    /**
     * Recursively delete a file or directory and all its contents.
     * Returns true if deletion was successful, false otherwise.
     */
    @JvmStatic
    fun deleteRecursively(file: File): Boolean {
        // A link, even a dangling one, is removed itself; its target is left untouched.
        if (isSymbolicLink(file)) {
            return file.delete()
        }
        // A missing path counts as success.
        if (!file.exists()) {
            return true
        }

        if (file.isFile) {
            return file.delete()
        }

        if (file.isDirectory) {
            // A null listing, for example after an I/O error, is treated as empty. Deletion stops
            // at the first child that fails, and siblings removed before it stay removed.
            file.listFiles()?.forEach { child ->
                if (!deleteRecursively(child)) {
                    return false
                }
            }
            return file.delete()
        }

        // Something that exists but is neither a file nor a directory is reported as success and
        // left in place.
        return true
    }

    @JvmStatic
    fun deleteRecursivelyByPath(path: String): Boolean {
        val file = File(path)
        return deleteRecursively(file)
    }

    @JvmStatic
    fun deleteIfExistsNoFollow(file: File) {
        // NOFOLLOW_LINKS makes a dangling symlink count as existing, so the link itself is
        // removed. The delete result is ignored.
        if (!Files.exists(Paths.get(file.absolutePath), LinkOption.NOFOLLOW_LINKS)) return
        file.delete()
    }

    @JvmStatic
    fun makeWritable(path: String) {
        try {
            val file = File(path)
            // setWritable(true) affects only the owner, and its result is not checked.
            if (!file.canWrite()) {
                LogUtil.debug("FileUtil","writeable")
                file.setWritable(true) // 设置文件为可写
            }
        } catch (e: SecurityException) {
            LogUtil.error("FileUtil", "writeable err. $e")
        }
    }
}
