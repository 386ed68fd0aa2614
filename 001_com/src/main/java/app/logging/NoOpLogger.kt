/*
 * Koin logger that discards every message, whatever the configured level.
 */
package app.logging

import base.BaseDriver
import org.koin.core.logger.Level

/**
 * NoOpLogger类是一个日志类，继承自BaseDriver类。
 *
 * 该类的构造函数接受一个Level参数level，用于初始化日志类。
 * 该类的log函数为空函数，不包含任何内容。
 */
class NoOpLogger(level: Level) : BaseDriver(level) {
    override fun log(level: Level, msg: String) {}
}
