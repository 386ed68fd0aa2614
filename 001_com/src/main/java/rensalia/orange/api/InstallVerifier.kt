package rensalia.orange.api

import com.oplus.rensalia.orange.data.ResConfig
import java.io.File

/**
 * Both checks take the version and the String unit id.
 */
interface InstallVerifier {
    /**
     * 校验签名
     *
     * @return true 校验通过 false 校验失败
     */
    fun checkSignature(
        id: Int,
        path: String
    ): Boolean

    /**
     * check installed subnik pkg checksum
     */
    fun checkChecksum(id: Int, subnikPath: String): Boolean

    fun verifyUnzip(moduleFile: File, resConfig: ResConfig): Boolean

}
