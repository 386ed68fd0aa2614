/*
 * Crops, rotates, pads, inverts and fingerprints NV21 frames held as raw byte arrays. Crops and
 * widens first pick a layout from the ratio of buffer size to pixel count: about 1.5 means a
 * half-height interleaved chroma plane, and about 2.0 means a full-height one. cropByteArray maps
 * a rectangle through rotationRect before cropping, and widenByteArray pads a frame on every side;
 * both give an entity's height as the row length of its buffer. oneHundredDivided reduces a buffer
 * to 100 bucket sums that byteSimilarity compares.
 */
package com.oplus.scanengine.common.utils

import android.graphics.Rect
import com.oplus.scanengine.common.data.ByteArrayEntity

object ByteArrayUtil {
    const val TAG = "ByteArrayUtil"

    /**
     * Maps a rectangle given in an upright view, where imageWidth is the view width, into the
     * buffer, which lies a quarter turn away: view y becomes buffer x, and view x is mirrored into
     * buffer y. Origins round down and far edges round up to even, so chroma pairs stay aligned.
     * Example: (10,21,110,61) with imageWidth 480 gives (20,370,60,470).
     */
    private fun rotationRect(rect: Rect, imageWidth: Int, imageHeight: Int): Rect {
        val left = rect.top.let { it - it % 2 }
        val top = (imageWidth - rect.right).let { it - it % 2 }
        val right = rect.height().let { it + left }.let { it + it % 2 }
        val bottom = rect.width().let { it + top }.let { it + it % 2 }
        return Rect(left, top, right, bottom)
    }

    /**
     * 计算统计相似度并判断是否匹配
     *
     * @return 是否匹配
     */
    fun byteSimilarity(b1: IntArray, b2: IntArray): Boolean {
        // Arrays of different length cannot be compared bucket by bucket, so they never match.
        if (b1.size != b2.size) {
            LogUtils.e(TAG, " size error")
            return false
        }
        var count = 0
        for (i in b2.indices) {
            // A zero divisor yields infinity or NaN, both outside the range, so that bucket does
            // not count.
            val rat = b1[i] * 1.0f / b2[i]
            if (rat in 0.9..1.1) {
                count++
            }
        }
        // Example: 70 of 100 buckets within 10% gives 0.7, a match; exactly 65 gives 0.65, which
        // is not above the threshold. Empty arrays give 0/0, which is NaN, and so no match.
        val rat = count * 1.0f / (b1.size * 1.0f)
        LogUtils.d(TAG, "Similarity ：$rat")
        if (rat > 0.65) {
            LogUtils.d(TAG, "Similarity is above 65%")
            return true
        }
        return false
    }

    /**
     * 颜色取反
     */
    fun colorInversion(bytes: ByteArray, width: Int, height: Int): ByteArray {
        LogUtils.d(
            TAG,
            "colorInversion :" + bytes.size + "  " + width + "  " + height + "  "
        )
        if (height <= 0) {
            return bytes
        }
        // Only the first width*height bytes, the luma plane of an NV21 frame, are inverted; chroma
        // is untouched, and the input array itself is changed and returned.
        for (y in 0 until height) {
            for (x in 0 until width) {
                val pos = y * width + x // 长度*y（行）+x（列）
                // Subtracting the signed byte and truncating works modulo 256: unsigned 200,
                // stored as -56, gives 311, which truncates to 55.
                bytes[pos] = (255 - bytes[pos]).toByte()
            }
        }
        return bytes
    }

    /**
     * NV21的旋转和裁剪
     */
    fun cropByteArray(entity: ByteArrayEntity, cropRect: Rect): ByteArrayEntity? {
        LogUtils.d(
            TAG,
            "start cropNV21 " + entity.byteArray.size
        )
        // The crop runs in buffer coordinates, so the rectangle is rotated first, and the buffer
        // row length passed on is entity.height.
        val rect = rotationRect(cropRect, entity.width, entity.height)
        val orig = entity.byteArray
        val dst = cropNV21(orig, entity.height, entity.width, rect)
        return if (dst == null) {
            LogUtils.e(
                TAG,
                "cropNV21 error!!"
            )
            null
        } else {
            // Dimensions are passed as buffer height, then row length, the same pairing that
            // cropNV21 was given from entity.width and entity.height.
            ByteArrayEntity(dst, rect.height(), rect.width())
        }
    }

