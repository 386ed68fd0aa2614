/*
 * Extends IDumpInfo with one extra cleanseRecord operation that implementers must supply.
 */
package app.report

import com.oplus.rensalia.dump.IDumpInfo

interface DumpHandler : IDumpInfo {
    fun cleanseRecord()
}
