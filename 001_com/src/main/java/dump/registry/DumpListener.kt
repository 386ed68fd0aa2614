/*
 * Callback contract that writes dump output for the given arguments.
 */
package dump.registry

import com.oplus.rensalia.base.utils.IndentingPrintWriter

fun interface DumpListener {
    fun dump(writer: IndentingPrintWriter, args: Array<String>)
}
