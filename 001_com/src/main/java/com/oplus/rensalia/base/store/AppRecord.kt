/*
 * Holds a version and protocol pair with value equality, so records with the same two numbers
 * compare equal and hash alike.
 */
package com.oplus.rensalia.base.store

class AppRecord(
    val version: Int,
    val protocol: Int
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppRecord) return false
        if (version != other.version) return false
        if (protocol != other.protocol) return false
        return true
    }

    override fun hashCode(): Int {
        // Mixes both fields with the usual 31 multiplier, so records that equals treats as equal
        // always give equal hashes.
        var result = version.hashCode()
        result = 31 * result + protocol.hashCode()
        return result
    }

    override fun toString(): String {
        return "AppRecord(version=$version, protocol=$protocol)"
    }
}