    /**
     * NV21 裁剪
     */
    fun cropNV21(
        bytes: ByteArray,
        width: Int,
        height: Int,
        rect: Rect
    ): ByteArray? { //根据面积判断 是 4:2 还是 3:2
        // Example: a 640x480 frame of 460800 bytes gives 1.5 and the 3:2 path, while 614400 bytes
        // gives 2.0 and the 4:2 path. Below 1, or from 2.5 up, no layout fits and null is
        // returned.
        val scale = bytes.size * 1.0f / width / height
        LogUtils.d(
            TAG,
            "cropNV21 -> scale:  " + scale + " "
        )
        return if (scale < 1.0f) {
            null
        } else if (scale < 1.75) {
            LogUtils.d(
                TAG,
                "ues cropNV21By3_2"
            )
            cropNV21By3_2(bytes, width, height, rect)
        } else if (scale < 2.5) {
            LogUtils.d(
                TAG,
                "ues cropNV21By4_2"
            )
            cropNV21By4_2(bytes, width, height, rect)
        } else {
            null
        }
    }

    /**
     * NV21（YUV420SP）格式文件 裁剪
     * (YUV420P 属于：其存储空间：y所有数据 + u所有数据 +v所有数据)
     * (NV12(YUV420SP) 属于：其存储空间：y所有数据 + u v交替存 数据   缺点：需要拆分，无法抽取整个帧的uv数据，无法直接使用U V分量的帧数据)
     */
    fun cropNV21By3_2(
        bytes: ByteArray,
        width: Int,  // 长度
        height: Int,
        rect: Rect
    ): ByteArray? {
        val cropW = rect.width()
        val cropH = rect.height()
        val startX = rect.left
        val startY = rect.top
        LogUtils.d(
            TAG,
            "orig :" + bytes.size + "  " + width + "  " + height + "  "
        )
        LogUtils.d(
            TAG,
            "cropNV21 :$cropW  $cropH  $startX  $startY"
        )
        // Only the far edges are checked against the frame; a crop that spills past the frame
        // gives null rather than a partial copy.
        if ((startX + cropW > width) or (startY + cropH > height)) {
            LogUtils.e(
                TAG,
                "size error!!"
            )
            return null
        }
        // A crop covering the whole frame returns the same array instance, not a copy, so later
        // writes to the result also change the input.
        return if ((width == cropW) && (height == cropH) && (startX == 0) && (startY == 0)) {
            LogUtils.d(
                TAG,
                "return origin bytes"
            )
            bytes
        } else {
            // The output holds cropW*cropH luma bytes followed by cropH/2 rows of cropW
            // interleaved chroma bytes; for example, a 4x4 crop gives 16 + 8 = 24 bytes.
            val squareLength = cropW * cropH
            val cropBytes = ByteArray(squareLength*3/2)
            LogUtils.d(
                TAG,
                "cropBytes bytes :" + cropBytes.size
            )
            for (i in 0 until cropH) {
                for (j in 0 until cropW) {
                    cropBytes[cropW * i + j] = bytes[width * (startY + i) + (startX + j)]
                }
            }
            // Each chroma row serves two luma rows, so the source chroma row is startY/2 + i. The
            // column index is reused unchanged because each row holds cropW/2 V/U pairs in cropW
            // bytes, which stay paired only when startX is even.
            val x = cropH / 2 //v + u
            for (i in 0 until x) {
                for (j in 0 until cropW) {
                    cropBytes[cropW * i + squareLength + j] =
                        bytes[width * height + width * (startY / 2 + i) + (startX + j)]
                }
            }
            cropBytes //y + uv
        }
    }

    fun cropNV21By4_2(
        bytes: ByteArray,
        width: Int,  // 长度
        height: Int,
        rect: Rect
    ): ByteArray? {
        val cropW = rect.width()
        val cropH = rect.height()
        val startX = rect.left
        val startY = rect.top
        LogUtils.d(
            TAG,
            "orig :" + bytes.size + "  " + width + "  " + height + "  "
        )
        LogUtils.d(
            TAG,
            "cropNV21 :$cropW  $cropH  $startX  $startY"
        )
        if ((startX + cropW > width) or (startY + cropH > height)) {
            LogUtils.e(
                TAG,
                "size error!!"
            )
            return null
        }
        return if ((width == cropW) && (height == cropH) && (startX == 0) && (startY == 0)) {
            LogUtils.d(
                TAG,
                "return origin bytes"
            )
            bytes
        } else {
            val squareLength = cropW * cropH
            // In this layout the chroma plane has one row per luma row, so it is as large as the
            // luma plane and the output is twice cropW*cropH.
            val cropBytes = ByteArray(squareLength * 2)
            LogUtils.d(
                TAG,
                "cropBytes bytes :" + cropBytes.size
            )
            for (i in 0 until cropH) {
                for (j in 0 until cropW) {
                    cropBytes[cropW * i + j] = bytes[width * (startY + i) + (startX + j)]
                }
            }
            // Chroma rows are read at startY + i without halving, matching the full-height plane.
            for (i in 0 until cropH) {
                for (j in 0 until cropW) {
                    cropBytes[cropW * i + squareLength + j] =
                        bytes[width * height + width * (startY + i) + (startX + j)]
                }
            }
            cropBytes //y + uv
        }
    }

