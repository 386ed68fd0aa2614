/*
 * Saves a scan image as a single JPEG in a ScanEngine folder under the public Pictures directory,
 * then asks the media scanner to index it. The image comes either from a Bitmap placed on a white
 * padded background, or from an NV21 byte buffer that is widened, rotated and JPEG-encoded. After
 * each successful write the file's MD5 is kept in companion state. checkFileMD5 later confirms
 * that the newest image in MediaStore is this temp file and that its content hash still matches.
 * Both save methods set the shared start time for the step timing logs, and they must run before
 * checkFileMD5 can succeed.
 */
package com.oplus.scanengine.common.utils

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.YuvImage
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import com.oplus.scanengine.common.data.ByteArrayEntity

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest

import kotlin.math.min

class FileUtils {
    companion object {

        private const val TAG = "FileUtils"
        /**
         * Every save overwrites this one name, so only the latest image is kept on disk.
         */
        private const val PIC_NAME = "temp.jpg"
        private const val PIC_FOLDER_NAME = "ScanEngine"
        /**
         * Hex MD5 of the temp file taken after the last successful save; checkFileMD5 compares a
         * fresh hash against it.
         */
        private var fileMD5: String = ""
        /**
         * Read buffer size for hashing, 8192 bytes.
         */
        private const val SIZE = 8 * 1024
        /**
         * Wall-clock time at the start of the last save; the step logs print elapsed milliseconds
         * from it.
         */
        private var currentDate: Long = 0

        /**
         * Creates Pictures and then Pictures/ScanEngine if they are absent, and returns the
         * latter. makeDir only logs, so a failed mkdirs still returns the File and the later write
         * is what fails.
         */
        private fun buildTempPicFolder(): File {
            val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            makeDir(path)
            val folder = File(path, PIC_FOLDER_NAME)
            makeDir(folder)
            return folder
        }

        /**
         * Below API 33, read and write external storage must both be granted; from API 33 only
         * READ_MEDIA_IMAGES is checked. all is true only if every listed permission is granted.
         */
        private fun checkPermissionGranted(context: Context): Boolean {
            val permissions = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            } else {
                arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
            }
            return permissions.all {
                context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
            }
        }

        /**
         * Streams the temp file through MD5 in SIZE chunks, and any failure, such as a missing
         * file, is logged and yields an empty string. BigInteger with signum 1 reads the digest as
         * positive and toString(16) omits leading zeros, so the result can be shorter than 32
         * characters; stored and compared values share this form.
         */
        private fun getMd5(): String {
            try {
                val buffer = ByteArray(SIZE)
                val digest: MessageDigest =
                    MessageDigest.getInstance("MD5")
                val file = File(buildTempPicFolder(), PIC_NAME)
                val fis = FileInputStream(file)
                var len: Int
                while (fis.read(buffer).also { len = it } != -1) {
                    digest.update(buffer, 0, len)
                }
                fis.close()
                val digestByte = digest.digest()
                val writeHex = BigInteger(1, digestByte).toString(16)
                return writeHex
            } catch (e: Exception) {
                LogUtils.e(TAG, "getMd5 error!! " + e.message)
            }
            return ""
        }

        private fun makeDir(dir: File) {
            if (!dir.exists()) {
                if (dir.mkdirs()) {
                    LogUtils.d(TAG, "create dir successed : " + dir.name)
                }
            }
        }

