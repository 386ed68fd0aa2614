/*
 * Groups ids by error code so one summary lists every id that hit each failure; mutableMapOf keeps
 * insertion order, so toString prints the codes in the order they were first added.
 */
package com.oplus.rensalia.configuration.router

/**
 * 异常追溯
 */
internal class ErrorTrace {
    private val traceMap = mutableMapOf<ErrorCode, MutableSet<Int>>()

    fun addErrorInfo(errorCode: ErrorCode, id: Int) {
        // Each code maps to a set, so an id added twice under the same code is kept once.
        val ids = traceMap.getOrPut(errorCode) { mutableSetOf() }
        ids += id
    }

    fun isNotEmpty() = traceMap.isNotEmpty()

    override fun toString(): String {
        val tips = buildString {
            appendLine("ErrorTrace(")
            traceMap.forEach { (errorCode, ids) ->
                val errorName = errorCode.name
                val errorCode = errorCode.code
                val idInfo = ids.joinToString(", ", prefix = "[", postfix = "]")
                appendLine("  $errorName($errorCode) -> $idInfo")
            }
        }
        return "$tips)"
    }
}
