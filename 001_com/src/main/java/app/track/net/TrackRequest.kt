/*
 * Immutable description of one track request: URL, headers, parameters, configs, optional body,
 * method and optional sign.
 */
package app.track.net

/**
 * TrackRequest
 *
 * 请求类
 */
data class TrackRequest(
    val url: String,
    val header: Map<String, String>,
    val params: Map<String, String>,
    val configs: Map<String, Any>,
    val body: ByteArray?,
    val requestMethod: String,
    val sign: String?
) {

    companion object

}
