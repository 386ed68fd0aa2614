/*
 * Carries a config's id, unit type and download URL as one immutable record.
 */
package com.oplus.rensalia.update.acdp.data

data class ConfigDownloadInfo(
    val id: String,
    val unitType: String,
    val downloadUrl: String
)
