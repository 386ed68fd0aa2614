package com.oplus.orange.config

/**
 * 模型中依赖的so动态库
 *
 * @property name 名称
 * @property size 字节大小
 * @property hash 哈希值
 * @property arm 芯片架构类型
 */
data class OSoFile(val name: String, val size: Long, val hash: String, val arm: String) {}
