/*
 * Encrypts outgoing request bodies and headers and decrypts response bodies through a
 * ServiceBasedKMS client that is built once, on first use. The public methods turn strings or
 * OkHttp bodies into input streams and hand them to the private encrypt and decrypt methods. Those
 * methods wrap the stream in the client's cipher stream and copy its output into a byte array. Any
 * failure is logged and becomes null, except for request bodies, which fall back to the plain
 * JSON.
 */
package com.oplus.rensalia.update.acdp.configUrl.kms

import com.lorvirel.crypto.entity.ConfigureEntity
import com.lorvirel.crypto.enums.EnvironmentType
import com.lorvirel.crypto.scheme.ServiceBasedKMS
import com.oplus.rensalia.base.utils.LogUtil
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Base64
import javax.crypto.Cipher
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

object EncryptUtil {
    private const val TAG = "EncryptUtil"
    private const val RELEASE_PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE+oUb/cRRQ+HOWxJmm7Z2lJOmFw7iliHOqbFCgTlRoaEXDCLzMWsMKMCLpOmuVwzvGnjCB2kCrdyuywovg+OUIQ=="
    private const val DEBUG_PUBLIC_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEXkNDYXTZEDB8C+l6VFmfVSbGz+Wzu52mf92d/t4bQqVn4mL6Xgx0C6Df+jktwtRZkLG3IGYamJfJsJMZ5n+QIw=="

    /**
     * Size of each read buffer only, not a cap on output: a 10000-byte result is copied in at
     * least three reads.
     */
    private const val MAX_BYTE_LENGTH = 4096
    private val environmentType: EnvironmentType = EnvironmentType.PRODUCT

    /**
     * Lazy runs the builder once and caches its result, including null after a logged construction
     * failure, so a failed client is not rebuilt and every later call gets null.
     */
    private val serviceBasedKMS: ServiceBasedKMS? by lazy {
        val runCatching = runCatching {
            ServiceBasedKMS(
                ConfigureEntity.newBuilder().setEnvironment(environmentType).setPublicKey(
                    getKMS_PUBLIC_KEY()
                ).build()
            )
        }
        runCatching.onFailure {
            LogUtil.errorWithThrowable(TAG, "ServiceBasedKMS exception = ${it.message}", it)
        }.getOrNull()
    }

    /**
     * Supplies the key passed to the ConfigureEntity builder when the client is first created.
     */
    private fun getKMS_PUBLIC_KEY(): String {
        return RELEASE_PUBLIC_KEY
    }

    @JvmStatic
    private fun decrypt(inputStream: InputStream): ByteArray? {
        val start = System.currentTimeMillis()
        var byteArray: ByteArray? = null

        val runCatching = runCatching {
            // runCatching is inline, so this return leaves decrypt itself and skips the cost log
            // at the end.
            if (serviceBasedKMS == null) {
                LogUtil.warn(TAG, "decrypt: ServiceBasedKMS is null")
                return null
            }
            val engineTransCipher = serviceBasedKMS
                ?.newEngineTransCipher(Cipher.DECRYPT_MODE, null, inputStream, false)
            if (engineTransCipher == null) {
                LogUtil.warn(TAG, "decrypt: engineTransCipher is null")
                return null
            }
            // use closes the cipher stream even if a read throws; that exception is then caught by
            // runCatching and byteArray stays null.
            byteArray = engineTransCipher.use { engineTransCipher ->
                val readArray = ByteArray(MAX_BYTE_LENGTH)
                ByteArrayOutputStream().use { stream ->
                    do {
                        val read = engineTransCipher.read(readArray)
                        // A read of -1 marks end of stream; every other count is copied, so short
                        // reads lose no data.
                        if (read == -1) {
                            break
                        }
                        stream.write(readArray, 0, read)
                    } while (true)
                    byteArray = stream.toByteArray()
                    byteArray

                }
            }

        }

        runCatching.onFailure {
            LogUtil.errorWithThrowable(TAG, "decrypt exception = ${it.message}", it)
        }
        LogUtil.info(TAG, "decrypt: cost = ${System.currentTimeMillis() - start} ms")
        return byteArray
    }