    /**
     * 百分比切割 用于同一图片相似度是否相同
     */
    fun oneHundredDivided(input: ByteArray): IntArray {
        // Bytes past 100*length are ignored: 250 bytes give buckets of 2 and sum only the first
        // 200. Fewer than 100 bytes give length 0 and all-zero sums.
        val length = input.size / 100
        val ints = IntArray(100)
        for (i in 0..99) {
            val start = i * length
            val end = (i + 1) * length
            var count = 0
            for (j in start until end) {
                // toInt keeps the byte's sign, so each value adds -128..127 and a sum can be
                // negative.
                count += input[j].toInt()
            }
            ints[i] = count
        }
        return ints
    }

    /**
     * NV21顺时针90度
     * @param bytes 待变化数组
     * @param h1 高度
     * @param w1 宽度
     * @return 变换的数组
     */
    //NV21转顺时针90度数组
    fun rotationByteArray90(bytes: ByteArray, h1: Int, w1: Int): ByteArray {
        //记录顺时针90变换前的宽
        val oldW: Int = w1 + (w1 % 2)
        // Odd sides are rounded up to even, both for the stride used to read the input and for the
        // output size, so a 5x3 frame is handled as 6x4.
        val oldH: Int = h1 + (h1 % 2)
        //记录结果
        val buffer = ByteArray(oldW * oldH * 3 / 2)

        //求Y分量
        //先按旋转前宽度遍历
        for (i in 0 until oldW) {
            for (j in 0 until oldH) {
                //求坐标映射
                val newX: Int = oldH - j - 1
                val newY: Int = i
                //赋值Y分量
                buffer[newY * oldH + newX] = bytes[j * oldW + i]
            }
        }
        //坐标映射后尺寸变化，宽=旧的高,高=旧的宽
        //把旧的宽高分别转换为偶数
        val newWidth = oldH
        val newHeight = oldW

        //开始求U、V分量
        //UV数组起始偏移
        val offsetUV = newWidth * newHeight

        for (i in 0 until oldH / 2) {//遍历旋转前高/2
            for (j in 0 until oldW step 2) {//遍历旋转前宽,每次变化2
                //UV分量坐标映射
                val newUVX: Int = (oldH / 2 - i - 1)
                // j is even, so j*oldH/2 is exactly output chroma row j/2 times its stride oldH.
                val newUVY: Int = j * oldH / 2
                val oldUVIndex: Int = j + i * oldW
                // V and U move together as a pair, keeping their order; the pair index newUVX is
                // doubled to give a byte offset.
                buffer[offsetUV + newUVY + newUVX * 2] = bytes[offsetUV + oldUVIndex]
                buffer[offsetUV + newUVY + newUVX * 2 + 1] = bytes[offsetUV + oldUVIndex + 1]
            }
        }
        return buffer
    }

    /**
     * 使NV21从中心点宽高扩大
     * @param entity 原始帧
     * @param addW 宽度添加数量
     * @param addH 高度添加数量
     * @return 扩充后的帧
     */
    fun widenByteArray(entity: ByteArrayEntity, addW: Int, addH: Int): ByteArrayEntity {
        LogUtils.d(
            TAG,
            "start widenByteArray "
                    + entity.width
                    + ", " + entity.height
        )
        LogUtils.d(TAG, "addW $addW, addH $addH")
        try {
            val orig = entity.byteArray
            // Frame sides round down to even, and each padding amount rounds up to even and is
            // added on both sides. Example: 100x60 with addW 5 and addH 3 gives wideWidth 112,
            // wideHeight 68 and bound (4,6,64,106).
            val width: Int = entity.width - entity.width % 2
            val height: Int = entity.height - entity.height % 2
            //记录结果
            val wideWidth: Int = width + (addW + addW % 2) * 2
            val wideHeight: Int = height + (addH + addH % 2) * 2
            // The widened frame is wideHeight bytes per row, with the source placed at column
            // addH, row addW, each rounded up to even.
            val bound = Rect(
                addH + addH % 2,
                addW + addW % 2,
                addH + addH % 2 + height,
                addW + addW % 2 + width
            )
            // widenNV21 is given wideHeight as its row length, the same height-as-row-length
            // pairing that cropByteArray uses.
            val dst = widenNV21(orig, wideHeight, wideWidth, bound)
            dst?.let {
                return ByteArrayEntity(it, wideWidth, wideHeight)
            }
        } catch (e: Exception) {
            LogUtils.e(
                TAG,
                "widenByteArray error: " + e.message
            )
        }
        // Any failure, whether a null from widenNV21 or an exception, hands back the unchanged
        // input entity, so callers see no error beyond the log.
        return entity
    }

