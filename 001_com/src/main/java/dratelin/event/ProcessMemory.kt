/*
 * Immutable name, pid and pss of one process, held by MemoryEvent.
 */
package dratelin.event

data class ProcessMemory(val name: String, val pid: Int, val pss: Long ) {
}
