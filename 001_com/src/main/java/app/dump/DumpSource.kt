package app.dump

import app.framework.FrameworkConfig
import com.oplus.rensalia.dump.IDumpInfo

/**
 * Provides the data, name and timestamp written by appendDump at the given index and indent.
 */
interface DumpSource : IDumpInfo {
    open fun getDumpData() : FrameworkConfig
    open fun getDumpName() : String
    open fun getDumpTimestamp() : Long

    override fun appendDump(index : Int, indent : String)
}
