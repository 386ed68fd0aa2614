package com.oplus.rensalia.urt.core

/**
 * Unit调度接口
 */
interface IDispatcher {

    /**
     * 校验某个算法能力是否可移除
     *
     * @param id 算法标识
     * @return 是否可移除
     */
    fun checkRemoveAvailable(id: Int, version: Int): Boolean

    /**
     * 当某个算法资源需要被删除时需要校验其是否可删除
     *
     * @param id 算法标识
     * @return 是否可删除
     */
    fun checkUninstallAvailable(id: Int, version: Int): Boolean

    /**
     * 若Unit被卸载或回收则调用该函数回收相关资源
     *
     * @param id 算法标识
     */
    fun onUninstallOrDestroy(id: Int, version: Int)

    /**
     * 当某个算法空闲时需要校验其是否可卸载
     */
    fun checkDestroyAvailable(id: Int, version: Int): Boolean
}
