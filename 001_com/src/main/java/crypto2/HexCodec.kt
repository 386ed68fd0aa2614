/*
 * Turns a hex string into bytes, uses those bytes as an X.509-encoded EC public key, and checks a
 * SHA1withECDSA signature over the given data with that key. EcdsaVerifier.verify relies on
 * hexToBytes for the key.
 */
package crypto2

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object HexCodec {


    fun hexToBytes(src: String): ByteArray? {
        if (src.length < 1) {
            return null
        }
        // An odd-length input drops its last character, so "abc" yields the single byte 0xAB. A
        // non-hex character makes toInt(16) throw NumberFormatException.
        val result = ByteArray(src.length / 2)
        for (i in 0 until src.length / 2) {
            val high = src.substring(i * 2, i * 2 + 1).toInt(16)
            val low = src.substring(i * 2 + 1, i * 2 + 2).toInt(16)
            // Values above 127 wrap when converted to Byte, so "ff" gives 255 and is stored as -1.
            result[i] = (high * 16 + low).toByte()
        }
        return result
    }

    object EcdsaVerifier {
        /**
         * 使用十六进制编码的 X.509 EC 公钥校验 SHA1withECDSA 签名
         */
        fun verify(data: ByteArray, publicKey: String, sign: ByteArray): Boolean {
            try {
                val spec = X509EncodedKeySpec(hexToBytes(publicKey))
                val key: PublicKey = KeyFactory.getInstance("EC").generatePublic(spec)
                val signature = Signature.getInstance("SHA1withECDSA")
                signature.initVerify(key)
                signature.update(data)
                return signature.verify(sign)
            } catch (e: Exception) {
                // Failures in decoding, key parsing or verification are rethrown wrapped. A
                // malformed input therefore throws instead of returning false.
                throw RuntimeException("verify sign with ecdsa error", e)
            }
        }
    }

}
