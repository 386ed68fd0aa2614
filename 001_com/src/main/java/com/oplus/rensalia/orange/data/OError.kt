/*
 * Holds an error code and an optional message as a value whose equality, hash and text form depend
 * only on those two fields.
 */
package com.oplus.rensalia.orange.data

/**
 * @param code 错误码
 * @param message 错误信息
 */
class OError(@JvmField val code: Int = 0, @JvmField val message: String? = null) {
    companion object {}

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OError) return false

        if (code != other.code) return false
        if (message != other.message) return false

        return true
    }

    override fun hashCode(): Int {
        var result = code
        // A null message contributes 0, so OError(5) hashes to 31 * 5 + 0 = 155.
        result = 31 * result + (message?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "OError(code=$code, msg=$message)"
    }
}
