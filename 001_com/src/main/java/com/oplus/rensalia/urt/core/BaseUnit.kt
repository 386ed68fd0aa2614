/*
 * Abstract base for algorithm units built on IUnit.Stub. It holds a unit's id, version, name,
 * active flag and IDriverManager callback as mutable properties, and it can clear the frame units
 * of a FramePackage.
 */
package com.oplus.rensalia.urt.core

import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.core.IUnit

/**
 * 算法Unit基类
 */
abstract class BaseUnit(unitId: Int, unitVersion: Int, name: String, callback: IDriverManager) :
    IUnit.Stub() {

    /**
     * 算法场景ID
     */
    var unitId = unitId

    /**
     * 算法能力版本
     */
    var unitVersion = unitVersion

    /**
     * 算法能力名称
     */
    var name = name

    /**
     * 算法是否驱动中
     */
    var isActive: Boolean = false

    /**
     * Unit驱动生命周期回调
     */
    var callback = callback

    /**
     * 清理可能存在的Bitmap
     */
    fun clearBinderBitmap(framePackage: FramePackage) {
        // Any Throwable raised while clearing is logged as a warning and swallowed, so cleanup
        // never fails the caller.
        try {
            // A null frameUnitList is skipped. Each frame unit is cleared with the flag set to
            // true.
            framePackage.frameUnitList?.forEach { frameUnit ->
                frameUnit.clear(true)
            }
        } catch (e: Throwable) {
            LogUtil.w(TAG, "clearBinderBitmap err. $e")
        }
    }

    override fun toString(): String {
        return "${javaClass.simpleName}[$unitId, $unitVersion, $name, $isActive]"
    }

    companion object {
        private const val TAG = "BaseUnit"
    }
}
