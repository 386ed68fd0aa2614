package com.oplus.aiunit.oapoaa.ability

import com.oplus.aiunit.core.FramePackage
import com.oplus.rensalia.oapoaa.bean.OaaCreateParamK

/**
 * Ai 技能接口
 * 主要作用就是管理生命周期等
 */
interface IAiAbilityK {
    /**
     * apk 业务Id
     */
    fun getUnitId(): Int

    /**
     * 初始化， 模型加载等动作
     */
    @Throws(InterruptedException::class)
    fun onLoad(createParam: OaaCreateParamK?): Int

    /**
     * 执行推理请求
     */
    fun onInfer(framePackage: FramePackage): Int

    /**
     * 执行推理请求并回调结果
     */
    fun onGenerate(): Int

    /**
     * 结束动作友好退出
     */
    fun onUnLoad(): Int

    /**
     * 重置状态，清楚这次请求的产生的变量
     */
    fun onReset(): Int

    /**
     * 用户请求意外关闭的情况，提供一个打断的处理操作
     */
    fun onInterrupt(): Int

    /**
     * 配置变化的时候处理部分
     */
    fun onConfigChanged(): Int

    /**
     * 注册结果回调给到guest
     */
    fun onRegisterCallback(): Int

}
