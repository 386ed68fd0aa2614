/*
 * Re-examines candidate finder-pattern points that lie away from every known center. Each point is
 * confirmed by a vertical, then a horizontal, then a diagonal run-length scan through the shared
 * PixelTracker. processCandidates drives the flow: the vertical scan gives a center row, the
 * horizontal scan on that row gives a center column, and either diagonal must also match before
 * the point is merged into possibleCenters or appended to it. All scans reuse one five-slot
 * stateCount array, and each passing straight scan leaves its module size in a field that
 * processCandidates reads afterward, so the scans must run in that order. Because PixelTracker
 * remembers the last pixel it read, the order of reads also affects which pixel values the scans
 * see.
 */
package com.oplus.zxing.qrcode.detector

import com.google.zxing.qrcode.detector.FinderPattern
import kotlin.math.abs

/**
 * 定位图案候选点复查器。
 * 对可能的定位图案点依次做垂直、水平和对角线交叉检查，
 * 通过检查的点与已有候选中心合并，或作为新的候选中心加入列表。
 */
internal class FinderPatternRescanner(
    private val image: PixelTracker, // 要搜索的图像数据
    private val possibleCenters: ArrayList<FinderPattern>, // 可能的中心点列表
    private val possiblePoints: List<FinderPattern>,
) {

    private var hasSkipped = false // 为true时按对角线比例检查，否则按1:1:3:1:1比例检查
    /**
     * Written only by a passing crossCheckVertical or crossCheckHorizontal; processCandidates
     * averages the pair into a new center's module size right after both scans pass for the
     * current candidate.
     */
    private var moduleSizeVertical = 1.0f // 垂直方向的模块大小
    private var moduleSizeHorizontal = 1.0f // 水平方向的模块大小

    /**
     * 通过1:1:3:1:1比例模式在垂直方向进行交叉检查。
     *
     * @param startY 起始Y坐标
     * @param centerX 中心X坐标
     * @param maxCount 最大计数
     * @param originalStateCountTotal 原始状态计数总数
     * @return 如果找到垂直中心则返回浮点值，否则返回NaN
     */
    private fun crossCheckVertical(startY: Int, centerX: Int, maxCount: Int, originalStateCountTotal: Int): Float {
        val maxY = image.height
        val stateCount = resetStateCount()
        
        // 向上扫描 - 计算中心黑色区域
        var y = startY
        // Counts the black core upward from startY, including startY itself; reaching the top edge
        // means there is no white ring above, so the point is rejected.
        while (y >= 0 && image.checkPixel(centerX, y)) {
            stateCount[2]++
            y--
        }
        
        if (y < 0) {
            return Float.NaN
        }
        
        // 向上扫描 - 计算白色区域
        while (y >= 0 && !image.checkPixel(centerX, y) && stateCount[1] <= maxCount) {
            stateCount[1]++
            y--
        }
        
        // The white run stops counting just past maxCount, so an overlong gap ends the scan early
        // and fails here.
        if (y < 0 || stateCount[1] > maxCount) {
            return Float.NaN
        }
        
        // 向上扫描 - 计算黑色区域（外部）
        while (y >= 0 && image.checkPixel(centerX, y) && stateCount[0] <= maxCount) {
            stateCount[0]++
            y--
        }
        
        // 向下扫描 - 计算中心黑色区域
        var y1 = startY + 1
        // Starts one row below startY so the start pixel is counted only once in stateCount[2].
        while (y1 < maxY && image.checkPixel(centerX, y1)) {
            stateCount[2]++
            y1++
        }
        
        if (y1 == maxY) {
            return Float.NaN
        }
        
        // 向下扫描 - 计算白色区域
        while (y1 < maxY && !image.checkPixel(centerX, y1) && stateCount[3] < maxCount) {
            stateCount[3]++
            y1++
        }
        
        // The lower white run is held to strictly fewer than maxCount pixels, one fewer than the
        // upper white run allows.
        if (y1 == maxY || stateCount[3] >= maxCount) {
            return Float.NaN
        }
        
        // 向下扫描 - 计算黑色区域（外部）
        while (y1 < maxY && image.checkPixel(centerX, y1) && stateCount[4] <= maxCount) {
            stateCount[4]++
            y1++
        }
        
        // Fails only when both outer black runs reach maxCount; one long outer run on its own
        // still passes.
        if (stateCount[4] >= maxCount && stateCount[0] >= maxCount) {
            return Float.NaN
        }
        
        val stateCountTotal = stateCount[0] + stateCount[1] + stateCount[2] + stateCount[3] + stateCount[4]
        // Rejects totals that differ from the expected width by 40% or more: with
        // originalStateCountTotal 28, totals 17 through 39 pass, since |39-28|*5=55 < 56.
        if (abs(stateCountTotal - originalStateCountTotal) * 5 >= 2 * originalStateCountTotal) {
            return Float.NaN
        }
        
        // With variance 2, each one-module segment may be off by less than half a module; the same
        // flag picks both the ratio test and the estimator that sets the size.
        val estimatedModuleSize = if (!hasSkipped && foundPatternCross(stateCount, 2.0f)) {
            ModuleSizeEstimator.estimateEdge(stateCount)
        } else if (hasSkipped && foundPatternDiagonal(stateCount, 2.0f)) {
            ModuleSizeEstimator.estimateCenter(stateCount)
        } else {
            return Float.NaN
        }
        
        moduleSizeVertical = estimatedModuleSize
        // Returns the row at the middle of the black core, measured back from y1, the first row
        // past the lower outer run; it is a position, not a module size.
        return centerFromEnd(stateCount, y1)
    }

    /**
     * 通过1:1:3:1:1比例模式进行水平交叉检查。
     *
     * @param centerX 起始X坐标
     * @param endY    中心Y坐标
     * @param maxCount 最大计数
     * @param originalStateCountTotal 原始状态计数总数
     * @return 如果找到水平中心则返回浮点值，否则返回NaN
     */
    private fun crossCheckHorizontal(centerX: Int, endY: Int, maxCount: Int, originalStateCountTotal: Int): Float {
        // Mirrors crossCheckVertical along row endY, starting at column centerX and walking left,
        // then right.
        val maxX = image.width
        val stateCount = resetStateCount()
        
        // 向左扫描 - 计算中心黑色区域
        var x = centerX
        while (x >= 0 && image.checkPixel(x, endY)) {
            stateCount[2]++
            x--
        }
        
        if (x < 0) {
            return Float.NaN
        }
        
        // 向左扫描 - 计算白色区域
        while (x >= 0 && !image.checkPixel(x, endY) && stateCount[1] <= maxCount) {
            stateCount[1]++
            x--
        }
        
        if (x < 0 || stateCount[1] > maxCount) {
            return Float.NaN
        }
        
        // 向左扫描 - 计算黑色区域（外部）
        while (x >= 0 && image.checkPixel(x, endY) && stateCount[0] <= maxCount) {
            stateCount[0]++
            x--
        }
        
        // 向右扫描 - 计算中心黑色区域
        var x1 = centerX + 1
        while (x1 < maxX && image.checkPixel(x1, endY)) {
            stateCount[2]++
            x1++
        }
        
        if (x1 == maxX) {
            return Float.NaN
        }
        
        // 向右扫描 - 计算白色区域
        while (x1 < maxX && !image.checkPixel(x1, endY) && stateCount[3] < maxCount) {
            stateCount[3]++
            x1++
        }
        
        if (x1 == maxX || stateCount[3] >= maxCount) {
            return Float.NaN
        }
        
        // 向右扫描 - 计算黑色区域（外部）
        while (x1 < maxX && image.checkPixel(x1, endY) && stateCount[4] <= maxCount) {
            stateCount[4]++
            x1++
        }
        
        if (stateCount[4] >= maxCount && stateCount[0] >= maxCount) {
            return Float.NaN
        }
        
        val stateCountTotal = stateCount[0] + stateCount[1] + stateCount[2] + stateCount[3] + stateCount[4]
        // Tighter than the vertical check: the total must be within 20% of the expected width, so
        // with 28 only totals 23 through 33 pass.
        if (abs(stateCountTotal - originalStateCountTotal) * 5 >= originalStateCountTotal) {
            return Float.NaN
        }
        
        val estimatedModuleSize = if (!hasSkipped && foundPatternCross(stateCount, 2.0f)) {
            ModuleSizeEstimator.estimateEdge(stateCount)
        } else if (hasSkipped && foundPatternDiagonal(stateCount, 2.0f)) {
            ModuleSizeEstimator.estimateCenter(stateCount)
        } else {
            return Float.NaN
        }
        
        moduleSizeHorizontal = estimatedModuleSize
        // Returns the center column; its module size is stored first so processCandidates can read
        // it.
        return centerFromEnd(stateCount, x1)
    }

    /**
     * 沿对角线方向使用比例算法进行交叉验证
     *
     * @param centerY 中心Y坐标
     * @param centerX 中心X坐标
     * @param direction 对角线方向，1或-1
     * @return 对角线方向符合比例时返回true，否则返回false
     */
    private fun crossCheckDiagonal(centerY: Int, centerX: Int, direction: Int): Boolean {
        val stateCount = resetStateCount()

        // Both pixels diagonally next to the center along the chosen direction, one row above and
        // one row below, must be black, or the check fails before any scanning.
        if (!image.checkPixel(centerX - direction, centerY - 1) || !image.checkPixel(centerX + direction, centerY + 1)) {
            return false
        }

        val maxI = image.height
        val maxJ = image.width

        // 沿对角线向上扫描
        var i = 0
        // Walks up and to the left for direction 1, or up and to the right for -1, starting at the
        // center itself; the bounds are tested before each read, so the walk stops at an image
        // edge.
        while (centerY >= i && centerX - i * direction in 0 until maxJ && image.checkPixel(centerX - i * direction, centerY - i)) {
            stateCount[2]++
            i++
        }

        if (stateCount[2] == 0) {
            return false
        }

        while (centerY >= i && centerX - i * direction in 0 until maxJ && !image.checkPixel(centerX - i * direction, centerY - i)) {
            stateCount[1]++
            i++
        }

        // Every upper segment must be nonempty, so a walk that stops at an edge with a zero count
        // fails here.
        if (stateCount[1] == 0) {
            return false
        }

        while (centerY >= i && centerX - i * direction in 0 until maxJ && image.checkPixel(centerX - i * direction, centerY - i)) {
            stateCount[0]++
            i++
        }

        if (stateCount[0] == 0) {
            return false
        }

        // 沿对角线向下扫描
        var j = 1
        // Starts at j=1 so the center pixel, already counted by the upward walk, is not counted
        // twice.
        while (centerY + j < maxI && j * direction + centerX in 0 until maxJ && image.checkPixel(j * direction + centerX, centerY + j)) {
            stateCount[2]++
            j++
        }

        while (centerY + j < maxI && j * direction + centerX in 0 until maxJ && !image.checkPixel(j * direction + centerX, centerY + j)) {
            stateCount[3]++
            j++
        }

        if (stateCount[3] == 0) {
            return false
        }

        while (centerY + j < maxI && j * direction + centerX in 0 until maxJ && image.checkPixel(j * direction + centerX, centerY + j)) {
            stateCount[4]++
            j++
        }

        if (stateCount[4] == 0) {
            return false
        }

        // Uses variance 1.33, looser than the 2 of the straight scans, so a one-module segment may
        // differ by less than about 0.75 of a module.
        return if (!hasSkipped) {
            foundPatternCross(stateCount, 1.33f)
        } else {
            foundPatternDiagonal(stateCount, 1.33f)
        }
    }

    /**
     * Returns the shared stateCount array after zeroing it, so each scan overwrites the previous
     * counts instead of getting a fresh array.
     */
    private fun resetStateCount(): IntArray {
        stateCount.fill(0)
        return stateCount
    }


    private fun foundPatternCross(stateCount: IntArray, variance: Float): Boolean {
        var totalModuleSize = 0
        for (i in 0..4) {
            val count = stateCount[i]
            if (count == 0) {
                return false
            }
            totalModuleSize += count
        }
        // Requires at least 7 pixels so that each of the seven modules spans at least one pixel.
        if (totalModuleSize < 7) {
            return false
        }
        // For counts 2,2,6,2,2: the total is 14 and the module size 2, and with variance 2 the
        // tolerance is 1, so each outer count must lie in (1,3) and the core in (3,9).
        val moduleSize = totalModuleSize / 7.0f
        val maxVariance = moduleSize / variance
        return abs(moduleSize - stateCount[0]) < maxVariance &&
                abs(moduleSize - stateCount[1]) < maxVariance &&
                abs(3.0f * moduleSize - stateCount[2]) < 3 * maxVariance &&
                abs(moduleSize - stateCount[3]) < maxVariance &&
                abs(moduleSize - stateCount[4]) < maxVariance
    }

    /**
     * The outer runs must exist, but the module size comes only from the middle three segments,
     * which together span five modules.
     */
    private fun foundPatternDiagonal(stateCount: IntArray, variance: Float): Boolean {
        if (stateCount[0] == 0 || stateCount[4] == 0) {
            return false
        }
        // 只用中间三段(1:3:1)估算模块大小
        var totalModuleSize = 0
        for (i in 1..3) {
            val count = stateCount[i]
            if (count == 0) {
                return false
            }
            totalModuleSize += count
        }
        if (totalModuleSize < 5) {
            return false
        }
        val moduleSize = totalModuleSize / 5.0f
        var maxVariance = moduleSize / variance
        // Small tolerances get one extra pixel: for middle counts 2,6,2 with variance 1.33, the
        // size is 2 and the tolerance of about 1.5 becomes about 2.5.
        if (maxVariance < 2.0f) {
            maxVariance++
        }
        // 两侧外部区域只要有一侧符合比例即可
        if (abs(moduleSize - stateCount[0]) > maxVariance && abs(moduleSize - stateCount[4]) > maxVariance) {
            return false
        }
        return abs(moduleSize - stateCount[1]) < maxVariance &&
                abs(3.0f * moduleSize - stateCount[2]) < 3 * maxVariance &&
                abs(moduleSize - stateCount[3]) < maxVariance
    }

    /**
     * @param stateCount 状态计数数组
     * @param end 搜索结束位置
     * @return 从搜索结束位置开始计算的中心点
     */
    private fun centerFromEnd(stateCount: IntArray, end: Int): Float {
        // Example: end 120, with runs of 2 and 2 below a core of 6, gives 120 - 2 - 2 - 3 = 113,
        // the middle of the core.
        return end - stateCount[4] - stateCount[3] - stateCount[2] / 2.0f
    }

    /**
     * 对可能的定位图案点做交叉验证，找到的中心点与已有候选合并或加入候选列表
     */
    fun processCandidates() {
        // A point within 1.5 module sizes of an existing center on both axes is skipped; because
        // the list grows inside this loop, later points are also compared with centers added here.
        for (pattern2 in possiblePoints) {
            var contains = false
            for (center in possibleCenters) {
                if (abs(pattern2.y - center.y) < center.estimatedModuleSize * 1.5f && abs(pattern2.x - center.x) < center.estimatedModuleSize * 1.5f) {
                    contains = true
                    break
                }
            }
            if (!contains) {
                val originalModuleSize = pattern2.estimatedModuleSize
                // maxCount is three modules and the expected total is seven modules, so a module
                // size of 4 gives 12 and 28.
                val moduleSizeDiff = (3.0f * originalModuleSize).toInt()

                val maxJ = (originalModuleSize * 7.0f).toInt()
                // Holds a center row, or NaN when the vertical scan fails.
                var equalizedModuleSize = crossCheckVertical(pattern2.y.toInt(), pattern2.x.toInt(), moduleSizeDiff, maxJ)
                val maxJX = (pattern2.x + pattern2.estimatedModuleSize).toInt()
                var startJX = (pattern2.x - pattern2.estimatedModuleSize).toInt()
                // 垂直检查失败时，在附近的列上重试
                while (startJX < maxJX && equalizedModuleSize.isNaN()) {
                    // Retries every second column from one module left to one module right,
                    // skipping the original column and any column whose pixel on the candidate's
                    // row is white.
                    if (startJX != pattern2.x.toInt() && image.checkPixel(startJX, pattern2.y.toInt())) {
                        equalizedModuleSize = crossCheckVertical(pattern2.y.toInt(), startJX, moduleSizeDiff, maxJ)
                    }
                    startJX += 2
                }
                if (!equalizedModuleSize.isNaN()) {
                    // Limits the horizontal retries to rows within one vertical module size of the
                    // center row just found.
                    val maxJY = (equalizedModuleSize + moduleSizeVertical).toInt()
                    var startJY = (equalizedModuleSize - moduleSizeVertical).toInt()
                    val n = (equalizedModuleSize).toInt()

                    // The horizontal scan runs on the center row truncated to an int, starting
                    // from the candidate's original column.
                    var crossModuleSizes = crossCheckHorizontal(pattern2.x.toInt(), n, moduleSizeDiff, maxJ)
                    // 水平检查失败时，在附近的行上重试
                    while (startJY < maxJY && crossModuleSizes.isNaN()) {
                        if (startJY != n && image.checkPixel(pattern2.x.toInt(), startJY)) {
                            crossModuleSizes = crossCheckHorizontal(pattern2.x.toInt(), startJY, moduleSizeDiff, maxJ)
                        }
                        startJY += 2
                    }
                    if (!crossModuleSizes.isNaN()) {
                        // 在两个对角线方向上再做交叉验证
                        val newEqualizedModuleSize = crossModuleSizes.toInt()
                        // crossModuleSizes is the center column; the check passes if either
                        // diagonal direction matches.
                        if (crossCheckDiagonal(n, newEqualizedModuleSize, 1) || crossCheckDiagonal(n, newEqualizedModuleSize, -1)) {
                            // The new module size is the average of the sizes stored by the last
                            // passing vertical and horizontal scans.
                            val estimatedModuleSize = (moduleSizeHorizontal + moduleSizeVertical) / 2
                            var canAddToList = true

                            // 查找附近的图案，防止同一个图案被添加两次
                            var i = 0
                            // The search stops at the first entry whose aboutEquals accepts this
                            // size, row and column, in that argument order.
                            val iIndexEnd = possibleCenters.size - 1
                            while (i <= iIndexEnd) {
                                val center = possibleCenters[i]
                                // 查找给定的成员，如果已找到则平均位置
                                if (center.aboutEquals(estimatedModuleSize, equalizedModuleSize, crossModuleSizes)) {
                                    possibleCenters[i] = center.combineEstimate(equalizedModuleSize, crossModuleSizes, estimatedModuleSize)
                                    canAddToList = false
                                    break
                                }
                                ++i
                            }

                            if (canAddToList) {
                                // FinderPattern takes x before y, so the column is passed first
                                // and the row second.
                                val center = FinderPattern(crossModuleSizes, equalizedModuleSize, estimatedModuleSize)
                                // 添加到候选中心列表
                                possibleCenters.add(center)
                            }
                        }
                    }
                }
            }
        }
    }

    // 状态计数数组，用于模式检测，每个实例各自持有
    private val stateCount = IntArray(5)
}
