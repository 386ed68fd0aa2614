/*
 * Read-only fields every event record exposes: id, time, sequence id, two counters.
 */
package app.record

interface EventRecord {
    val _id: Long
    val eventTime: Long
    val sequenceId: String
    val createNum: Long
    val uploadNum: Long
}
