/*
 * Koin logger that prints each message with its level and a Koin tag.
 */
package app.logging

import base.BaseDriver
import java.io.PrintStream
import org.koin.core.logger.Level

/**
 * 类名：ConsoleLogger
 * 功能：继承自BaseDriver，提供日志打印功能
 */
class ConsoleLogger(level: Level) : BaseDriver(level) {
    /**
     * Picked once from the constructor level, not per message: WARNING or above sends every line
     * to System.err, lower levels to System.out.
     */
    @JvmField
    val output: PrintStream = if (level >= Level.WARNING) System.err else System.out

    override fun log(level: Level, msg: String) {
            val logString = "[$level] [Koin] $msg"
            output.println(logString)
        }
}
