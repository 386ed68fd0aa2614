package com.oplus.scanengine.detector

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.os.Environment
import com.oplus.scanengine.common.data.ByteArrayEntity
import com.oplus.scanengine.common.data.DetectData
import com.oplus.scanengine.common.settings.DetectSettings
import com.oplus.scanengine.common.utils.LogUtils
import com.oplus.scanengine.detect.AlgorithmDetector
import com.oplus.scanengine.detect.BBox
import java.io.File
import java.io.FileOutputStream

internal class DetectManager private constructor() {

    companion object {
        const val TAG = "DetectImage"
        private var codeDetector: AlgorithmDetector? = null
        private var instance: DetectManager? = null
        private var lastData: IntArray? = null
        private var pathLoaded = false

        @JvmOverloads
        @JvmStatic
        fun get(context: Context, modelPath: String? = null): DetectManager? {
            if (instance == null) {
                LogUtils.d(TAG, "codeDetector init ")

                instance = DetectManager()
                codeDetector = AlgorithmDetector()
                val trackMode = DetectSettings.trackMode
                val detectModelType = DetectSettings.detectModelType

                var result = false
                if (!modelPath.isNullOrEmpty()) {
                    result = codeDetector!!.initCodeDetectorByPath(modelPath, trackMode)
                    LogUtils.d(TAG, "codeDetector init by path result. $result")
                }
                pathLoaded = result

                // 尝试通过assets初始化
                if (!result && !codeDetector!!.initCodeDetector(context.assets, detectModelType, trackMode)) {
                    instance = null
                    codeDetector = null
                    LogUtils.d(TAG, "codeDetector init  fail")
                }
            } else if (!pathLoaded && !modelPath.isNullOrEmpty()) {
                val detector = AlgorithmDetector()
                if (detector.initCodeDetectorByPath(modelPath, DetectSettings.trackMode)) {
                    codeDetector?.clearCodeDetector()
                    codeDetector = detector
                    pathLoaded = true
                }
                LogUtils.d(TAG, "codeDetector reinit by path result. $pathLoaded")
            }
            return instance
        }

        fun clear() {
            codeDetector?.clearCodeDetector()
        }
    }

    var currentTime = 0L

    // 计算两张图片的相似度
    private fun byteSimilarity(bufferA: IntArray?, bufferB: IntArray): Float {
        if (bufferA == null)
            return 0f

        val len = bufferB.size
        var similarityCount = 0

        // 如果相同位置上的值相差 10%，认为相似
        for (i in 0 until len) {
            val prop = bufferA[i] * 1.0f / bufferB[i]
            if (prop in 0.9..1.1)
                similarityCount++
        }
        // 相似度
        val similarity = similarityCount * 1.0f / (bufferA.size * 1.0f)
        LogUtils.d(TAG, "Similarity ：$similarity")
        return similarity
    }

    // 相似度超过65%，则返回true
    private fun checkSimilarity(bytes: ByteArray): Boolean {
        LogUtils.d(TAG, "start checkSimilarity")

        if (lastData == null) {
            return false
        }
        val newData = oneHundredDivided(bytes)
        val similarity = byteSimilarity(lastData, newData)

        //更新记录的上次相关数据
        lastData = newData

        if (similarity > 0.65) {
            LogUtils.d(TAG, "Similarity is above 65%")
            return true
        }

        return false
    }

    // 以100分量化速度优先
    private fun oneHundredDivided(input: ByteArray): IntArray {
        val step = input.size / 100
        val result = IntArray(100)
        for (i in 0 until 100) {
            var count = 0
            for (j in i * step until (i + 1) * step) {
                count += input[j]
            }
            result[i] = count
        }
        return result
    }

