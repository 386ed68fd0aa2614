package com.oplus.rensalia.configuration.data.assets

/**
 * Paths used by [DataOap2LoadStrategy].
 */
object DataOap2LoadStrategyPath {
    /**
     * Root for data pre-installs; units are read from its aisubsystemv2/unit subdirectory.
     */
    const val PATH_DATA_PREINSTALL = "/data/oplus/os/ai"
}
