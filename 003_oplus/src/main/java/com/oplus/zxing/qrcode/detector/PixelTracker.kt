/*
 * Wraps a BitMatrix so that reads one pixel apart along a scan can smooth out isolated noise,
 * keeping the last coordinate and value between calls. Results therefore depend on the order of
 * calls: the same pixel can read differently depending on what was read just before it.
 */
package com.oplus.zxing.qrcode.detector

import com.google.zxing.common.BitMatrix
import kotlin.math.abs

/**
 * QR码像素跟踪器，用于在检测过程中跟踪和验证像素值。
 * 通过记录上一像素的位置和值，对沿扫描方向孤立的噪点像素进行平滑。
 */
internal class PixelTracker(
    val width: Int,
    val height: Int,
    private val image: BitMatrix
) {
    // 上一个像素的X坐标
    private var lastX = 0
    
    // 上一个像素的Y坐标
    private var lastY = 0
    
    // 上一个像素的值
    private var lastResult = true

    /**
     * 检查坐标点的像素值，沿扫描方向参考前后像素进行平滑。
     *
     * @param x 像素的X坐标
     * @param y 像素的Y坐标
     * @return 如果像素是黑点则返回true，否则返回false
     */
    fun checkPixel(x: Int, y: Int): Boolean {
        // Smoothing applies only to images at least 190 pixels on each side, at points two or more
        // pixels from the low edges and no further than width-2 or height-2, so the neighbor reads
        // below stay inside the matrix.
        var result = image[x, y]
        
        // 当图像宽高不小于190且坐标在有效范围内时，进行平滑处理
        if (width >= 190 && height >= 190 &&
            x >= 2 && x <= width - 2 && y >= 2 && y <= height - 2) {
            
            // 如果坐标相同(连续检查同一位置)，直接返回上次结果
            if (x != lastX || y != lastY) {
                var isHorizontal = false
                var isVertical = false
                
                // 判断访问像素与上次的关系(垂直、水平或对角线)
                when {
                    x == lastX && abs(y - lastY) == 1 -> isVertical = true
                    y == lastY && abs(x - lastX) == 1 -> isHorizontal = true
                    // A diagonal step sets both flags, so the neighbors read are (x+1,y+1) and
                    // (x-1,y-1) even when the scan moves along the other diagonal.
                    abs(x - lastX) == 1 && abs(y - lastY) == 1 -> {
                        isVertical = true
                        isHorizontal = true
                    }
                }
                
                // 垂直、水平或对角线相邻访问时，参考扫描方向上的前后像素
                if (isVertical || isHorizontal) {
                    // 获取下一个和上一个像素的值
                    val nextPixel = image[
                        if (isHorizontal) x + 1 else x,
                        if (isVertical) y + 1 else y
                    ]
                    val prevPixel = image[
                        if (isHorizontal) x - 1 else x,
                        if (isVertical) y - 1 else y
                    ]
                    
                    // 如果当前像素与两侧不同，使用两侧像素的值
                    if (result != nextPixel && prevPixel == nextPixel) {
                        // Example: during a horizontal step, a black pixel with white pixels at
                        // x-1 and x+1 reads as white.
                        result = nextPixel
                    }
                }
            } else {
                // 使用上一个相同位置的访问结果
                result = lastResult
            }
        }
        
        // 更新上一次访问的位置和结果
        lastX = x
        lastY = y
        // The smoothed value is stored, so a repeated read at the same spot returns it unchanged;
        // the first call compares against (0,0).
        lastResult = result
        
        return result
    }
}
