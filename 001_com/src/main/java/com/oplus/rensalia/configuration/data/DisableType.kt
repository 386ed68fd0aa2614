/*
 * Numeric reasons a feature is disabled, each tied to an integer code.
 */
package com.oplus.rensalia.configuration.data

enum class DisableType(val type: Int) {

    DEFAULT(0),//default
    OFFLINE(1),//离线模型不可用
    LOW_PROTOCOL(2),//sdk协议版本低
    BLACK_APP(3),//黑名单应用
    SWITCH_CLOSE(4),//开关关闭
    FILTER(5),//配置平台过滤

    ;

    companion object {
        @JvmStatic
        fun find(value: Int): DisableType {
            values().forEach {
                if (it.type == value) {
                    return it
                }
            }
            return DEFAULT
        }
    }

}
