/*
 * Holds a cached value together with a flag that says whether the value has been filled in.
 * Equality and hashing use both fields, so two states match only when the flag and the value both
 * match.
 */
package com.oplus.rensalia.base.compat

/**
 * Feature-related state
 */
class AIFeatureState<T> {
    var initialized: Boolean = false
    var value: T? = false as T

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AIFeatureState<*>) return false
        if (initialized != other.initialized) return false
        if (value != other.value) return false
        return true
    }

    override fun hashCode(): Int {
        var result = initialized.hashCode()
        result = 31 * result + (value?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "AIFeature(init=$initialized, result=$value)"
    }
}
