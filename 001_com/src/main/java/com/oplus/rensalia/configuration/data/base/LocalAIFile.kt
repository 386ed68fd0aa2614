package com.oplus.rensalia.configuration.data.base

/**
 * The structure of a local file.
 */
data class LocalAIFile(val unitId: Int, val unitVersion: Long, val fileSize: Long)