    /**
     * 解密云侧返回给端侧的数据
     */
    @JvmStatic
    fun decryptKmsResponseBody(responseBody: ResponseBody): String? {
        val runCatching = runCatching {
            responseBody.byteStream().use {
                // Decrypted bytes are decoded as UTF-8; a null from decrypt stays null, and the
                // response stream is closed afterwards.
                return@use decrypt(it)?.let { String(it) }
            }
        }
        runCatching.onFailure {
            LogUtil.errorWithThrowable(
                TAG,
                "decryptKmsResponseBody exception = ${it.message}",
                it
            )
        }
        // Null covers both a thrown exception and a failed decryption.
        return runCatching.getOrNull()
    }

    @JvmStatic
    private fun encrypt(data: String): ByteArray? {
        LogUtil.info(TAG, "encrypt: data len = ${data.length}")
        var byteArray: ByteArray? = null
        val runCatching = runCatching {
            // The string is encoded as UTF-8 before being streamed through the cipher.
            ByteArrayInputStream(data.toByteArray()).use {
                // Resolves to the InputStream overload below, which does the actual cipher work.
                byteArray = encrypt(it)
            }
        }
        runCatching.onFailure {
            LogUtil.errorWithThrowable(TAG, "encrypt exception = ${it.message}", it)
        }
        return byteArray
    }

    /**
     * 对发送给云侧的内容加密
     */
    @JvmStatic
    fun encryptKmsRequestBody(jsonBody: String, mediaType: MediaType?): RequestBody {
        val encryptData = encrypt(jsonBody)
        return if (encryptData != null) {
            encryptData.toRequestBody(mediaType)
        } else {
            // If encryption yields null, the unencrypted JSON is sent with the same media type, so
            // a body is always returned.
            jsonBody.toRequestBody(mediaType)
        }
    }


    /**
     * 对发送给云侧的header加密
     */
    @JvmStatic
    fun encryptKmsRequestHeader(headersString: String): Headers? {
        // No encrypted value means no Headers object at all.
        val encryptData = encrypt(headersString) ?: return null
        val builder = Headers.Builder()
        // Base64 keeps the binary ciphertext printable for a header value; for example, 32 bytes
        // become 44 characters.
        val encryptHeader = Base64.getEncoder().encode(encryptData)
        builder.add("x-custom-crypt", String(encryptHeader))
        return builder.build()
    }

    @JvmStatic
    private fun encrypt(inputStream: InputStream): ByteArray? {
        val start = System.currentTimeMillis()
        var byteArray: ByteArray? = null
        val runCatching = runCatching {
            // A null client is handled by the safe call. The return below only leaves the lambda,
            // so the cost log still runs and null is returned.
            val engineTransCipher = serviceBasedKMS
                ?.newEngineTransCipher(Cipher.ENCRYPT_MODE, null, inputStream, false)
            if (engineTransCipher == null) {
                LogUtil.warn(TAG, "encrypt: ServiceBasedKMS is null")
                return@runCatching
            }

            engineTransCipher.use { engineTransCipher ->
                val readArray = ByteArray(MAX_BYTE_LENGTH)
                ByteArrayOutputStream().use { stream ->
                    do {
                        val read = engineTransCipher.read(readArray)
                        if (read == -1) {
                            break
                        }
                        stream.write(readArray, 0, read)
                    } while (true)
                    byteArray = stream.toByteArray()
                }
            }
        }

        runCatching.onFailure {
            LogUtil.errorWithThrowable(TAG, "encrypt exception = ${it.message}", it)
        }
        LogUtil.info(TAG, "encrypt: cost = ${System.currentTimeMillis() - start} ms")
        return byteArray
    }
}
