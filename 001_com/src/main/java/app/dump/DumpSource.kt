/*
 * Extends IDumpInfo with a FrameworkConfig, its name and timestamp, and an indented, indexed
 * append step.
 */
package app.dump

import app.framework.FrameworkConfig
import com.oplus.rensalia.dump.IDumpInfo

interface DumpSource : IDumpInfo {
    val dumpData : FrameworkConfig
    val dumpName : String
    val dumpTimestamp : Long

    fun appendDump(index : Int, indent : String)
}
