/*
 * Turns one byte into two lowercase hex digits, so byte 10 gives "0a" and byte -1 gives "ff".
 */
package com.oplus.rensalia.statistical.quality.http

private object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = String.format("%02x", byte)
}
