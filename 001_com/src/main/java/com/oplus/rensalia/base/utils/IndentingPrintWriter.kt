/*
 * Prints text lines with two spaces of indent per level, and the caller raises and lowers the
 * level.
 */
package com.oplus.rensalia.base.utils

import java.io.PrintWriter
import java.io.Writer

class IndentingPrintWriter(writer: Writer) : PrintWriter(writer) {
    private val indentUnit = "  "

    private var currentIndent: String = ""

    fun increaseIndent() {
        currentIndent += indentUnit
    }

    fun decreaseIndent() {
        // At zero indent a decrease does nothing, so the level never goes below zero.
        if (currentIndent.length >= indentUnit.length) {
            currentIndent = currentIndent.substring(0, currentIndent.length - indentUnit.length)
        }
    }

    override fun println(message: String?) {
        // Only this println overload adds the indent; print and the other println overloads write
        // without it.
        print(currentIndent)
        super.println(message)
    }

    companion object
}
