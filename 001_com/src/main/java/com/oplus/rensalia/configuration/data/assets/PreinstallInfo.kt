package com.oplus.rensalia.configuration.data.assets

/**
 * Holds the location and version of a pre-installed file.
 *
 * @property path The file path of the pre-installed file.
 * @property version The version of the pre-installed file.
 */
data class PreinstallInfo(
    val path: String,
    val version: Long,
)
