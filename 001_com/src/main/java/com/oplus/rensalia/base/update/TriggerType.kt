package com.oplus.rensalia.base.update

/**
 * Reason passed to checkAll; the empty implementation only logs it.
 */
enum class TriggerType {
    /**
     * app启动时的检查
     */
    AppStart,

    /**
     * SDK调用时的检查
     */
    SdkCalling,

    /**
     * 配置初始化时检查更新
     */
    ConfigInit,

    /**
     * SDK 能力调用时检查更新
     */
    RouteCalling,

    /**
     * 触发测试更新
     */
    TestUpdate,

    /**
     * 命令行触发
     */
    CmdLine
}
