/*
 * Decrypts AES/CTR text: decrypt tries a Base64-decoded path first and falls back to reading the
 * source as ISO-8859-1 bytes. Both helpers log failures at verbose level instead of throwing.
 */
package com.oplus.nearx.track.internal.utils

import com.oplus.nearx.track.internal.utils.LogUtil.logger
import com.oplus.nearx.track.internal.utils.LogUtil.getStackTraceMsg
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

private val utf8Charset = Charsets.UTF_8
private val isoCharset = Charsets.ISO_8859_1

/**
 * 解密。
 *
 * @param mode  为1时，Base64解码后的前16字节作为IV
 * @param source   需要解密的字符串，先按Base64解码；失败或结果为空时，对ISO_8859编码后，转为字节。
 * @param key   解密所用的密钥。
 */
internal fun decrypt(mode: Int, source: String, key: String): String? {
    if (source.isNotEmpty() && key.isNotEmpty()) {
        // Only a successful, non-empty result is returned here; a failure or an empty plaintext
        // falls through to the fallback, which may return null.
        decryptWithBase64(mode, source, key).onSuccess { if (it.isNotEmpty()) return it }
    }

    // 备用兼容方案。
    if (source.isEmpty() || key.isEmpty()) return source

    return decryptWithISO8859(source, key)
}

private fun decryptWithBase64(mode: Int, source: String, key: String): Result<String> {
    return runCatching {
        // The key is its UTF-8 bytes cut or zero-filled to 16: a 5-byte key leaves bytes 5..15
        // zero, and a 20-byte key keeps only its first 16.
        val keyBytes = ByteArray(16)
        val pwdBytes = key.toByteArray(utf8Charset)
        val size = minOf(pwdBytes.size, 16)
        for (index in 0 until size) {
            keyBytes[index] = pwdBytes[index]
        }
        var decodeSource = Base64.decode(source, Base64.NO_WRAP)
        val skeySpec = SecretKeySpec(keyBytes, "AES")
        var ivBytes = keyBytes
        // In mode 1 the first 16 decoded bytes are the IV and the rest are the ciphertext. Fewer
        // than 16 bytes gives a negative array size, which runCatching turns into a failure. In
        // any other mode the key bytes double as the IV.
        if (mode == 1) {
            val ivConvertByte = ByteArray(16)
            val securityConvertByte = ByteArray(decodeSource.size - 16)
            System.arraycopy(decodeSource, 0, ivConvertByte, 0, ivConvertByte.size)
            System.arraycopy(decodeSource, ivConvertByte.size, securityConvertByte, 0, securityConvertByte.size)
            ivBytes = ivConvertByte
            decodeSource = securityConvertByte
        }
        val iv = IvParameterSpec(ivBytes)
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv)
        String(cipher.doFinal(decodeSource), utf8Charset)
    }.also { result ->
        result.exceptionOrNull()?.also {
            logger.v("AESUtils", "decryptWithBase64: error=${getStackTraceMsg(it)}", null)
        }
    }
}

private fun decryptWithISO8859(source: String, key: String): String? {
    return runCatching {
        // Each char maps to one byte under ISO-8859-1, and the plaintext is decoded with the same
        // charset rather than UTF-8.
        val decodeSource = source.toByteArray(isoCharset)
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        val strKey = key.toByteArray(utf8Charset)
        val keyBytes = ByteArray(16)
        val size = minOf(strKey.size, 16)
        for (index in 0 until size) {
            keyBytes[index] = strKey[index]
        }
        val skeySpec = SecretKeySpec(keyBytes, "AES")
        val iv = IvParameterSpec(keyBytes)
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv)
        val doFinal = cipher.doFinal(decodeSource)
        String(doFinal, isoCharset)
    }.also { result ->
        result.exceptionOrNull()?.also {
            logger.v("AESUtils", "decryptWithISO8859: error=${getStackTraceMsg(it)}", null)
        }
    }.getOrNull()
}