    fun widenNV21(
        bytes: ByteArray,
        width: Int,
        height: Int,
        rect: Rect
    ): ByteArray? { //根据面积判断 是 4:2 还是 3:2
        // Unlike in cropNV21, the ratio uses the source size held in rect, since bytes is the
        // unpadded frame.
        val scale = bytes.size * 1.0f / rect.width() / rect.height()
        LogUtils.d("ByteArrayUtil", "widenNV21 -> scale:  " + scale + " ")
        // Only the 3:2 layout produces a widened buffer; every other ratio returns null, which
        // widenByteArray turns into the unchanged entity.
        return if (scale < 1.0f) {
            null
        } else if (scale < 1.75) {
            LogUtils.d("ByteArrayUtil", "ues widenNV21By3_2")
            widenNV21By3_2(bytes, width, height, rect)
        } else if (scale < 2.5) {
            LogUtils.d("ByteArrayUtil", "ues widenNV21By4_2")
            null
        } else {
            null
        }
    }

    /**
     * [YYYY]
     * [YYYY]
     * [UV UV]
     * @param bytes 原图像
     * @param width 高分辨率 宽度
     * @param height 高分辨率 高度
     * @param rect 扩大到高分辨率的坐标
     * @return 扩充好的图像
     */
    fun widenNV21By3_2(
        bytes: ByteArray,
        width: Int,
        height: Int,
        rect: Rect
    ): ByteArray {
        val cropW = rect.width()
        val cropH = rect.height()
        val startX = rect.left
        val startY = rect.top
        val endX = rect.right
        val endY = rect.bottom
        LogUtils.d(
            "ByteArrayUtil",
            "orig :" + bytes.size + "  " + rect.width() + "  " + rect.height() + "  "
        )
        LogUtils.d("ByteArrayUtil", "widenNV21 :$width  $height  ")

        val lengthLightLEVEL = width
        // The output has the 3:2 layout at the padded size: width*height luma bytes, then height/2
        // rows of interleaved chroma.
        val squareLength = lengthLightLEVEL * height
        val widenBytes = ByteArray(squareLength * 3 / 2)
        LogUtils.d("ByteArrayUtil", "widenBytes bytes :" + widenBytes.size)
        for (i in 0 until height) {
            for (j in 0 until lengthLightLEVEL) {
                // Outside rect the luma gets the fixed byte 0xEB; inside, it is read with row
                // stride cropW, so source rows must be exactly rect.width() bytes. With width 68
                // and rect (4,6,64,106), output row 10, column 4 takes source byte 60*4+0 = 240.
                if (j < startX || j >= endX ||
                    i < startY || i >= endY
                )
                    widenBytes[lengthLightLEVEL * i + j] = 0xEB.toByte()
                else
                    widenBytes[lengthLightLEVEL * i + j] = bytes[cropW * (i - startY) + (j - startX)]
            }
        }

        val x = height / 2 //v + u
        for (i in 0 until x) {
            for (j in 0 until lengthLightLEVEL) {
                // Chroma rows run from startY/2 until endY/2, here rows 3 to 52, and reuse the
                // luma column range, with padding filled by 0x80. The source chroma plane starts
                // after cropW*cropH luma bytes, and pairs stay aligned only when startX is even,
                // which widenByteArray ensures.
                if (j < startX || j >= endX
                    || i < startY / 2 || i >= endY / 2 )
                    widenBytes[lengthLightLEVEL * i + squareLength + j] = 0x80.toByte()
                else
                    widenBytes[lengthLightLEVEL * i + squareLength + j] =
                        bytes[cropW * cropH + cropW * (i - startY / 2) + (j - startX)]
            }
        }
        return widenBytes
    }
}
