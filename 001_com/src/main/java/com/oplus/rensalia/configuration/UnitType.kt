package com.oplus.rensalia.configuration

/**
 * Kinds of unit a Configuration can describe; new records default to Other.
 */
enum class UnitType {
    Engine,
    Plugin,
    Detector,
    Other
}
