package com.oplus.rensalia.configuration

import com.oplus.aiunit.configuration.UnitConfigManager
import com.oplus.rensalia.base.utils.IndentingPrintWriter
import com.oplus.rensalia.dump.DebugTag
import com.oplus.rensalia.dump.DumpTags
import dump.registry.DumpTag
import java.io.PrintWriter

/**
 * Dump information task executor, responsible for executing dump operations for specified tags
 */
internal class DumpInfoTask(
    private val dumpTag: DumpTag,
    private val manager: UnitConfigManager,
    private val writer: PrintWriter,
    private val args: Array<String>
) {

    /**
     * Entry point for executing dump tasks
     */

    fun run() {
        // Tags not matched here produce no output.
        when (dumpTag) {
            DumpTags.CONFIGURATION -> {
                // This cast throws ClassCastException unless the writer passed with CONFIGURATION
                // is an IndentingPrintWriter.
                manager.dumpUnitConfig(dumpTag, writer as IndentingPrintWriter, args)
            }

            DebugTag.DOWNLOAD_TEST -> {
                // Only args are used; nothing is written.
                manager.dumpSendEvent(args)
            }
            else -> {
                // No specific handling for other tags
            }
        }
    }
}