        /**
         * 透明背景变成白色
         */
        fun bg2WhiteBitmap(bitmap: Bitmap): Bitmap {
            // Pads by a third of the shorter side. For 300x600 the rate is 2.0, outside 0.8..1.2,
            // so padding is 100 and the target is 400x700. For 300x330 the rate is 1.1 and the
            // target is a 400x400 square. The source is drawn at padding/2 = 50 on each axis.
            val sourceWidth = bitmap.width
            val sourceHeight = bitmap.height
            val rate = (sourceHeight * 1.0f / sourceWidth)
            val targetWidth: Int
            val targetHeight: Int
            val smaller = min(sourceWidth, sourceHeight)
            val padding = smaller / 3
            if (rate < 0.8 || rate > 1.2) {
                targetWidth = sourceWidth + padding
                targetHeight = sourceHeight + padding
            } else {
                targetWidth = smaller + padding
                targetHeight = targetWidth
            }
            val newbmp = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
            val cv = Canvas(newbmp)
            val paint = Paint()

            paint.isAntiAlias = true
            // Starts fully transparent, so the only opaque pixels afterwards are those of the
            // source.
            cv.drawARGB(0, 0, 0, 0)

            paint.color = Color.WHITE
            cv.drawBitmap(bitmap, (padding / 2).toFloat(), (padding / 2.0).toFloat(), paint)
            // With DST_ATOP and an opaque white rectangle, pixels already drawn stay on top and
            // white fills wherever they are transparent, which turns the padding and any
            // transparent areas white.
            paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.DST_ATOP))
            cv.drawRect(0.toFloat(), 0.toFloat(), targetWidth.toFloat(), targetHeight.toFloat(), paint)
            // The input is handed to recycleBitmap once drawn; the result is the newly created
            // bitmap.
            bitmap.recycleBitmap()
            return newbmp
        }

        /**
         * 检测当前图片的MD5是否和temp文件相同
         */
        fun checkFileMD5(context: Context?): Boolean {
            // A null context gives false without touching storage.
            if (context == null) {
                LogUtils.e(TAG, "context is null")
                return false
            }
            LogUtils.d(TAG, "accessibility ,step 4 checkFileMD5," + (System.currentTimeMillis() - currentDate))
            // Path of the most recently modified image in MediaStore, or an empty string if the
            // query fails.
            val path = firstInAllPicture(context.applicationContext)
            val targetPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString(
            ) + "/" + PIC_FOLDER_NAME + "/" + PIC_NAME
            LogUtils.d(TAG, "path = $path, targetPath = $targetPath")
            LogUtils.d(TAG, "accessibility ,step 5 firstInAllPicture," + (System.currentTimeMillis() - currentDate))

            val md5 = getMd5()
            LogUtils.d(TAG, "accessibility ,step 6 get Md5 ," + (System.currentTimeMillis() - currentDate))
            LogUtils.d(TAG, "fileMD5 = $fileMD5, md5 = $md5")
            // True only when the newest MediaStore entry is exactly the temp file path and its
            // content hash equals the one stored after the last write.
            if (targetPath == path && fileMD5 == md5) {
                LogUtils.d(TAG, "accessibility ,step 7 checkFileMD5 successful," + (System.currentTimeMillis() - currentDate))
                return true
            }
            return false
        }

        fun deleteAllTempPic(context: Context) {
            // Without the storage permissions nothing is deleted.
            if (!checkPermissionGranted(context)) {
                LogUtils.d(TAG, "deleteAllTempPic: no permission, return")
                return
            }

            val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            if (!path.exists()) {
                LogUtils.d(TAG, "deleteAllTempPic: success1")
                return
            }
            val folder = File(path, PIC_FOLDER_NAME)
            if (!folder.exists()) {
                LogUtils.d(TAG, "deleteAllTempPic: success2")
                return
            }
            // listFiles returns null if the folder is not a directory or on an I/O error. Only
            // direct children are deleted, and folder.delete succeeds only once the directory is
            // empty.
            val wasDeleted = folder.listFiles()
            wasDeleted?.forEach {
                it.delete()
            }
            folder.delete()
            LogUtils.d(TAG, "deleteAllTempPic: success3")
        }

        /**
         * Declared because flush and close in finally can throw past the catch.
         */
        @Throws(IOException::class)
        fun saveBitmapLocal(context: Context, bitmap: Bitmap): Boolean {
            var fileOutputStream: FileOutputStream? = null
            if (!checkPermissionGranted(context)) {
                LogUtils.d(TAG, "saveBitmapLocal: no permission, return")
                LogUtils.d(TAG, "saveBitmapLocal: end")
                return false
            }
            try {
                // Resets the timing baseline for this save's step logs and the check that follows.
                currentDate = System.currentTimeMillis()
                LogUtils.d(TAG, "accessibility ,step 1 start save pic," + (System.currentTimeMillis() - currentDate))
                val file = File(buildTempPicFolder(), PIC_NAME)
                if (!file.exists()) {
                    val wasCreated = file.createNewFile()
                    LogUtils.d(TAG, if (wasCreated) "accessibility temp createNewFile successed" else "accessibility temp createNewFile failed")
                }
                // Opening the stream truncates an existing temp file, so its content is replaced.
                fileOutputStream = FileOutputStream(file)
                val originBitmap = bitmap
                val newBitmap= bg2WhiteBitmap(originBitmap)
                LogUtils.d(TAG, "newBitmap: " + newBitmap.width + ", " + newBitmap.height)

                // JPEG at quality 100. saveMd5 runs only when encoding succeeds, so a failed write
                // keeps the previous hash.
                val result = newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
                if (result) {
                    saveMd5()
                    LogUtils.d(TAG, "saveBitmapLocal: success")
                }
                newBitmap.recycleBitmap()
                // Sent whether or not compress succeeded. It asks the media scanner to index the
                // file so that MediaStore queries such as firstInAllPicture can list it.
                val scannerSendBroadcast = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file))
                context.sendBroadcast(scannerSendBroadcast)
                return result
            } catch (e: Exception) {
                LogUtils.e(TAG, "saveBitmapLocal error = " + e.message)
            } finally {
                fileOutputStream?.flush()
                fileOutputStream?.close()
                LogUtils.d(TAG, "saveBitmapLocal: end")
            }
            // Reached only after an exception was caught.
            return false
        }

        @Throws(IOException::class)
        fun saveByteArrayLocal(context: Context, imgEntity: ByteArrayEntity): Boolean {
            var fileOutputStream: FileOutputStream? = null
            if (!checkPermissionGranted(context)) {
                LogUtils.d(TAG, "saveByteArrayLocal: no permission, return")
                LogUtils.d(TAG, "saveByteArrayLocal end!!!")
                return false
            }
            try {
                currentDate = System.currentTimeMillis()
                LogUtils.d(TAG, "accessibility ,step 1 start save pic," + (System.currentTimeMillis() - currentDate))
                val file = File(buildTempPicFolder(), PIC_NAME)
                if (!file.exists()) {
                    val wasCreated = file.createNewFile()
                    LogUtils.d(TAG, if (wasCreated) "accessibility temp createNewFile successed" else "accessibility temp createNewFile failed")
                }

                fileOutputStream = FileOutputStream(file)

                //1、补大背景
                val width = imgEntity.width
                var height = imgEntity.height
                val rate = (height * 1.0f / width)
                val smaller = min(width, height)
                val padding = smaller / 3
                // With 500x480, smaller is 480 and padding is 160, and the rate 0.96 is in range,
                // so 480+160-500 = 140 is used. With 640x480 the rate 0.75 is out of range, so
                // padding 160 is used directly. A 480x480 frame also gives 160.
                height = smaller + padding - width

                //长宽比不在0.8~1.2内时，要补长/宽
                height = if (rate < 0.8 || rate > 1.2) {
                    padding
                } else {
                    height
                }

                // The computed amount is passed as both size arguments; every later dimension
                // comes from the returned entity.
                val widenByteArray = ByteArrayUtil.widenByteArray(imgEntity, height, height)

                //2、顺时针旋转90度
                val newByteArray = ByteArrayUtil.rotationByteArray90(
                    widenByteArray.byteArray,
                    widenByteArray.width,
                    widenByteArray.height
                )

                //3、byteArray yuv 转 jpg
                val yuvImage = YuvImage(
                    newByteArray, ImageFormat.NV21, widenByteArray.width,
                    widenByteArray.height, null
                )
                // Encodes the whole frame at quality 100 into the temp file, and the hash is
                // stored only on success, as in saveBitmapLocal.
                val result = yuvImage.compressToJpeg(
                    Rect(0, 0, widenByteArray.width, widenByteArray.height), 100,
                    fileOutputStream
                )
                if (result) {
                    saveMd5()
                    LogUtils.d(TAG, "saveByteArrayLocal: success")
                }
                val scannerSendBroadcast = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file))
                context.sendBroadcast(scannerSendBroadcast)
                return result
            } catch (e: java.lang.Exception) {
                LogUtils.e(TAG, "saveByteArrayLocal error = " + e.message)
            } finally {
                fileOutputStream?.flush()
                fileOutputStream?.close()
                LogUtils.d(TAG, "saveByteArrayLocal end!!!")
            }
            return false
        }

        /**
         * Reads the written file back from disk to hash it, so it must follow the compress call.
         */
        private fun saveMd5() {
            val saveMd5Time = System.currentTimeMillis()
            LogUtils.d(TAG, "accessibility ,step 2 save md5," + (saveMd5Time - currentDate))
            fileMD5 = getMd5()
            LogUtils.d(TAG, "getMd5:$fileMD5")
            LogUtils.d(TAG, "accessibility ,step 3 saved md5," + (System.currentTimeMillis() - currentDate))
        }

        @SuppressLint("Range")
        fun firstInAllPicture(context: Context): String {
            var path = ""
            try {
                val resolver: ContentResolver = context.applicationContext.contentResolver
                // Sorted newest first by date_modified, and a null cursor returns an empty string.
                val cursor: Cursor = resolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null,
                    null,
                    null,
                    "date_modified desc",
                ) ?: return ""
                // use closes the cursor on every path, including the early return when there are
                // no rows.
                cursor.use {
                    if (!cursor.moveToNext()) {
                        return path
                    }
                    // The DATA column holds the file path. getColumnIndexOrThrow throws if the
                    // column is absent, and the catch below then returns an empty string.
                    path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
                    LogUtils.d(TAG, "GetImagesPath: path = $path")
                }
            } catch (e: Exception) {
                path = ""
                e.printStackTrace()
                LogUtils.e(TAG, "GetImagesPath error = $e")
            }
            return path
        }
    }

}
