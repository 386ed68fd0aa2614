/*
 * Immutable pairing of a string id with an integer version.
 */
package com.oplus.rensalia.delegate

data class IdVersionPair(val id: String, val version: Int)
