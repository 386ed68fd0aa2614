package com.oplus.orange.core.config

/**
 * Immutable record of a file's name, size, hash and arm value.
 */
data class OSoFile(
    val name: String,
    val size: Long,
    val hash: String,
    val arm: String
)
