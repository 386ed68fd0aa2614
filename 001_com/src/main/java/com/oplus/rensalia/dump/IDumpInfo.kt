/*
 * Dump contract whose two overloads both default to doing nothing, so implementers override only
 * the one they need.
 */
package com.oplus.rensalia.dump

import androidx.annotation.Keep
import dump.registry.DumpTag
import java.io.PrintWriter

@Keep
interface IDumpInfo {

    fun dumpInfo(dumpTag: DumpTag, writer: PrintWriter) { }

    fun dumpInfo(dumpTag: DumpTag, writer: PrintWriter, args: Array<String>) { }
}