    private fun parseBBoxes(bitmap: Bitmap?, srcData: ByteArrayEntity?, w: Int, h: Int, bBoxes: Array<BBox>): ArrayList<DetectData>? {
        val result = ArrayList<DetectData>()
        for (bb in bBoxes) {
            LogUtils.d(TAG,
                    StringBuilder("BBox  ").append(bb.x1).append(' ').append(bb.y1)
                            .append(' ').append(bb.x2).append(' ').append(bb.y2)
                            .append(' ').append(bb.label).append(' ').append(bb.score).toString()
            )
            val rect = Rect(bb.x1, bb.y1, bb.x2 + 1, bb.y2 + 1)
            result.add(DetectData(srcData, bitmap, rect, bb.label, bb.score))
        }

        if (result.size > 0) return result
        return null
    }

    private fun savePic(bitmap: Bitmap?) {

        Thread {
            val tmp = System.currentTimeMillis()
            if (tmp - currentTime < 1000) {
                return@Thread
            }
            currentTime = tmp
            if (bitmap == null) return@Thread
            @Suppress("DEPRECATION") val saveDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).path + "/test/scan")
            if (!saveDir.exists()) {
                saveDir.mkdirs()
            }
            try {
                val file = File(saveDir.path + "/" + System.currentTimeMillis() + ".jpg")
                if (file.exists()) {
                    file.delete()
                }
                FileOutputStream(file).use { fos ->
                    val isSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                    if (isSuccess) {
                        fos.flush()
                        fos.close()
                        LogUtils.d(TAG, "saveToLocal: 保存成功")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    fun detectImageByBitmap(bitmap: Bitmap): ArrayList<DetectData>? {
        LogUtils.d(TAG, "start detectImageByBitmap")

        val trackMode = DetectSettings.cropDetectMode
        if (bitmap.isRecycled) {
            LogUtils.e(TAG, "bitmap isRecycled")
            return null
        }
        val resultBoxes: Array<BBox> = codeDetector!!.codeDetectByBitmap(bitmap, trackMode)

        LogUtils.d(TAG, "codeDetectByBitmap  success ; boxes size = " + resultBoxes.size)
        return parseBBoxes(bitmap, null, bitmap.width, bitmap.height, resultBoxes)
    }

    fun detectImageByByteArray(context: Context, bytes: ByteArray, width: Int, height: Int): ArrayList<DetectData>? {
        LogUtils.d(TAG, "start detectImageByByteArray")

        val preDetect = DetectSettings.preDetectMode
        val trackMode = DetectSettings.cropDetectMode

        if (bytes.isEmpty()) {
            return null
        }

        val resultBoxes: Array<BBox> = codeDetector!!.codeDetectByBytes(bytes, width, height, trackMode, preDetect)
                ?: return null

        val rawData = ByteArrayEntity(bytes, width, height)
        return parseBBoxes(null, rawData, width, height, resultBoxes)
    }

    fun detectImageByByteArrayWithTrack(context: Context, bytes: ByteArray, width: Int, height: Int, point: Point, forceDetect: Boolean): ArrayList<DetectData>? {
        LogUtils.d(TAG, "start detectImageByByteArray")

        val preDetect = DetectSettings.preDetectMode
        val trackMode = DetectSettings.cropDetectMode

        if (!forceDetect && checkSimilarity(bytes)) return null

        val resultBoxes: Array<BBox>? = if (bytes.isNotEmpty()) {
            codeDetector!!.codeDetectByBytesWithTrack(bytes, width, height, trackMode, preDetect, point.x, point.y, forceDetect)
        } else {
            null
        }

        var result: ArrayList<DetectData>? = null
        if (resultBoxes != null) {
            val rawData = ByteArrayEntity(bytes, width, height)
            result = parseBBoxes(null, rawData, width, height, resultBoxes)
        }

        LogUtils.d(TAG, "start detectImageByByteArray data:" + result?.size)
        if (result == null || result.isEmpty()) {
            //后续检测
            LogUtils.d(TAG, "set lastData null")

            lastData = null
        } else if (lastData == null) {
            LogUtils.d(TAG, "set lastData")
            lastData = oneHundredDivided(bytes)
        }
        LogUtils.d(TAG, "lastData: ${lastData?.size}")
        return result
    }
}
