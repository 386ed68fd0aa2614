/*
 * Copies assets and streams to local files, copies files, and reads streams as text.
 * copyAssetsToLocal lists one asset folder and sends each entry through copyAssets. copyAssets
 * opens the asset and passes its stream to the stream form of copyFile. That form skips an
 * existing target unless overwrite is set, creates parent directories, and deletes a partial file
 * on failure. The File-to-File copyFile picks a channel transfer or a buffered loop based on file
 * size.
 */
package com.oplus.aiunit.plugin.base.util

import com.oplus.rensalia.plugin.base.util.PluginLog
import android.content.Context
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.ByteBuffer

/**
 * 文件处理工具类
 */
public object FileUtil {
    private const val COPY_BUF_SIZE = 8192
    private const val NIO_TRANSFER_SIZE_THRESHOLD = 5 * 1024 * 1024
    private const val NIO_TRANSFER_SIZE_MAX_THRESHOLD = 1024 * 1024 * 1024
    private const val TAG = "FileUtil"

    /**
     * assets目录文件拷贝到本地
     *@param context 上下文
     *@param assetsFolder assets源文件目录
     *@param dstFolder 保存到本地的目的文件目录
     *@param overwrite true表示覆盖已有文件
     */
    @JvmStatic
    @Throws(IOException::class)
    public fun copyAssetsToLocal(
        context: Context,
        assetsFolder: String,
        dstFolder: String,
        overwrite: Boolean
    ): Boolean {
        var success = true
        // A null listing copies nothing and returns true. An empty folder name lists the assets
        // root, so entries are used without a prefix.
        context.assets.list(assetsFolder)?.run {
            forEach { file ->
                val srcPath = if (assetsFolder.isEmpty()) {
                    file
                } else {
                    "$assetsFolder${File.separator}$file"
                }
                val localPath = "$dstFolder${File.separator}$file"
                val result = copyAssets(context, srcPath, localPath, overwrite)
                // One failed entry makes the result false, but the remaining entries are still
                // copied.
                if (!result) {
                    success = false
                }
            }
        }
        return success
    }

    /**
     * assets目录文件拷贝到本地
     *@param context 上下文
     *@param assetsName assets源文件路径，注意assets下其他目录或子目录需要带前置目录
     *@param dstName 本地文件路径
     *@param overwrite true则会重新拷贝
     *@return 拷贝结果
     */
    @JvmStatic
    public fun copyAssets(
        context: Context,
        assetsName: String,
        dstName: String,
        overwrite: Boolean
    ): Boolean {
        // A failure to open returns false at once. After that, use closes the asset stream whether
        // or not the copy succeeds.
        val assetsStream = try {
            context.assets.open(assetsName)
        } catch (ex: IOException) {
            PluginLog.e(TAG, "copyAssets $assetsName failed. ${ex.message}")
            return false
        }
        return try {
            assetsStream.use { inputStream ->
                copyFile(inputStream, dstName, overwrite)
            }
        } catch (ex: IOException) {
            PluginLog.e(TAG, "copyAssets $assetsName failed. ${ex.message}")
            false
        }
    }

    /**
     *流拷贝文件到指定路径
     *
     *@param inputStream 文件流
     *@param dstFileName 文件路径
     *@param overwrite 是否覆盖原文件，true为覆盖
     */
    @JvmStatic
    public fun copyFile(
        inputStream: InputStream,
        dstFileName: String,
        overwrite: Boolean
    ): Boolean {
        if (dstFileName.isEmpty()) {
            return false
        }
        val file = File(dstFileName)
        // When overwrite is false, an existing file counts as success without being read or
        // compared.
        if (file.exists() && !overwrite) {
            PluginLog.dMask(TAG, "copyFile exists and overwrite = $overwrite. $dstFileName")
            return true
        }

        // The parent directory is the text before the last '/'; for example, /data/x/model.bin
        // gives /data/x, which is created if missing.
        dstFileName.substring(0, dstFileName.lastIndexOf("/"))
            .run {
                val parentFile = File(this)
                if (!parentFile.exists()) {
                    if (!parentFile.mkdirs()) {
                        return false
                    }
                }
            }
        return try {
            FileOutputStream(dstFileName).use { fileOutputStream ->
                val buf = ByteArray(COPY_BUF_SIZE)
                var len: Int
                while (inputStream.read(buf, 0, COPY_BUF_SIZE).also { len = it } != -1) {
                    fileOutputStream.write(buf, 0, len)
                }
                PluginLog.dMask(TAG, "copyFile success. $dstFileName")
            }
            true
        } catch (ex: IOException) {
            PluginLog.eMask(TAG, "copyFile failed: $dstFileName. ${ex.message}")
            // Deleting the partly written target keeps a later call with overwrite false from
            // taking it as a finished copy.
            file.delete()
            return false
        }
    }

    /**
     * 将输入流写入文件
     *
     */
    @JvmStatic
    @Throws(IOException::class)
    public fun createFile(inputStream: InputStream, outFile: File): Boolean {
        var buffer: ByteArray
        // The output file is opened before try, so an open failure propagates as IOException. Read
        // or write errors return false, and finally flushes and closes the file in both cases.
        val fos = FileOutputStream(outFile)

        try {
            buffer = ByteArray(COPY_BUF_SIZE)

            var length: Int
            while (inputStream.read(buffer).also { length = it } != -1) {
                fos.write(buffer, 0, length)
            }
        } catch (e: IOException) {
            return false
        } finally {
            fos.flush()
            fos.close()
        }
        return true
    }

    /**
     * 读取输入流的全部文本
     *
     */
    @JvmStatic
    public fun read(input: InputStream): String {
        // Lines are joined without their line breaks. An IOException midway returns the text read
        // so far.
        val sb = StringBuilder()
        val br = BufferedReader(InputStreamReader(input))
        try {
            while (true) {
                val line = br.readLine() ?: break
                sb.append(line)
            }
        } catch (e: IOException) {
            PluginLog.e(TAG, "read failed! $e")
        }
        return sb.toString()
    }

    /**
     * 拷贝文件到目标路径，deleteAfterCopy 为 true 时拷贝成功后删除源文件
     *
     */
    @JvmStatic
    public fun copyFile(srcFile: File, destFile: File, deleteAfterCopy: Boolean): Boolean {
        return try {
            FileInputStream(srcFile).use { fileInput ->
                fileInput.channel.use { source ->
                    FileOutputStream(destFile).use { fileOutputStream ->
                        fileOutputStream.channel.use { destination ->
                            val size = srcFile.length()
                            // A 10 MB file uses transferTo. A file of exactly 5,242,880 bytes, or
                            // one of 1 GB or more, goes through the 8192-byte buffer.
                            if (size >= (NIO_TRANSFER_SIZE_THRESHOLD + 1).toLong() && size < NIO_TRANSFER_SIZE_MAX_THRESHOLD) {
                                // For files larger than 5MB and smaller than 1GB, use transferTo
                                source.transferTo(0, source.size(), destination)
                            } else {
                                // Otherwise copy through a buffer
                                val buffer = ByteBuffer.allocate(COPY_BUF_SIZE)
                                while (source.read(buffer) != -1) {
                                    // flip exposes the bytes just read for writing, and clear
                                    // resets the buffer for the next read.
                                    buffer.flip()
                                    destination.write(buffer)
                                    buffer.clear()
                                }
                            }
                        }
                    }
                }
            }
            // The source is deleted only after all channels are closed without an IOException, and
            // the delete result is not checked.
            if (deleteAfterCopy) {
                srcFile.delete()
            }
            true
        } catch (e: IOException) {
            false
        }
    }
}
