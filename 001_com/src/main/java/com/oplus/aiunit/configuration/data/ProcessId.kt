/*
 * Maps known processes to string ids; only MAIN is defined.
 */
package com.oplus.aiunit.configuration.data

enum class ProcessId(val id: String) {
    MAIN("main"),
}
