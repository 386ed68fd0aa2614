/*
 * Verifies a file against an expected SHA-256 hex string. It streams the file through the digest
 * in 1024-byte chunks, renders the digest as lowercase hex and compares the strings. A mismatch is
 * logged and returns false.
 */
package com.oplus.rensalia.base.utils

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object FileCRCChecker {
    private const val TAG = "Update.UpdateManager.FileCRCChecker"
    private const val BYTE_BUFFER_SIZE = 1024
    private const val HASH_TYPE = "SHA-256"
    private const val BYTE_MASK = 0xff
    /**
     * A missing or unreadable file makes the IOException propagate to the caller instead of
     * returning false.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun checkFileCorrection(crc: String, file: File): Boolean {
        val md = MessageDigest.getInstance(HASH_TYPE)
        FileInputStream(file).use { fis ->
            val buffer = ByteArray(BYTE_BUFFER_SIZE)
            var bytesRead = fis.read(buffer)
            // read returns -1 at end of stream.
            while (bytesRead > 0) {
                md.update(buffer, 0, bytesRead)
                bytesRead = fis.read(buffer)
            }
        }
        val sb = StringBuilder()
        md.digest().map { byte -> byte.byteToHex() }.forEach { str -> sb.append(str) }
        // The comparison is case-sensitive, so an expected hash written in uppercase never
        // matches.
        val isSame = sb.toString() == crc
        if (!isSame) {
            LogUtil.e(TAG, "file changed, ${file.name}, request hash $crc")
        }
        return isSame
    }

    private fun Byte.byteToHex(): String {
        // The mask maps negative bytes into 0..255. For example, -1 becomes 255, giving "ff"
        // rather than "ffffffff".
        val hex = Integer.toHexString(toInt() and BYTE_MASK)
        // Padding gives every byte exactly two characters (0x0a gives "0a"), so the whole digest
        // is 64 characters.
        return if (hex.length == 1) "0".plus(hex) else hex
    }
}
