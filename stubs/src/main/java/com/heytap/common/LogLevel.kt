/*
 * Stand-in for the vendor network kit's log level com.heytap.common.LogLevel, which no registry
 * serves: the levels the cloud config controller prints at, verbose the lowest.
 */
package com.heytap.common

enum class LogLevel {
    LEVEL_VERBOSE,
    LEVEL_DEBUG,
    LEVEL_INFO,
    LEVEL_WARNING,
    LEVEL_ERROR
}
