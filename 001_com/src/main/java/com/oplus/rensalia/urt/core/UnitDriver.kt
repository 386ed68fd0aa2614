/*
 * Extends IDriverManager with driving a unit from a ParamPackage and checking whether a scene is
 * already driven. It also checks, by unit id and version, whether recycling or uninstalling is
 * allowed.
 */
package com.oplus.rensalia.urt.core

import com.oplus.aiunit.core.ParamPackage
import java.io.IOException

interface UnitDriver : IDriverManager {
    /**
     * 检查某个算法场景的资源文件是否已经驱动
     */
    fun hasDrove(unitId: Int): Boolean

    /**
     * The result is nullable, so callers must handle the case where no unit comes back.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun drive(name: String, unitId: Int, paramPackage: ParamPackage): BaseUnit?

    /**
     * 若Unit被回收则调用该函数回收相关资源
     */
    fun onRecycle(unitId: Int, version: Int)

    /**
     * 当某个算法空闲时需要校验其是否可卸载
     */
    fun canRecycle(unitId: Int, version: Int): Boolean

    /**
     * 当某个算法资源需要被删除时需要校验其是否可删除
     */
    fun canUninstall(unitId: Int, version: Int): Boolean
}
