package com.oplus.rensalia.delegate

/**
 * Call Stamp, Trace back the source of the call.
 *
 * @class Stamp
 *
 */
data class Stamp(val from: String, val to: String, val event: String) {
    /**
     * The to field must equal a registered processor's name, or AIDelegate finds no handler.
     */
    companion object {

    }
}
