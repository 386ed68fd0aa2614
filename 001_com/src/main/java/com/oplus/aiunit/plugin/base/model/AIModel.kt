package com.oplus.aiunit.plugin.base.model

import android.graphics.Bitmap

/**
 * 模型基础接口定义,需要子类实现
 */
public interface AIModel<T> {
    /**
     * 模型是否运行
     */
    public var isRunning: Boolean

    /**
     * position
     */
    public var index: Int

    /**
     * 数据处理
     */
    public fun process(bitmap: Bitmap): T

    /**
     * 释放资源
     */
    public fun release()

    /**
     * 初始化模型
     */
    public fun init(vararg path: String)
}
